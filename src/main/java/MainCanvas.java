/*
 * Runs the game's main full-screen canvas. It loads settings and the local top-ten table from
 * record stores, builds the menu and form screens, then starts a thread that calls update on the
 * current Screen2 about every 50 ms, while paint hands drawing to the same screen. Key events are
 * folded into the static keyState bitmask that screens read. commandAction routes every menu, list
 * and form command, including score entry, settings toggles and online requests whose replies
 * arrive through onMessage. The settings and score stores are only read or written at record 1.
 * Helpers for depth-ordered sprites, outlined text and word wrapping are also here.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The constructor publishes itself in instance, and most state is static, so screens and menus
 * share it without passing a reference around.
 */
public class MainCanvas extends FullCanvas implements CommandListener, Runnable, MessageListener {
    public static MainCanvas instance = null;
    /**
     * Replaced in the constructor by the number parsed from text entry 55, and passed with both
     * kinds of online request.
     */
    public static int difficulty = 0;

    /**
     * commandAction compares commands by identity, so saveCommand and sendCommand act differently
     * even though both use label text 36.
     */
    public static Command backCommand = new Command(TextResources.getText(15), Command.BACK, 1);
    public static Command sendCommand = new Command(TextResources.getText(36), Command.OK, 1);
    public static Command quitCommand = new Command(TextResources.getText(59), Command.BACK, 1);
    public static Command saveCommand = new Command(TextResources.getText(36), Command.BACK, 1);
    public Command menuCommand = new Command(TextResources.getText(2), Command.OK, 1);

    /**
     * The settings store and the score store each hold a single record; spareStoreName is not
     * opened in this class.
     */
    public static String settingsStoreName = "a1";
    public static String spareStoreName = "b1";
    public static String scoreStoreName = "c1";

    public static Form aboutForm;
    public static Form helpForm;
    public static Form confirmForm;
    public static Form nameForm;
    public static Form sendFailedForm;
    public static Form onlineForm;
    public static Form recordsForm;


    /**
     * One field is shared by every name form, so a typed name is kept between games and reused by
     * insertScore and by the score submission; it takes at most 10 characters.
     */
    public static TextField nameField = new TextField("Name", "", 10, TextField.ANY);

    public static List mainMenu;
    public static List settingsMenu;
    public static List toggleMenu;
    public static List exitMenu;

    public static Random random = new Random(System.currentTimeMillis());

    /**
     * Grows by exactly 50 on each tick of run, whatever the real elapsed time was; lastTime copies
     * it at the end of the tick.
     */
    public static long time = 0;
    public static long lastTime = 0;

    /**
     * Top-ten table with index 0 best; insertScore keeps it in descending order, and loadScores
     * starts every slot as text 52 with score zero.
     */
    public static String[] scoreNames = new String[10];
    public static int[] scores = new int[10];

    public static String[] settingsItems = {
        TextResources.getText(6),
        TextResources.getText(7)
    };

    public static String[] toggleItems = {
        TextResources.getText(9),
        TextResources.getText(10)
    };

    public static String[] exitItems = {
        TextResources.getText(2)
    };

    public static String[] mainItems = {
        TextResources.getText(4),
        TextResources.getText(53),
        TextResources.getText(46),
        TextResources.getText(5),
        TextResources.getText(23),
        TextResources.getText(16),
        TextResources.getText(2)
    };

    public static int width = 0;
    public static int height = 0;

    /**
     * Set to each sprite in turn while paintSprites runs and left on the last one afterwards.
     */
    public Sprite currentSprite;
    /**
     * Kept in ascending duration order by addSprite, which is the order paintSprites draws in.
     */
    public static Vector sprites = new Vector();
    /**
     * Holds the current run of key 1 presses used by keyPressed; it is replaced, not cleared, when
     * the run breaks.
     */
    public static Vector keyHistory = new Vector();

    public Display display;
    public Screen2 screen;

