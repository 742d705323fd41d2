import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * The name order makes test1 run first. Test2 calls no Phone start method, so it uses the phone
 * that test1 brought to the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

    @Test
    public void test1_withNothingListeningOnlineRecordsGivesTheErrorAlert() throws Exception {
        Phone.toMainMenu();
        Phone.choose(MainCanvas.mainMenu, TextResources.getText(46));
        // With nothing listening, the request fails, and the canvas shows text 51 in an alert
        // before going back to the menu.
        Phone.waitFor("the error alert", () -> Phone.current() instanceof Alert, 10000);
        assertEquals(TextResources.getText(51), ((Alert) Phone.current()).getString());
        Phone.waitForScreen("the main menu", MainCanvas.mainMenu);
    }

    @Test
    public void test2_aSentScoreComesBackInTheOnlineRecords() throws Exception {
        // The server is stopped in finally, so a failed assertion does not leave its port bound
        // for later tests.
        HttpServer server = ScoreServer.start();
        try {
            MainCanvas.nameField.setString("Ann");
            GameScreen.score = 4321;
            MainCanvas.instance.commandAction(MainCanvas.sendCommand, MainCanvas.confirmForm);
            // The send is asynchronous: the flag is already set when commandAction returns, and it
            // clears once the reply has been handled.
            assertTrue(GameScreen.sending);
            Phone.waitFor("the score stored", () -> !GameScreen.sending, 10000);

            // The test goes back to the menu through the display instead of a command on the send
            // form.
            MainCanvas.instance.display.setCurrent(MainCanvas.mainMenu);
            Phone.waitForScreen("the main menu", MainCanvas.mainMenu);
            Phone.choose(MainCanvas.mainMenu, TextResources.getText(46));
            Phone.waitFor("the online records", () -> Phone.current() == MainCanvas.recordsForm
                    && TextResources.getText(38).equals(MainCanvas.recordsForm.getTitle()), 10000);
            // Each start makes a new ScoreServer with an empty list, so the stored score is the
            // only one in the reply.
            assertEquals(1, MainCanvas.recordsForm.size());
            assertEquals("1. Ann: 4321\n", ((StringItem) MainCanvas.recordsForm.get(0)).getText());
        } finally {
            server.stop(0);
        }
    }
}
