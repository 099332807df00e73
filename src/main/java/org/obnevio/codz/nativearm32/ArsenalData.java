/*
 * Static helpers that produce and copy the Arsenal game data. map rebuilds a file from an original
 * file plus a block patch, sound expands a packed audio bank into interleaved 16-bit stereo
 * samples, migrate copies save files into a new directory once, and share copies the save set when
 * the source holds a newer save than the target. Both decoders check a leading magic int and a
 * declared output length, throw IOException on any block outside that length and reject trailing
 * input. Save copies go to a temporary file in the target's directory first and are then moved
 * onto the save name.
 */
package org.obnevio.codz.nativearm32;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

final class ArsenalData {
    /**
     * Save paths relative to a game directory, used by newest() and share(); migrate() builds the
     * same four names itself.
     */
    static final String[] SAVES = {
        "savedata1.i3d", "savedata2.i3d",
        "data-iphone/savedata1.i3d", "data-iphone/savedata2.i3d"
    };

    // Rebuilds a file from a patch: a positive block length copies that many
    // bytes from the original file at the given offset, a negative one carries
    // the bytes inline in the patch.
    static void map(File original, InputStream input, File output)
            throws IOException {
        try (RandomAccessFile source = new RandomAccessFile(original, "r");
             DataInputStream patch = new DataInputStream(
                     new BufferedInputStream(input, 65_536));
             OutputStream out = new BufferedOutputStream(
                     new FileOutputStream(output), 65_536)) {
            if (patch.readInt() != 0x435A5031) throw new IOException("Invalid map patch");
            // Declared output size in bytes, capped at 24 << 20, which is 25,165,824.
            int remaining = patch.readInt();
            if (remaining < 1 || remaining > 24 << 20) {
                throw new IOException("Invalid map length");
            }
            byte[] buffer = new byte[65_536];
            while (remaining > 0) {
                // For example 4096 copies 4096 bytes from the original at the offset that follows,
                // and -100 means 100 bytes follow inline; Math.abs(Integer.MIN_VALUE) stays
                // negative, so the count <= 0 test rejects it along with zero.
                int signed = patch.readInt();
                int count = Math.abs(signed);
                // A block may not run past the declared size, so the output ends up exactly that
                // long.
                if (count <= 0 || count > remaining) {
                    throw new IOException("Invalid map block");
                }
                if (signed > 0) source.seek(patch.readInt());
                remaining -= count;
                while (count > 0) {
                    // Large blocks are moved in pieces of at most 64 KiB through the one buffer.
                    int part = Math.min(count, buffer.length);
                    if (signed > 0) source.readFully(buffer, 0, part);
                    else patch.readFully(buffer, 0, part);
                    out.write(buffer, 0, part);
                    count -= part;
                }
            }
            if (patch.read() != -1) throw new IOException("Trailing patch bytes");
        }
    }

