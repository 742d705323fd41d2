/*
 * Follows the start of the game: the splash, then the main menu, then the about, help and records
 * forms and back again, and then bird selection. On that screen only the selected bird keeps its
 * colours. The name order makes test1 reach the menu before the other tests, which only go there
 * if they are not on it already.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void test1_startShowsTheSplashThenAKeyShowsTheMainMenu() throws Exception {
        MainCanvas canvas = Phone.start();
        // There are 60 texts, so index 59 is the last valid one.
        assertEquals(60, TextResources.texts.length);
        assertTrue(canvas.screen instanceof SplashScreen);
        Phone.toMainMenu();
        // The menu has seven items, and the first is text 4, which starts a new game.
        assertEquals(7, MainCanvas.mainMenu.size());
        assertEquals(TextResources.getText(4), MainCanvas.mainMenu.getString(0));
    }

    @Test
    public void test2_aboutHelpAndRecordsOpenAndBackReturns() throws Exception {
        Phone.toMainMenuIfNeeded();
        // Texts 23, 16 and 53 are menu items, and each form they open has the same text as its
        // title.
        int[] items = {23, 16, 53};
        for (int i = 0; i < items.length; i++) {
            Phone.choose(MainCanvas.mainMenu, TextResources.getText(items[i]));
            String title = TextResources.getText(items[i]);
            Phone.waitFor(title, () -> Phone.current() instanceof Form && title.equals(Phone.current().getTitle()), 5000);
            // The back command goes straight to the canvas's commandAction, as the phone would
            // send it from the form.
            MainCanvas.instance.commandAction(MainCanvas.backCommand, Phone.current());
            Phone.waitForScreen("the main menu", MainCanvas.mainMenu);
        }
        Form records = MainCanvas.recordsForm;
        // The records form always lists 10 rows. Here the first one shows the name from text 52
        // and a score of 0.
        assertEquals(10, records.size());
        assertEquals("1. " + TextResources.getText(52) + ": 0\n", ((StringItem) records.get(0)).getText());
    }

    @Test
    public void test3_birdSelectionGreysTheBirdsNotSelected() throws Exception {
        Phone.toMainMenuIfNeeded();
        Phone.choose(MainCanvas.mainMenu, TextResources.getText(4));
        Phone.waitFor("bird selection", () -> SplashScreen.instance.state == 3, 5000);
        assertColours(0);
        Phone.press(Phone.RIGHT);
        // RIGHT moves the selection from bird 0 to bird 1.
        Phone.waitFor("the second bird", () -> SplashScreen.selectedIndex == 1, 2000);
        assertColours(1);
    }

    /**
     * Samples the centre pixel of each bird's first frame. A pixel counts as grey when its red,
     * green and blue are equal.
     */
    private static void assertColours(int selected) {
        Sprite[] items = SplashScreen.instance.menuItems;
        for (int i = 0; i < items.length; i++) {
            SpriteImage image = items[i].frames[0];
            int[] pixel = new int[1];
            image.image.getRGB(pixel, 0, 1, image.width / 2, image.height / 2, 1, 1);
            int r = pixel[0] >> 16 & 0xFF, g = pixel[0] >> 8 & 0xFF, b = pixel[0] & 0xFF;
            if (i == selected) {
                // The selected bird draws its base image itself, not a greyed copy.
                assertSame(image.baseImage, image.image);
                assertFalse("bird " + i + " is coloured", r == g && g == b);
            } else {
                assertTrue("bird " + i + " is grey", r == g && g == b);
            }
        }
    }
}
