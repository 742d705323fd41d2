/*
 * Checks the pack reader against the raw bytes of the pack, read in both orders. It also checks a
 * pack built by the test, with an entry far past the reader's buffer, and the placeholder for a
 * text index past the end.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /** The pack's bytes, read apart from the game's reader. */
    private static byte[] packBytes(String pack) throws Exception {
        InputStream in = ResourcesTest.class.getResourceAsStream(pack);
        // The whole pack is read in one go, on the assumption that available() reports the full
        // length of the resource stream.
        byte[] all = new byte[in.available()];
        new DataInputStream(in).readFully(all);
        return all;
    }

    @Test
    public void packEntriesReadBackExactlyInAnyOrder() throws Exception {
        byte[] pack = packBytes("/resource1.pak");
        ResourceMidlet.loadIndex("/resource1.pak");
        int n = ResourceMidlet.names.length;
        // Each entry is a PNG, so bytes 1 to 3 of its data spell PNG, after the signature's first
        // byte.
        assertTrue(n > 50);
        // forward through the pack, then backward, which reopens the stream
        for (int pass = 0; pass < 2; pass++) {
            for (int k = 0; k < n; k++) {
                // The first pass reads entries in index order, and the second reads them from last
                // to first.
                int i = pass == 0 ? k : n - 1 - k;
                int offset = ResourceMidlet.offsets[i];
                byte[] expected = Arrays.copyOfRange(pack, offset, offset + ResourceMidlet.sizes[i]);
                assertEquals("PNG", new String(expected, 1, 3));
                assertArrayEquals(ResourceMidlet.names[i], expected, ResourceMidlet.readResource(ResourceMidlet.names[i]));
            }
        }
        // A name that is not in the index gives null.
        assertNull(ResourceMidlet.readResource("no such.png"));
        ResourceMidlet.closeStream();
    }

    @Test
    public void anEntryPastTheStreamsEightKilobyteBufferReadsFromItsOwnOffset() throws Exception {
        // Each index entry is a 24-byte zero-padded name followed by an int offset and an int
        // size. Two entries of 32 bytes after the 8-byte header end at 72, which is where NEAR
        // goes.
        ByteBuffer pack = ByteBuffer.allocate(9000);
        pack.putInt(0).putInt(64);
        pack.put(Arrays.copyOf("near".getBytes(), 24)).putInt(72).putInt(4);
        pack.put(Arrays.copyOf("far".getBytes(), 24)).putInt(8996).putInt(4);
        pack.put("NEAR".getBytes());
        // 8996 is past the first 8192 bytes, so the reader has to reach that offset beyond its
        // buffer. FAR! fills the last four bytes of the 9000.
        pack.position(8996);
        pack.put("FAR!".getBytes());
        // The file is written to the root of the test classpath, so
        // getResourceAsStream("/big.pak") finds it.
        Files.write(Paths.get(ResourcesTest.class.getResource("/").toURI()).resolve("big.pak"), pack.array());
        ResourceMidlet.loadIndex("/big.pak");
        assertEquals("NEAR", new String(ResourceMidlet.readResource("near")));
        assertEquals("FAR!", new String(ResourceMidlet.readResource("far")));
        ResourceMidlet.closeStream();
    }

    @Test
    public void textsPastTheLastGiveThePlaceholder() {
        assertEquals(TextResources.texts[59], TextResources.getText(59));
        // 59 is the last of the 60 texts, so 60 gives the placeholder with its index.
        assertEquals("No text: 60", TextResources.getText(60));
    }
}