    static void sound(InputStream input, File output) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(input, 131_072));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(output), 131_072)) {
            if (in.readInt() != 0x435A4131) throw new IOException("Invalid audio bank");
            // Counts stereo frames rather than bytes, at most 32,000,000; each loop pass consumes
            // 64 frames.
            int remaining = in.readInt();
            if (remaining < 1 || remaining > 32_000_000) {
                throw new IOException("Invalid audio length");
            }
            byte[] indices = new byte[144];
            byte[] output16 = new byte[128 * 2];
            while (remaining > 0) {
                // Low 15 bits are the block amplitude and the top bit selects two tables instead
                // of one; 0x83E8 gives amplitude 1000 with two tables.
                int word = in.readUnsignedShort();
                int amplitude = word & 0x7fff;
                int tableCount = (word >>> 15) + 1;
                // A zero-amplitude block carries no table bytes and yields 64 silent frames.
                if (amplitude == 0) {
                    Arrays.fill(output16, (byte) 0);
                } else {
                    // Each table is 72 bytes, eight groups of nine for 64 samples, so two tables
                    // fill all 144 bytes.
                    in.readFully(indices, 0, tableCount * 72);
                    for (int table = 0; table < tableCount; table++) {
                        // Each group of nine bytes: a byte of sign bits, then
                        // eight magnitudes.
                        for (int bit = 0; bit < 64; bit++) {
                            // Sample 10 of table 1 uses the group at 72 + 9 = 81, its magnitude at
                            // 81 + 1 + 2 = 84 and bit 2 of byte 81 as its sign.
                            int row = table * 72 + (bit / 8 * 9);
                            int destination = bit * 4 + table * 2;
                            // Scales a magnitude of 0 to 255 onto 0 to amplitude with rounding:
                            // magnitude 128 at amplitude 1000 gives 128127 / 255 = 502.
                            int result = ((indices[row + 1 + (bit & 7)] & 0xff) * amplitude + 127) / 255;
                            if ((indices[row] & (1 << (bit & 7))) != 0) result = -result;
                            // Each sample is written low byte first; table 0 fills the first
                            // channel and table 1 the second of every 4-byte frame.
                            output16[destination] = (byte) result;
                            output16[destination + 1] = (byte) (result >> 8);
                            // A single table is copied into the second channel as well.
                            if (tableCount == 1) {
                                output16[destination + 2] = output16[destination];
                                output16[destination + 3] = output16[destination + 1];
                            }
                        }
                    }
                }
                // The final block may be partial: with 10 frames left only 40 bytes are written
                // and remaining goes negative, ending the loop.
                int samples = Math.min(64, remaining);
                out.write(output16, 0, samples * 4);
                remaining -= 64;
            }
            if (in.read() != -1) throw new IOException("Trailing audio bytes");
        }
    }

    /**
     * The marker makes this a one-time step; it is only created after every copy succeeds, so an
     * exception leaves it absent and the next call tries again.
     */
    static void migrate(File source, File target) throws IOException {
        File marker = new File(target, "profile-imported.v1");
        if (marker.isFile()) return;
        for (String directory : new String[]{"", "data-iphone/"}) {
            for (int number = 1; number <= 2; number++) {
                String name = directory + "savedata" + number + ".i3d";
                File sourceFile = new File(source, name);
                File targetFile = new File(target, name);
                // Missing source saves are skipped and existing target saves are never
                // overwritten.
                if (!sourceFile.isFile() || targetFile.exists()) continue;
                Files.createDirectories(targetFile.getParentFile().toPath());
                File temporary = File.createTempFile("profile-", ".tmp", targetFile.getParentFile());
                try {
                    Files.copy(sourceFile.toPath(), temporary.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    // Moved without REPLACE_EXISTING, relying on the existence check above.
                    Files.move(temporary.toPath(), targetFile.toPath());
                } finally {
                    // After a successful move there is nothing left to delete; after a failure
                    // this removes the partial copy.
                    temporary.delete();
                }
            }
        }
        marker.createNewFile();
    }

    /**
     * Returns 0 when none of the save files exist.
     */
    static long newest(File directory) {
        long seen = 0;
        for (String name : SAVES) {
            File file = new File(directory, name);
            if (file.isFile()) seen = Math.max(seen, file.lastModified());
        }
        return seen;
    }

    static void share(File source, File target) throws IOException {
        long sourceTime = newest(source);
        // Source newest 2000 and target newest 1500 copies; equal times or no source saves copy
        // nothing.
        if (sourceTime == 0 || sourceTime <= newest(target)) return;
        for (String name : SAVES) {
            File sourceFile = new File(source, name);
            File targetFile = new File(target, name);
            if (!sourceFile.isFile()) continue;
            Files.createDirectories(targetFile.getParentFile().toPath());
            File temporary = File.createTempFile("profile-", ".tmp", targetFile.getParentFile());
            try {
                // COPY_ATTRIBUTES asks for the source's modification time to be kept, so when it
                // is, a later call sees equal times and returns early.
                Files.copy(sourceFile.toPath(), temporary.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                Files.move(temporary.toPath(), targetFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } finally {
                temporary.delete();
            }
        }
    }
}
