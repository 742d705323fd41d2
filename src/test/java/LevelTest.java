import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * test2 needs the level 2 that test1 leaves running.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    // the arrow key of each note slot: up, left, right, down
    static final int[] ARROWS = {Phone.UP, Phone.LEFT, Phone.RIGHT, Phone.DOWN};
    static final char HIT = 'h', WRONG_KEY = 'w', NO_KEY = '-';

    /**
     * Plays the notes of a level by plan, one letter a note: its arrow key while it is in the hit
     * zone, key 1 instead, or no key at all. Returns when the level shows its result.
     */
    static void play(GameScreen game, String plan) throws Exception {
        for (int i = 0; i < plan.length(); i++) {
            // A copy, because the lambdas need an effectively final value.
            int judged = i;
            // A note may already be judged before the test sees it in the zone, so either
            // condition ends the wait.
            Phone.waitFor("note " + i, () -> Note.noteInZone() != null || GameScreen.movesMade > judged, 10000);
            Note note = Note.noteInZone();
            // If the note has left the zone, no key is pressed and it misses on its own.
            if (plan.charAt(i) != NO_KEY && note != null) {
                // Key 1 is a corner cell, not the note's arrow, so it is judged a miss.
                Phone.press(plan.charAt(i) == HIT ? ARROWS[note.frameIndex] : 49);
            }
            Phone.waitFor("judgement of note " + i, () -> GameScreen.movesMade > judged, 10000);
        }
        Phone.waitFor("the level's end", () -> game.state == 4, 5000);
    }

    @Test
    public void test1_aPassedLevelCountsHitsAndMissesThenStartsAHarderOne() throws Exception {
        Phone.toMainMenu();
        GameScreen game = Phone.startLevel();
        // Eight hits in ten notes; the combo breaks twice, and the last five hits leave it at 5.
        play(game, "hhwh-hhhhh");
        assertEquals(10, GameScreen.movesMade);
        assertEquals(8, GameScreen.comboCount);
        assertEquals(5, Note.combo);
        // 100 times the combo a hit: 100 + 200, 100, then 100 + 200 + 300 + 400 + 500
        assertEquals(1900, GameScreen.score);
        assertFalse(game.failed);

        // a key as soon as the wipe has covered the screen starts the reverse wipe from 0
        Phone.waitFor("the result", () -> game.resultEffect.state == 1, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("level 2", () -> game.state == 3, 5000);
        assertEquals(2, game.level);
        assertEquals(20, game.maxMoves);
        assertEquals(1225, game.spawnInterval);
        assertEquals(2850, game.noteSpeed);
        assertEquals(60, game.targetPercent);
        assertEquals(0, GameScreen.movesMade);
        // The score carries over into the next level; the move count starts again at 0.
        assertEquals(1900, GameScreen.score);
    }

    @Test
    public void test2_newGameDuringALevelReturnsToBirdSelection() throws Exception {
        GameScreen game = GameScreen.instance;
        Phone.waitFor("level 2 playing", () -> game.state == 1, 5000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen("the main menu", MainCanvas.mainMenu);
        Phone.choose(MainCanvas.mainMenu, TextResources.getText(4));
        Phone.waitFor("bird selection", () -> MainCanvas.instance.screen instanceof SplashScreen
                && ((SplashScreen) MainCanvas.instance.screen).state == 3, 5000);
        // Leaving for bird selection drops the level and stops its music.
        assertNull(GameScreen.instance);
        assertNull(SoundPlayer.music);
    }
}