    /**
     * Bit layout: 2 up, 4 down, 8 left, 16 right, 32 fire, 0x40 and 0x80 for key codes -6 and -7,
     * 0x100 to 0x800 for keys 1, 3, 7 and 9, 0x1000 star and 0x2000 zero.
     */
    public static int keyState = 0;
    /**
     * Copy of keyState taken after each press; run clears both together.
     */
    public int keyStateCopy;
    /**
     * Ticks of run since the last key press; resetting it to zero restarts the two-tick window
     * after which run clears the keys.
     */
    public int frameCount;
    public static boolean debugMode = false;

    /**
     * Stored as bits 0 to 3 of the single settings byte; only the first two are handed to
     * SoundPlayer here.
     */
    public static boolean[] toggles = {
        true, //music
        true, //sfx
        true,
        true
    };
    public boolean cheatUnlocked = false;

    /**
     * Field order matters: settings and scores are loaded before the screens are built, and the
     * update thread starts only after screen is set, so run never finds it empty on its first
     * tick.
     */
    public MainCanvas(MIDlet midlet) throws Exception {
        instance = this;

        try {
            try {
                // Looks up the class first, so devices without it throw into the catch and skip
                // the light call instead of failing the whole constructor.
                Class.forName("com.nokia.mid.ui.DeviceControl");
                com.nokia.mid.ui.DeviceControl.setLights(0, 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The second argument creates the store on first run.
        RecordStore settingsStore = RecordStore.openRecordStore(settingsStoreName, true);

        byte[] settings = new byte[1];

        if (settingsStore.getNumRecords() == 0) {
            // 0x0f sets bits 0 to 3, so a first run starts with all four toggles on and writes
            // that byte as record 1, which saveSettings later overwrites.
            settings[0] = 0x0f;
            settingsStore.addRecord(settings, 0, settings.length);
            settingsStore.closeRecordStore();
        } else {
            settings = settingsStore.getRecord(1);
            settingsStore.closeRecordStore();
        }

        // Bit i of the stored byte drives toggles[i]; for example 0x05 gives true, false, true,
        // false.
        for (int i = 0; i < toggles.length; i++) {
            toggles[i] = false;

            if ((settings[0] & 1 << i) != 0) {
                toggles[i] = true;
            }
        }

        // Applied here as well as in saveSettings, so sound state matches the stored byte before
        // any screen plays audio.
        SoundPlayer.musicEnabled = toggles[0];
        SoundPlayer.sfxEnabled = toggles[1];

        loadScores();

        onlineForm = new Form(TextResources.getText(49));
        onlineForm.append(TextResources.getText(50));

        confirmForm = new Form(TextResources.getText(34));
        confirmForm.append(TextResources.getText(35));
        confirmForm.addCommand(sendCommand);
        confirmForm.addCommand(quitCommand);
        confirmForm.setCommandListener(this);

        sendFailedForm = new Form(TextResources.getText(34));
        sendFailedForm.append(TextResources.getText(40));
        sendFailedForm.addCommand(sendCommand);
        sendFailedForm.addCommand(quitCommand);
        sendFailedForm.setCommandListener(this);

        aboutForm = new Form(TextResources.getText(23));
        aboutForm.append(TextResources.getText(24));
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);

        helpForm = new Form(TextResources.getText(16));
        helpForm.append(TextResources.getText(17));
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);

        settingsMenu = new List(TextResources.getText(5), Choice.IMPLICIT, settingsItems, null);
        settingsMenu.addCommand(backCommand);
        settingsMenu.setCommandListener(this);

        mainMenu = new List(TextResources.getText(0), Choice.IMPLICIT, mainItems, null);
        mainMenu.addCommand(backCommand);
        mainMenu.setCommandListener(this);

        exitMenu = new List(TextResources.getText(0), Choice.IMPLICIT, exitItems, null);
        exitMenu.addCommand(backCommand);
        exitMenu.setCommandListener(this);

        width = getWidth();
        height = getHeight();

        display = Display.getDisplay(midlet);
        // Both static back references are set before the first screen object is created.
        Screen2.game = this;
        Sprite.game = this;
        
        screen = new SplashScreen(0);

        // A non-numeric entry throws out of the constructor to startApp, which then exits.
        difficulty = Integer.parseInt(TextResources.getText(55));
        display.setCurrent(this);
        (new Thread(this)).start();
    }

    /**
     * Opens a name form only when the score beats one of the ten stored entries, otherwise goes
     * straight back to the main menu.
     */
    public void showNameEntry() {
        for (int i = 0; i < 10; i++) {
            // Scores are stored best first, so the first slot beaten is the new rank; beating slot
            // 0 shows rank 1 in place of %U.
            if (GameScreen.score > scores[i]) {
                nameForm = new Form(TextResources.getText(37));
                nameForm.append(TextResources.replace(TextResources.getText(58), "%U", i + 1 + ""));
                nameForm.append(nameField);
                nameForm.addCommand(saveCommand);
                nameForm.setCommandListener(this);

                display.setCurrent(nameForm);
                return;
            }
        }

        display.setCurrent(mainMenu);
    }

    /**
     * Any exception while parsing the reply is printed and ignored, and ids other than 0 and 2
     * change nothing except clearing the sending flag.
     */
    public void onMessage(int id, byte[] data) {
        // Cleared first so the flag drops for every reply, failed or not.
        GameScreen.sending = false;
        
        try {
            switch (id) {
                case 0:
                // Failure handling depends on where it came from: a score upload gets
                // sendFailedForm with a retry, while a failed records query started from
                // onlineForm gets a short alert and returns to the main menu.
                if (display.getCurrent() != onlineForm) {
                    display.setCurrent(sendFailedForm);
                } else {
                    showAlert(TextResources.getText(44), TextResources.getText(51), mainMenu, AlertType.ERROR);
                }
                    break;

                case 2:
                    // Reply layout: a count byte, then for each entry a UTF name, an int score and
                    // one more UTF string.
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                    byte count = stream.readByte();
                    recordsForm = new Form(TextResources.getText(38));

                    for (int i = 0; i < count; i++) {
                        recordsForm.append(i + 1 + ". " + stream.readUTF() + ": " + stream.readInt() + "\n");
                        // The third string of each entry is read only to move the stream to the
                        // next entry.
                        stream.readUTF();
                    }

                    recordsForm.addCommand(backCommand);
                    recordsForm.setCommandListener(this);
                    display.setCurrent(recordsForm);

                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The alert closes after 1000 ms and then shows next.
     */
    public void showAlert(String title, String text, Displayable next, AlertType at) {
        Alert alert = new Alert(title, text, null, at);
        alert.setTimeout(1000);
        display.setCurrent(alert, next);
    }

    /**
     * Packs each true toggle into bit i, writes the byte over record 1, then pushes the music and
     * sound flags to SoundPlayer.
     */
    public static void saveSettings() {
        byte val = 0;

        for (int i = 0; i < toggles.length; i++) {
            if (toggles[i]) {
                val |= 1 << i;
            }
        }

        try {
            System.out.println("savint settings: " + val);
            byte[] b = new byte[1];
            b[0] = val;

            RecordStore rs = RecordStore.openRecordStore(settingsStoreName, true);
            // setRecord needs record 1 to exist already; the constructor creates it on first run.
            rs.setRecord(1, b, 0, b.length);
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        
        SoundPlayer.musicEnabled = toggles[0];
        
        // Turning music off also stops anything playing, while turning it on does not start music
        // here.
        if (!SoundPlayer.musicEnabled) {
            SoundPlayer.stopMusic();
        }
        
        SoundPlayer.sfxEnabled = toggles[1];
    }

    /**
     * Fills the table with defaults first, so an empty store keeps them and a read that throws
     * part way leaves the rest of the slots at their defaults.
     */
    public void loadScores() {
        for (int i = 0; i < 10; i++) {
            scoreNames[i] = TextResources.getText(52);
            scores[i] = 0;
        }

        try {
            RecordStore rs = RecordStore.openRecordStore(scoreStoreName, true);

            if (rs.getNumRecords() != 0) {

                byte[] data = rs.getRecord(1);

                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                // Record layout: ten pairs of a UTF name then an int score, the same order
                // saveScores writes.
                for (int i = 0; i < 10; i++) {
                    scoreNames[i] = stream.readUTF();
                    scores[i] = stream.readInt();
                }

            } else {
                // A new store gets the defaults written at once, so later reads find a full record
                // 1.
                saveScores();
            }

            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Deletes and recreates the store so the single record is added fresh as record 1; all
     * exceptions are swallowed.
     */
    public void saveScores() {
        try {
            RecordStore.deleteRecordStore(scoreStoreName);
        } catch (Exception e) {
        }

        try {
            RecordStore rs = RecordStore.openRecordStore(scoreStoreName, true);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(byteStream);

            for (int i = 0; i < 10; i++) {
                stream.writeUTF(scoreNames[i]);
                stream.writeInt(scores[i]);
            }

            byte[] b = byteStream.toByteArray();
            rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the table with the new entry placed before the first score it beats; for example
     * 500 against 900, 600, 400 goes in at index 2 and the old last entry drops off.
     */
    public void insertScore() {
        Vector newNames = new Vector();
        Vector newScores = new Vector();
        boolean alreadyInserted = false;

        for (int i = 0; i < 10; i++) {
            String oldName = scoreNames[i];
            int oldScore = scores[i];

            // Strictly greater, so a tie ranks below the existing entry, and alreadyInserted stops
            // a second insertion.
            if (GameScreen.score > scores[i] && !alreadyInserted) {
                alreadyInserted = true;
                newNames.addElement(nameField.getString());
                newScores.addElement(new Integer(GameScreen.score));
            }

            newNames.addElement(oldName);
            newScores.addElement(new Integer(oldScore));

            // Stops once ten entries are collected; inserting at the last slot leaves eleven, and
            // the copy below keeps only the first ten.
            if (newNames.size() == 10) {
                break;
            }
        }

        for (int i = 0; i < 10; i++) {
            scoreNames[i] = (String) newNames.elementAt(i);
            scores[i] = ((Integer) newScores.elementAt(i)).intValue();
        }

        saveScores();
    }

    /**
     * Handles every command in a fixed order: save, send, back or quit, then list selections,
     * which arrive as implicit-list selections on the displayable d.
     */
    public void commandAction(Command c, Displayable d) {
        // Keys pressed before a screen change are dropped so they do not carry over into the
        // canvas.
        keyState = 0;

        if (c == saveCommand) {
            // An empty name re-shows the name form after an error alert instead of saving.
            if (nameField.getString().equals("")) {
                showAlert(TextResources.getText(44), TextResources.getText(43), nameForm, AlertType.ERROR);
            } else {
                insertScore();
                // After saving locally the player is asked whether to upload the score.
                display.setCurrent(confirmForm);
            }
        }

        if (c == sendCommand) {
            // The canvas is shown while the upload runs, and onMessage clears the flag when a
            // reply comes.
            GameScreen.sending = true;
            display.setCurrent(this);
            String[] result = {"10"};


                // The score submission passes 1 where the records query from the main menu passes
                // 2, plus the typed name, labels picked on the splash screen, the score and
                // difficulty.
                new HttpRequest(this, TextResources.getText(45), "VBirds", nameField.getString(), Effect.labels[SplashScreen.selectedIndex] + "," +  SoundPlayer.titles[SplashScreen.listIndex], GameScreen.score, difficulty, 1, Integer.parseInt(TextResources.getText(54)), result);

        }

        // Back and quit share one route: list and info screens return to their parent menu, and
        // any other screen returns to the canvas.
        if (c == backCommand || c == quitCommand) {

            if (d == settingsMenu) {
                display.setCurrent(mainMenu);
            } else if (d == helpForm) {
                display.setCurrent(mainMenu);
            } else if (d == aboutForm) {
                display.setCurrent(mainMenu);
            } else if (d == toggleMenu) {
                display.setCurrent(settingsMenu);
            } else if (d == recordsForm) {
                display.setCurrent(mainMenu);
            } else {
                display.setCurrent(this);
            }

            // Returns so a back command is not also handled as a list selection below.
            return;
        }

        if (d == toggleMenu) {
            // The list title tells which setting is being changed, because settingsMenu builds
            // toggleMenu with the chosen item as title.
            if (toggleMenu.getTitle().equals(TextResources.getText(6))) {
                int index = toggleMenu.getSelectedIndex();
                // Choosing the first item turns the flag on and any other item turns it off.
                toggles[0] = (index == 0);
                showAlert(TextResources.getText(6), TextResources.getText(42), settingsMenu, AlertType.CONFIRMATION);
            } else if (toggleMenu.getTitle().equals(TextResources.getText(7))) {
                int index = toggleMenu.getSelectedIndex();
                toggles[1] = (index == 0);
                showAlert(TextResources.getText(7), TextResources.getText(41), settingsMenu, AlertType.CONFIRMATION);
            }
            
            // Saved after either branch so the store and SoundPlayer match the toggles.
            saveSettings();
        } else if (d == settingsMenu) {
            String item = settingsMenu.getString(settingsMenu.getSelectedIndex());
            
            if (item.equals(TextResources.getText(6))) {
                // A new list is built on each visit so its title names the setting the toggle
                // branch will change.
                toggleMenu = new List(TextResources.getText(6), Choice.IMPLICIT, toggleItems, null);
                toggleMenu.addCommand(backCommand);
                toggleMenu.setCommandListener(this);
                display.setCurrent(toggleMenu);
            } else if (item.equals(TextResources.getText(7))) {
                toggleMenu = new List(TextResources.getText(7), Choice.IMPLICIT, toggleItems, null);
                toggleMenu.addCommand(backCommand);
                toggleMenu.setCommandListener(this);
                display.setCurrent(toggleMenu);
            }
        } else if (d == mainMenu) {
            String item = mainMenu.getString(mainMenu.getSelectedIndex());

            // Items are matched by their text rather than index, so the order of mainItems can
            // change without breaking this.
            if (item.equals(TextResources.getText(2))) {
                ResourceMidlet.exit();
            } else if (item.equals(TextResources.getText(53))) {
                // Shows the local table; the online table comes from onMessage instead.
                recordsForm = new Form(TextResources.getText(53));

                for (int i = 0; i < 10; i++) {
                    recordsForm.append(i + 1 + ". " + scoreNames[i] + ": " + scores[i] + "\n");
                }

                recordsForm.addCommand(backCommand);
                recordsForm.setCommandListener(this);
                display.setCurrent(recordsForm);
            } else if (item.equals(TextResources.getText(5))) {
                display.setCurrent(settingsMenu);
            } else if (item.equals(TextResources.getText(23))) {
                display.setCurrent(aboutForm);
            } else if (item.equals(TextResources.getText(46))) {
                display.setCurrent(onlineForm);
                String[] result = {"10"};
                // Fetches the online table with blank name, labels and score; the reply is handled
                // in onMessage.
                new HttpRequest(this, TextResources.getText(45), "VBirds", "", "", 0, difficulty, 2, Integer.parseInt(TextResources.getText(54)), result);
                
            } else if (item.equals(TextResources.getText(16))) {
                display.setCurrent(helpForm);
            } else if (item.equals(TextResources.getText(4))) {
                // The same menu item does different things depending on the current screen's
                // phase: in phase 1 it resets the splash items, otherwise it stops the running
                // game.
                if (screen.phase == 1) {
                    display.setCurrent(MainCanvas.this);
                    SplashScreen.instance.resetItems();
                } else {
                    display.setCurrent(MainCanvas.this);
                    GameScreen.instance.stopGame();
                }
            }

        }
    }

    /**
     * Inserts before the first sprite with equal or larger duration, so equal durations put the
     * newest first; adding 3 to 1, 3, 5 gives 1, new 3, old 3, 5.
     */
    public void addSprite(Sprite s) {
        for (int i = 0; i < sprites.size(); i++) {
            Sprite s2 = (Sprite) sprites.elementAt(i);

            if (s.duration <= s2.duration) {
                sprites.insertElementAt(s, i);
                return;
            }
        }

        sprites.addElement(s);
    }

    /**
     * Larger durations come later in the vector, so they are drawn over smaller ones; hidden
     * sprites are skipped but keep their place.
     */
    public void paintSprites(Graphics g, int scrollX, int scrollY) {
        for (int i = 0; i < sprites.size(); i++) {
            currentSprite = (Sprite) sprites.elementAt(i);

            if (currentSprite.visible) {
                currentSprite.draw(g, scrollX, scrollY);
            }

        }
    }

    public void paint(Graphics g) {
        if (screen != null) {
            screen.paint(g);
        }
    }

    /**
     * Draws the text at the eight one-pixel offsets around the point in color1, then once in the
     * middle in color2, giving a one-pixel outline.
     */
    public static void drawOutlinedString(Graphics g, String string, int x, int y, int anchor, int color1, int color2) {
        g.setColor(color1);

        g.drawString(string, x - 1, y - 1, anchor);
        g.drawString(string, x - 1, y + 1, anchor);
        g.drawString(string, x - 1, y, anchor);

        g.drawString(string, x, y - 1, anchor);
        g.drawString(string, x, y + 1, anchor);

        g.drawString(string, x + 1, y - 1, anchor);
        g.drawString(string, x + 1, y + 1, anchor);
        g.drawString(string, x + 1, y, anchor);

        g.setColor(color2);
        g.drawString(string, x, y, anchor);
    }

    public void keyPressed(int keyCode) {
        // pressing key 1 twenty-one times in a row during phase 1 sets the cheat flag
        if (screen.phase == 1 && !cheatUnlocked) {
            // Any other key starts the count over, so the history only holds the current run of 1s.
            if (keyCode != KEY_NUM1) {
                keyHistory = new Vector();
            } else {
                keyHistory.addElement(new Integer(keyCode));
            }

            // The loop stops at the first entry that is not key 1, and reaching index 20 means 21
            // presses in a row.
            for (int i = 0; i < keyHistory.size(); i++) {
                if (((Integer) keyHistory.elementAt(i)).intValue() != KEY_NUM1) {
                    break;
                }

                if (i == 20) {
                    cheatUnlocked = true;
                    keyHistory = new Vector();
                }
            }
        }

        // Explicit key codes are checked before game actions, so keys 1, 3, 7 and 9 set their own
        // bits and never reach getGameAction.
        switch (keyCode) {
            case -7:
                keyState |= 0x80;
                break;

            case -6:
                keyState |= 0x40;
                break;

            case KEY_STAR:
                keyState |= 0x1000;
                break;

            case KEY_NUM0:
                keyState |= 0x2000;
                break;

            case KEY_NUM1:
                keyState |= 0x00100;
                break;

            case KEY_NUM3:
                keyState |= 0x00200;
                break;

            case KEY_NUM7:
                keyState |= 0x00400;
                break;

            case KEY_NUM9:
                keyState |= 0x00800;
                break;

            default:

                // Other keys are mapped through the device's game actions, so a key that is
                // neither listed nor a game action sets no bit.
                switch (getGameAction(keyCode)) {
                    case LEFT:
                        keyState |= 8;
                        break;

                    case RIGHT:
                        keyState |= 16;
                        break;

                    case DOWN:
                        keyState |= 4;
                        break;

                    case UP:
                        keyState |= 2;
                        break;

                    case FIRE:
                        keyState |= 32;
                        break;

                }
        }

        // A press restarts the two-tick window in run after which all keys are cleared, even while
        // the key is still held.
        keyStateCopy = keyState;
        frameCount = 0;
    }

    /**
     * Clears the same bit that keyPressed set for each key; the numbers are the decimal forms of
     * those masks.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case -7:
                releaseKey(128);
                break;

            case -6:
                releaseKey(64);
                break;

            case KEY_STAR:
                releaseKey(4096);
                break;

            case KEY_NUM0:
                releaseKey(8192);
                break;

            case KEY_NUM1:
                releaseKey(256);
                break;

            case KEY_NUM3:
                releaseKey(512);
                break;

            case KEY_NUM7:
                releaseKey(1024);
                break;

            case KEY_NUM9:
                releaseKey(2048);
                break;

            default:

                switch (getGameAction(keyCode)) {
                    case LEFT:
                        releaseKey(8);
                        break;

                    case RIGHT:
                        releaseKey(16);
                        break;

                    case DOWN:
                        releaseKey(4);
                        break;

                    case UP:
                        releaseKey(2);
                        break;

                    case FIRE:
                        releaseKey(32);
                        break;

                }
        }

    }

    /**
     * Clears only the given bits and keeps any other keys held.
     */
    public void releaseKey(int key) {
        keyState &= (~key);
    }

    /**
     * Game loop: one update per tick, then sleeps for what is left of 50 ms; if an update takes
     * longer there is no sleep and the loop falls behind real time.
     */
    public void run() {
        while (true) {
            time += 50L;

            long startTime = System.currentTimeMillis();

            // Clears keys while another screen covers the canvas, so no key stays stuck from
            // before the switch.
            if (!isShown()) {
                keyState = keyStateCopy = 0;
            }

            if (screen != null) {
                screen.update();
            }

            frameCount++;

            // A press is thus seen by at most two updates: frameCount is 0 after the press, 1
            // after the next update, and the keys clear after the second.
            if (frameCount == 2) {
                keyState = keyStateCopy = 0;
            }

            long watch = System.currentTimeMillis() - startTime;

            if (watch < 50L) {
                try {
                    Thread.sleep(50L - watch);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            lastTime = time;
        }

    }
    
    /**
     * Splits text into lines that fit width in the given font; each line grows break by break
     * until it is too wide, then falls back to the last break that fit.
     */
    public static String[] wrapText(String input, int width, Font font) {
        Vector v = new Vector();
        int start = 0;
        int breakPosition = 0;
        int newline = 0;
        String compare = null;
        String substring = null;
        
        int length = input.length();
        
        do {
            int end = start;
            // The position of the next hard line break from this line's start, or -1 if there is
            // none.
            newline = input.indexOf('\n', end);
            
            do {
                // breakPosition and compare hold the previous end and text, so an overflow can
                // fall back to them.
                breakPosition = end;
                compare = substring;

                // Words break after their trailing space and CJK characters break one by one, as
                // nextBreak decides.
                end = nextBreak(input, end);
                
                // A hard line break closer than the next break ends the line there.
                if (newline > -1 && newline < end) {
                    end = newline;
                }

                // the line always runs from its start up to the current break
                substring = input.substring(start, end).trim();

                // For example, if "hello world" fits but "hello world foo" does not, breaks 6 and
                // 12 fit, 15 overflows, and the line ends at 12.
                if (font.stringWidth(substring) > width) {
                    // Even the first word does not fit, so it is cut to the longest prefix that
                    // fits.
                    if (breakPosition == start) {
                        for (int i = substring.length() - 1; i > 0; i--) {
                            compare = substring.substring(0, i);

                            if (font.stringWidth(compare) <= width) {
                                end = breakPosition + i;
                                substring = compare;
                                break;
                            }
                        }
                    } else {
                        // Falls back to the previous break and its text, which were known to fit.
                        end = breakPosition;
                        substring = compare;
                    }

                    break;
                }

                // Moves past the line break character so the next line does not start with it.
                if (end == newline) {
                    end++;
                    break;
                }

                if (end >= length) {
                    break;
                }
            } while (true);

            v.addElement(substring);
            // The next line starts where this one stopped; leading spaces are removed by trim.
            start = end;

        } while (start < length);

        String[] res = new String[v.size()];
        v.copyInto(res);

        return res;
    }


    /**
     * Returns the index where the text may break after start: right after a CJK character at
     * start, before any later CJK character, else just past the next space or at the string end.
     */
    private static int nextBreak(String s, int start) {
        if (isCjk(s.charAt(start))) {
            return start + 1;
        }

        int r;

        while (true) {
            r = s.indexOf(' ', start);

            // indexOf returns 0 only when searching from 0 and the text starts with a space;
            // searching again from 1 skips that space.
            if (r == 0) {
                start++;
            } else {
                break;
            }
        }

        if (r == -1) {
            r = s.length();
        } else {
            // Breaking after the space keeps it on the current line, where trim removes it.
            r++;
        }

        // For example, "ab" followed by a CJK character, from 0, finds no space, so r is 3, and
        // the CJK character at 2 makes the break 2.
        for (int i = start + 1; i < r; i++) {
            if (isCjk(s.charAt(i))) {
                return i;
            }
        }

        return r;
    }

    /**
     * Characters in these three ranges count as their own break points in wrapText.
     */
    private static boolean isCjk(int ch) {
        return ch >= 0x2E80 && ch < 0xAC00 || ch >= 0xF900 && ch < 0xFB00 || ch >= 0xFF00 && ch < 0xFFE0;
    }
}
