/*
 * Holds a drawable's frames, timing and position fields, and draws its current frame at its
 * position plus its offset and a screen origin. Subclasses override zOrder and onTick, and
 * GameScreen.update calls onTick with zOrder on each frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Base drawable. Creating one queues it on its owner screen straight away; screen is static, so
 * every sprite reports to the last owner.
 */
public class Sprite {
    /**
     * Number of fixed-point fraction bits used with FixedMath; half is 0.5 in that format, which
     * is 512.
     */
    public static int shift = 10;
    public static int half = (1 << Sprite.shift) / 2;
    public static Screen2 screen;
    public static MainCanvas game;
    public SpriteImage[] frames;
    public long lastUpdate;
    public long elapsed;
    public int fixedX;
    public int fixedY;
    public int speed;
    public int cycle;
    public int frameCount;
    public int frameIndex;
    public int posX;
    public int posY;
    public int state;
    public int offsetX;
    public int offsetY;
    public int duration;
    public int frameWidth;
    public int frameHeight;
    public int angle;
    public int counter = 0;
    public int target;
    public boolean visible = true;
    
    public Sprite(Screen2 owner, SpriteImage[] animFrames, int frameDuration) {
        this.frames = animFrames;
        this.duration = frameDuration;
        this.frameCount = animFrames.length;
        this.frameIndex = 0;
        screen = owner;
        owner.queueAdd(this);
        // If the first frame is null, frameWidth and frameHeight stay 0.
        if (animFrames[0] != null) {
            this.frameWidth = animFrames[0].width;
            this.frameHeight = animFrames[0].height;
        }
    }
    
    public int zOrder() {
        return 0;
    }
    
    public void remove() {
        screen.queueRemove(this);
    }
    
    public void onTick(int layerIndex) {
    }
    
    public void draw(Graphics surface, int screenX, int screenY) {
        if (this.visible) {
            // Each frame carries its own rotation, so rotated copies drawn through the same sprite
            // need no extra flag.
            this.frames[this.frameIndex].draw(surface, this.posX + this.offsetX + screenX, this.posY + this.offsetY + screenY, this.frames[this.frameIndex].rotation);
        }
    }
}
