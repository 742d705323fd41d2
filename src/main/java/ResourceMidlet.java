/*
 * Entry point that loads the text table and then builds MainCanvas, and also reads named entries
 * from a pack resource. startApp must load texts first, because MainCanvas's static commands and
 * menu items call TextResources.getText while the class initializes. loadIndex reads the pack's
 * index into three parallel arrays, and readResource then serves entries through one shared stream
 * that only moves forward and is reopened when an earlier offset is wanted.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ResourceMidlet extends MIDlet {
    public static ResourceMidlet instance = null;
    public static DataInputStream stream = null;
    public static String resourcePath = "/resource1.pak";

    public static String[] names;
    public static int[] offsets;
    public static int[] sizes;
    
    public static int position = 0;

    public ResourceMidlet() {
        instance = this;
    }

    public void startApp() {
        try {
            TextResources.loadTexts("/lang.dat");

            MainCanvas mc = new MainCanvas(this);
            Display.getDisplay(this).setCurrent(mc);

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while starting, including a bad text table or a failing canvas
            // constructor, ends the MIDlet.
            exit();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Destroys the MIDlet and tells the platform it is finished.
     */
    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    
    /**
     * After one skipped int, reads the index size in bytes, then 32-byte entries until that size
     * is used: a 24-byte name padded and trimmed, an int offset and an int size; any failure
     * becomes one generic exception.
     */
    public static void loadIndex(String resource) throws Exception {
        resourcePath = resource;
        
        try {
            DataInputStream indexStream = new DataInputStream(instance.getClass().getResourceAsStream(resourcePath));
            indexStream.readInt();

            // each index entry is 32 bytes: a 24-byte name, the offset and the size
            int size = indexStream.readInt();
            names = new String[size / 32];
            offsets = new int[size / 32];
            sizes = new int[size / 32];
            int index = 0;

            int counter = 0;
            byte[] buffer = new byte[24];
            
            while (counter < size) {
                counter += 32;

                indexStream.readFully(buffer);
                names[index] = new String(buffer).trim();
                
                offsets[index] = indexStream.readInt();
                sizes[index] = indexStream.readInt();
                
                index++;
            }
            
            indexStream.close();
        } catch (Exception ex) {
            throw new Exception("failed to initialise resource handler");
        }
    }

    /**
     * Returns null if no entry has this name; otherwise reads the bytes from the shared stream and
     * leaves position at the entry's end.
     */
    public static byte[] readResource(String resource) throws Exception {
        for (int i = 0; i < names.length; i++) {
            if (resource.equals(names[i])) {
                // The stream cannot go back, so an offset behind the current position reopens the
                // pack from the start; for example, after reading offset 100 size 20, position is
                // 120 and offset 50 forces a reopen.
                if (offsets[i] < position || stream == null) {
                    System.out.println("getting new stream");
                    
                    if (stream != null) stream.close(); 
                    stream = new DataInputStream(instance.getClass().getResourceAsStream(resourcePath));
                    position = 0;
                }
                
                // Skips forward from the current position to the entry's offset, so entries read
                // in offset order share one open stream. skipBytes repeats skip, which may skip less.
                stream.skipBytes(offsets[i] - position);
                byte[] data = new byte[sizes[i]];
                position = offsets[i] + sizes[i];
                stream.readFully(data);
                
                return data;
            }
        }

        return null;
    }

    /**
     * After closing, the next readResource opens a new stream, because stream is null.
     */
    public static void closeStream() {
        if (stream == null) return;

        try {
            stream.close();
            stream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }    
    }
}
