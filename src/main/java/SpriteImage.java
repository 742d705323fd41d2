/*
 * Wraps an LCDUI image together with its size and a DirectGraphics manipulation value, and can
 * swap in a grayscale copy and back again. Images are read through ResourceMidlet, and rotated or
 * flipped variants reuse the source image with a different rotation, which draw passes on.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteImage {
    public static DirectGraphics directGraphics = null;
    public int alpha = 20;
    public int rotation;
    public Image image;
    public Image baseImage;
    public Image grayImage;
    public short width;
    public short height;
    
    public SpriteImage(String filename) throws Exception {
        byte[] data = ResourceMidlet.readResource(filename);
        this.image = Image.createImage(data, 0, data.length);
        this.width = (short)this.image.getWidth();
        this.height = (short)this.image.getHeight();
        this.baseImage = this.image;
    }
    
    /**
     * Shares the source's Image object, so no pixels are copied and only the rotation differs.
     */
    public SpriteImage(SpriteImage source, int rotation) {
        this.image = source.image;
        this.rotation = rotation;
        this.width = source.width;
        this.height = source.height;
        this.baseImage = this.image;
    }
    
    /**
     * Builds the grayscale copy once and caches it. The image is drawn into a mutable image and
     * read as 4444 pixels, with 4 bits each of alpha, red, green and blue; each colour nibble is
     * then set to the mean of the three, and alpha is kept. For 0xF84C, (8 + 4 + 12) / 3 = 8,
     * which gives 0xF888.
     */
    public void makeGrayscale() {
        if (this.grayImage == null) {
            this.grayImage = Image.createImage(this.width, this.height);
            this.grayImage.getGraphics().drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(grayImage.getGraphics());
            short[] rgbData = new short[this.width * this.height];
            directGraphics.getPixels(rgbData, 0, this.width, 0, 0, this.width, this.height, 4444);
            for (int pixelIndex = 0; pixelIndex < rgbData.length; pixelIndex++) {
                short pixel = rgbData[pixelIndex];
                int alphaVal = (pixel >> 12) & 0xF;
                int grayVal = ((pixel >> 8 & 0xF) + (pixel >> 4 & 0xF) + (pixel & 0xF)) / 3;
                rgbData[pixelIndex] = (short)(alphaVal << 12 | grayVal << 8 | grayVal << 4 | grayVal);
            }
            DirectUtils.getDirectGraphics(grayImage.getGraphics()).drawPixels(rgbData, true, 0, this.width, 0, 0, this.width, this.height, 0, 4444);
        }
        this.image = this.grayImage;
    }
    
    public void restoreColor() {
        // baseImage keeps the image loaded or shared at construction, so this undoes
        // makeGrayscale.
        this.image = this.baseImage;
    }
    
    /**
     * Draws with anchor TOP | LEFT; rotFlags is passed on to DirectGraphics as its
     * manipulation value.
     */
    public void draw(Graphics surface, int screenX, int screenY, int rotFlags) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(surface);
        directGraphics.drawImage(this.image, screenX, screenY, Graphics.TOP | Graphics.LEFT, rotFlags);
    }
}
