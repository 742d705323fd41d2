/*
 * Plays a level that fails, then goes through name entry. An empty name is refused with an alert
 * and leaves the table alone. A valid name is placed in the table by score and kept in the record
 * store.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class RecordsTest {

    @Test
    public void aFailedLevelLeadsToNameEntryAndTheNameGoesIntoTheTableInScoreOrder() throws Exception {
        Phone.toMainMenu();
        MainCanvas canvas = MainCanvas.instance;
        // Two seeded rows, 500 and 200, so the level's 300 has to go between them.
        MainCanvas.scoreNames[0] = "Top";
        MainCanvas.scores[0] = 500;
        MainCanvas.scoreNames[1] = "Low";
        MainCanvas.scores[1] = 200;

        GameScreen game = Phone.startLevel();
        // two hits in ten notes: 20 %, under the 50 % needed
        LevelTest.play(game, "hh--------");
        // Two hits in a row score 100 × 1 + 100 × 2 = 300, because each hit adds 100 times the
        // running combo.
        assertEquals(300, GameScreen.score);
        Phone.waitFor("the result", () -> game.resultEffect.state == 1, 5000);
        assertTrue(game.failed);

        Phone.press(Phone.FIRE);
        Phone.waitFor("name entry", () -> Phone.current() == MainCanvas.nameForm && MainCanvas.nameForm != null, 5000);
        // An empty name is the case that gets refused.
        MainCanvas.nameField.setString("");
        canvas.commandAction(MainCanvas.saveCommand, MainCanvas.nameForm);
        Phone.waitFor("the error alert", () -> Phone.current() instanceof Alert, 5000);
        assertEquals(TextResources.getText(43), ((Alert) Phone.current()).getString());
        // The refused name left the table as it was: 500 is still first.
        assertEquals(500, MainCanvas.scores[0]);
        Phone.waitForScreen("name entry again", MainCanvas.nameForm);

        MainCanvas.nameField.setString("Ann");
        canvas.commandAction(MainCanvas.saveCommand, MainCanvas.nameForm);
        Phone.waitForScreen("the send form", MainCanvas.confirmForm);
        // as at the next start, the table is read back from the record store
        MainCanvas.scores[1] = -1;
        // The -1 written in memory just before has to be replaced by the stored value, which shows
        // that the row came from the record store.
        canvas.loadScores();
        assertArrayEquals(new String[] {"Top", "Ann", "Low"}, java.util.Arrays.copyOf(MainCanvas.scoreNames, 3));
        // The fourth slot is still 0 after the insert, an empty row.
        assertArrayEquals(new int[] {500, 300, 200, 0}, java.util.Arrays.copyOf(MainCanvas.scores, 4));
    }
}
