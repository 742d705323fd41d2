import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM and class loader, and gives
 * keys and menu choices to it as the phone would.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6;

    public interface Condition {
        boolean holds();
    }

    private static MainCanvas canvas;

    public static synchronized MainCanvas start() throws Exception {
        if (canvas == null) {
            // Without the system class loader, the MIDlet would get its own copies of the statics
            // the tests read.
            new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "ResourceMidlet"})).start();
            // Screen2 is the first class the canvas sets that loads without the texts
            waitFor("the canvas", () -> Screen2.game != null && Screen2.game.display.getCurrent() == Screen2.game, 20000);
            canvas = MainCanvas.instance;
        }
        return canvas;
    }

    public static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 10 ms; the condition reads state that the canvas thread changes.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // An AssertionError makes JUnit report a failure that names what was awaited.
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    public static void waitForScreen(String what, Displayable displayable) throws Exception {
        waitFor(what, () -> current() == displayable, 5000);
    }

    /** Holds the key for two updates of the canvas thread, as long as its key state keeps it. */
    public static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        waitFor("two updates", () -> canvas.frameCount >= 2, 5000);
        canvas.keyReleased(keyCode);
    }

    public static Displayable current() {
        return canvas.display.getCurrent();
    }

    /** Chooses the item of an implicit list as the phone's select key does. */
    public static void choose(List list, String item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                // The first item with exactly this text is selected, then SELECT_COMMAND is sent
                // as the select key would send it.
                list.setSelectedIndex(i, true);
                canvas.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        // An item that is not in the list fails the test instead of being skipped.
        throw new AssertionError(item + " is not in " + list.getTitle());
    }

    /** From the splash, once its items are in place, a key shows the main menu. */
    public static void toMainMenu() throws Exception {
        start();
        waitFor("the splash items in place", () -> SplashScreen.instance != null && SplashScreen.instance.ready, 20000);
        press(FIRE);
        waitForScreen("the main menu", MainCanvas.mainMenu);
    }

    public static void toMainMenuIfNeeded() throws Exception {
        start();
        // toMainMenu's key press only works from the splash, so it is skipped when the menu
        // already shows.
        if (current() != MainCanvas.mainMenu) {
            toMainMenu();
        }
    }

    /** New game from the main menu, then fire on the first bird and fire on the first song. */
    public static GameScreen startLevel() throws Exception {
        choose(MainCanvas.mainMenu, TextResources.getText(4));
        // State 3 is bird selection and 6 is the song list.
        waitFor("bird selection", () -> SplashScreen.instance.state == 3, 5000);
        press(FIRE);
        waitFor("the song list", () -> SplashScreen.instance.state == 6, 10000);
        press(FIRE);
        // A level counts as started only in state 1.
        waitFor("a level", () -> GameScreen.instance != null && GameScreen.instance.state == 1, 15000);
        return GameScreen.instance;
    }
}
