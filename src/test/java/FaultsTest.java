/*
 * Checks the fixed-point sin and cos, the queue of sprite adds and removes flushed by the screen,
 * and the key sequence that sets the cheat flag. All tests share one phone started in idlePhone,
 * which puts an idle screen in place so the canvas thread leaves the checked state alone.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FaultsTest {
    static MainCanvas canvas;

    @BeforeClass
    public static void idlePhone() throws Exception {
        canvas = Phone.start();
        // a bare screen in phase 1: the canvas thread then updates and paints nothing
        Screen2 idle = new Screen2();
        idle.phase = 1;
        canvas.screen = idle;
        // Gives the canvas thread time to pick up the idle screen before any test runs.
        Thread.sleep(200);
    }

    @Test
    public void sinAndCosReadTheirOwnTablesAndWrapNegativeAngles() {
        assertEquals(0, FixedMath.sin(0));
        // 1024 stands for 1.0, so sin(90) is 1024 and sin(270) is -1024.
        assertEquals(1024, FixedMath.sin(90));
        assertEquals(0, FixedMath.sin(180));
        assertEquals(-1024, FixedMath.sin(270));
        assertEquals(1024, FixedMath.cos(0));
        assertEquals(0, FixedMath.cos(90));
        assertEquals(-1024, FixedMath.cos(180));
        assertEquals(0, FixedMath.cos(270));
        // A negative angle wraps into the table: sin(-30) is minus half of 1024.
        assertEquals(-512, FixedMath.sin(-30));
        assertEquals(FixedMath.cos(30), FixedMath.cos(-30));
    }

    @Test
    public void oneFlushMakesEveryQueuedSpriteLiveAndRemovesEveryQueuedRemoval() {
        Screen2 screen = canvas.screen;
        Sprite[] sprites = new Sprite[5];
        for (int i = 0; i < sprites.length; i++) {
            // Each new sprite waits in the pending list until flushPending is called.
            sprites[i] = new Sprite(screen, new SpriteImage[1], 10);
        }
        // A single flush moves all five sprites into both lists.
        screen.flushPending();
        for (int i = 0; i < sprites.length; i++) {
            assertTrue(Screen2.screenObjects.contains(sprites[i]));
            assertTrue(MainCanvas.sprites.contains(sprites[i]));
            sprites[i].remove();
        }
        screen.flushPending();
        assertEquals(0, Screen2.pendingAdds.size());
        assertEquals(0, Screen2.pendingRemoves.size());
        for (int i = 0; i < sprites.length; i++) {
            assertFalse(Screen2.screenObjects.contains(sprites[i]));
            assertFalse(MainCanvas.sprites.contains(sprites[i]));
        }
    }

    @Test
    public void twentyOnePressesOfOneAfterAnotherKeySetTheCheatFlag() {
        // Key 50 comes first, then key 49 is pressed twenty times without setting the flag. The
        // twenty-first press of 49 sets it.
        canvas.keyPressed(50);
        for (int i = 0; i < 20; i++) {
            canvas.keyPressed(49);
        }
        assertFalse(canvas.cheatUnlocked);
        canvas.keyPressed(49);
        assertTrue(canvas.cheatUnlocked);
    }
}
