/**
 * The dancing bird: steps through its frames, one every duration ms of MainCanvas.time. The
 * statics hold one entry per bird of the splash screen.
 */
public class Effect extends Sprite {
    public static String[] labels = {"Robin", "Parrot", "Swan", "Canary"};
    public static int[] colors = {0xE03020, 0x20B040, 0xFFFFFF, 0xF0D000};
    // the key in the bird's image names, 00<key>.<n>.png
    public static String[] soundKeys = {"robin", "parrot", "swan", "canary"};

    public Effect(Screen2 owner, SpriteImage[] frames, int duration, int x, int y, int bird) {
        super(owner, frames, duration);
        this.posX = x;
        this.posY = y;
        // Starting the clock now makes the first frame last a full duration instead of advancing
        // at the first tick.
        this.lastUpdate = MainCanvas.time;
    }

    public void onTick(int layerIndex) {
        if (MainCanvas.time - this.lastUpdate >= this.duration) {
            this.lastUpdate = MainCanvas.time;
            // Wraps to frame 0 after the last one; a frameCount of 0 would throw
            // ArithmeticException.
            this.frameIndex = (this.frameIndex + 1) % this.frameCount;
        }
    }
}
