package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): flipped and rotated image drawing,
 * and pixel reads and writes in the ARGB 4444 format, done with MIDP 2.0 Graphics and Image.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * manipulation is 0, FLIP_HORIZONTAL, or a counter-clockwise rotation of 90, 180 or 270
     * degrees; MIDP's transforms turn clockwise.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case FLIP_HORIZONTAL:
                transform = Sprite.TRANS_MIRROR;
                break;
            case 90:
                transform = Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
            // Combined flags or a vertical flip draw unchanged here; the Nokia API applies them.
            default:
                g.drawImage(img, x, y, anchor);
                return;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Reads the pixels of the image behind this Graphics, four bits a channel. MicroEmulator's
     * Graphics of an image has getImage() (org.microemu.device.DisplayGraphics); it is called by
     * name, since the MIDlet's class loader may hold its own copy of that interface.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        int[] argb = new int[width * height];
        try {
            ((Image) g.getClass().getMethod("getImage").invoke(g)).getRGB(argb, 0, width, x, y, width, height);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no image behind this Graphics: " + e);
        }
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12 | (p >> 20 & 0xF) << 8 | (p >> 12 & 0xF) << 4 | (p >> 4 & 0xF));
            }
        }
    }

    /**
     * Writes pixels given four bits a channel; each nibble n becomes the byte n * 17.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        // This stub ignores manipulation and format, which the Nokia API honours.
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                argb[row * width + col] = (p >> 12 & 0xF) * 0x11000000 | (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
            }
        }
        g.drawRGB(argb, 0, width, x, y, width, height, transparency);
    }
}
