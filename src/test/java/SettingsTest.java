/*
 * Switches music and then effects off through the settings menu, and checks both the flags and the
 * settings byte in the record store. A new MainCanvas then shows that the byte is read back.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {

    static int storedSettings() throws Exception {
        RecordStore store = RecordStore.openRecordStore(MainCanvas.settingsStoreName, false);
        // The settings are the first byte of record 1.
        int settings = store.getRecord(1)[0];
        store.closeRecordStore();
        return settings;
    }

    static void switchOff(int setting) throws Exception {
        Phone.waitForScreen("the settings", MainCanvas.settingsMenu);
        Phone.choose(MainCanvas.settingsMenu, TextResources.getText(setting));
        Phone.waitFor("the on/off list", () -> Phone.current() == MainCanvas.toggleMenu, 5000);
        assertEquals(TextResources.getText(setting), MainCanvas.toggleMenu.getTitle());
        Phone.choose(MainCanvas.toggleMenu, TextResources.getText(10));
    }

    @Test
    public void musicAndEffectsSwitchOffAndStaySwitchedAfterARestart() throws Exception {
        Phone.toMainMenu();
        // All four low bits are set at the start.
        assertEquals(0x0f, storedSettings());
        Phone.choose(MainCanvas.mainMenu, TextResources.getText(5));

        switchOff(6);
        assertFalse(SoundPlayer.musicEnabled);
        assertTrue(SoundPlayer.sfxEnabled);
        // Turning music off clears bit 0, so 0x0f becomes 0x0e.
        assertEquals(0x0e, storedSettings());

        switchOff(7);
        assertFalse(SoundPlayer.sfxEnabled);
        // Turning effects off clears bit 1 as well, which gives 0x0c.
        assertEquals(0x0c, storedSettings());

        // a restart: a new canvas reads the stored byte back
        SoundPlayer.musicEnabled = true;
        SoundPlayer.sfxEnabled = true;
        new MainCanvas(ResourceMidlet.instance);
        assertFalse(SoundPlayer.musicEnabled);
        assertFalse(SoundPlayer.sfxEnabled);
    }
}
