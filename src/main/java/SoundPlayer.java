import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and sound effects through MMAPI. Each title's tune is /music<index>.mid, looped; the
 * effects are tones. A failure to play is printed and the game goes on.
 */
public class SoundPlayer {
    public static boolean musicEnabled = true;
    public static boolean sfxEnabled = true;
    public static String[] titles = {"Morning Chorus", "Treetop Waltz", "Rain Dance", "Night Flight"};
    // seeds of each song's note sequence in GameScreen
    public static int[] soundIds = {1201, 2302, 3403, 4504};
    public static Player music;

    public static void playMusic(int index) {
        // Stopping first means a new call, or one with music off, never leaves the old tune
        // playing.
        stopMusic();
        if (!musicEnabled) {
            return;
        }
        try {
            music = Manager.createPlayer(SoundPlayer.class.getResourceAsStream("/music" + index + ".mid"), "audio/midi");
            // A loop count of -1 repeats without end.
            music.setLoopCount(-1);
            music.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopMusic() {
        if (music != null) {
            music.close();
            music = null;
        }
    }

    /**
     * 0 is the move sound, 1 the select sound.
     */
    public static void playEffect(int index) {
        if (!sfxEnabled) {
            return;
        }
        try {
            // MIDI notes 72 and 84, an octave apart, each for 80 ms at volume 80 of 100.
            Manager.playTone(index == 0 ? 72 : 84, 80, 80);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
