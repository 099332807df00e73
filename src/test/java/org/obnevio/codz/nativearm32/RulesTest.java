/*
 * Unit tests for the rules below the screens: HubVault's sealed record files, the ArsenalData
 * decoders' rejection of bad input, ScreenLayout's sizing and the room-signing function. Each test
 * builds its input in memory or in the app's own folders and checks the result or exception
 * directly, with no activity started.
 */
package org.obnevio.codz.nativearm32;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules the screens rest on: sealed hub records, Arsenal's decoders and the screen sizing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Before public void prepare() {
        Host.prepare();
    }

    @Test public void hubRecordsAreSealedToTheirName() throws Exception {
        File directory = RuntimeEnvironment.getApplication().getNoBackupFilesDir();
        File record = new File(directory, "hub-player1.json");
        String key = "k".repeat(43);
        // The key must not appear as plain text in the stored bytes, yet opening the record gives
        // it back.
        HubVault.write(record, new JSONObject().put("origin", "https://hub.example").put("key", key));
        assertFalse(new String(Files.readAllBytes(record.toPath())).contains(key));
        assertEquals(key, HubVault.open(record).getString("key"));

        File renamed = new File(directory, "hub-player2.json");
        // After the rename, opening fails the authentication check, so the file name is bound into
        // the sealed data.
        assertTrue(record.renameTo(renamed));
        assertThrows(javax.crypto.AEADBadTagException.class, () -> HubVault.open(renamed));

        // A plain JSON file at the original name is refused with an IOException.
        Files.write(record.toPath(), new JSONObject().put("origin", "https://other.example").put("key", key).toString().getBytes());
        assertThrows(IOException.class, () -> HubVault.open(record));
    }

    /**
     * Writes big-endian 32-bit integers, the layout DataOutputStream uses, to build decoder input.
     */
    private static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int value : values) out.writeInt(value);
        return bytes.toByteArray();
    }

    @Test public void arsenalDecodersRefuseBadData() throws Exception {
        File directory = RuntimeEnvironment.getApplication().getCacheDir();
        File original = new File(directory, "original.bin"), output = new File(directory, "out.bin");
        try (FileOutputStream out = new FileOutputStream(original)) {
            out.write("0123456789".getBytes());
        }
        // Four bytes copied from offset 2, then one inline int's worth of bytes.
        ArsenalData.map(original, new ByteArrayInputStream(ints(0x435A5031, 8, 4, 2, -4, 0x41424344)), output);
        // From "0123456789", offset 2 copies "2345", and the inline int's four big-endian bytes
        // end the output as "ABCD".
        assertArrayEquals("2345ABCD".getBytes(), Files.readAllBytes(output.toPath()));

        // A different first int is refused as an invalid patch.
        IOException magic = assertThrows(IOException.class, () ->
                ArsenalData.map(original, new ByteArrayInputStream(ints(0x435A5032, 8, 4, 2)), output));
        assertEquals("Invalid map patch", magic.getMessage());
        // Only the second int changes, from 8 to 2, and the block is refused.
        IOException block = assertThrows(IOException.class, () ->
                ArsenalData.map(original, new ByteArrayInputStream(ints(0x435A5031, 2, 4, 2)), output));
        assertEquals("Invalid map block", block.getMessage());
        // An audio bank built from the same first int followed by 64 is refused.
        IOException bank = assertThrows(IOException.class, () ->
                ArsenalData.sound(new ByteArrayInputStream(ints(0x435A5031, 64)), output));
        assertEquals("Invalid audio bank", bank.getMessage());
    }

    @Test public void screenLayoutLetterboxesAndScales() {
        // With 80 as the fourth argument, the expected render size of 1920×864 is 80 percent of
        // 2400×1080, while the drawn width stays at the full 2400.
        ScreenLayout wide = new ScreenLayout(2400, 1080, 0, 80, false, false);
        assertEquals(711, wide.logicalWidth);
        assertEquals(2400, wide.width);
        assertEquals(1920, wide.renderWidth);
        assertEquals(864, wide.renderHeight);

        // A 1024×768 surface with 640 and 100 is expected to draw in a 1024×512 box rendered at
        // its full height.
        ScreenLayout boxed = new ScreenLayout(1024, 768, 640, 100, false, false);
        assertEquals(1024, boxed.width);
        assertEquals(512, boxed.height);
        assertEquals(512, boxed.renderHeight);

        // The capped layout keeps the 2400:1080 aspect at a height of 720, which gives 1600×720.
        ScreenLayout capped = new ScreenLayout(2400, 1080, 0, 0, true, false);
        assertEquals(1600, capped.renderWidth);
        assertEquals(720, capped.renderHeight);
        assertThrows(IllegalArgumentException.class, () -> new ScreenLayout(0, 1080, 0, 100, false, false));
    }

    @Test public void signRoomIsHmacSha256() {
        // RFC 4231, test case 2.
        byte[] signature = NativeGameActivity.signRoom("Jefe".getBytes(), "what do ya want for nothing?".getBytes());
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                String.format("%064x", new java.math.BigInteger(1, signature)));
    }
}
