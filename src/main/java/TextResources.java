/*
 * Holds the localized string table, read from a resource as an int count followed by that many UTF
 * strings, with lookup by index and a single placeholder replace.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class TextResources {
    public static TextResources instance = null;
    public static String[] texts;

    public TextResources() {
        instance = this;
    }

    /**
     * Replaces the whole table on each call and returns the number of strings read.
     */
    public static int loadTexts(String resourcePath) throws Exception {
        new TextResources();

        texts = null;

        InputStream resStream = instance.getClass().getResourceAsStream(resourcePath);
        DataInputStream stream = new DataInputStream(resStream);

        try {
            texts = new String[  stream.readInt()  ];

            for (int i = 0; i < texts.length; i++) {
                texts[i] = stream.readUTF();
            }
        } finally {
            stream.close();
        }

        return texts.length;
    }

    /**
     * An index past the end yields a "No text:" string with the index instead of throwing.
     */
    public static String getText(int index) {
        if (index < texts.length) {
            return texts[index];
        }

        return "No text: " + index;
    }

    /**
     * Replaces only the first match; for example, "Rank %U" with "%U" to "3" gives "Rank 3".
     */
    public static String replace(String input, String find, String replace) {
        int position = input.indexOf(find);

        if (position != -1) {
            input = input.substring(0, position) + replace + input.substring(position + find.length());
        }

        return input;
    }
}
