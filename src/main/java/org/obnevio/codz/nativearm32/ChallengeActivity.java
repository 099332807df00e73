/*
 * Prepares the Arsenal game directory and hands it to the game as its runtime directory. Every
 * imported original file except five maps is hard-linked, or copied when linking fails, into an
 * arsenal folder under the app's files. The five maps and an audio bank are then rebuilt from
 * patches in the assets and checked against fixed SHA-256 digests before taking their final names,
 * after which saves are migrated and a completion marker is written. On later launches, files
 * whose size or digest already matches are left alone.
 */
package org.obnevio.codz.nativearm32;

import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

// Game activity that runs from the Arsenal directory, built from the original
// files plus the bundled patches.
public final class ChallengeActivity extends NativeGameActivity {
    /**
     * The parent's directory holds the imported originals, and GameImport.ready must confirm them
     * before anything is built.
     */
    @Override File runtimeDirectory() throws IOException {
        File root = super.runtimeDirectory();
        File arsenal = new File(getFilesDir(), "arsenal");
        if (!arsenal.isDirectory() && !arsenal.mkdir()) {
            throw new IOException("Could not prepare Arsenal.");
        }
        if (!GameImport.ready(root)) {
            throw new IOException("Original files missing.");
        }
        for (int index = 0; index < GameImport.FILE_COUNT; index++) {
            String name = GameImport.output(index);
            // The patched maps are rebuilt below instead of being linked.
            if (name.equals("_main.dz") || name.equals("_derriese.dz")
                    || name.equals("_nacht.dz") || name.equals("_verruckt.dz")
                    || name.equals("_shinonuma.dz")) continue;
            File source = new File(root, name);
            File destination = new File(arsenal, name);
            // A destination of the same length is taken as already prepared and skipped.
            if (destination.isFile() && destination.length() == source.length()) continue;
            try {
                // A hard link avoids storing the data twice; if it fails, for example because an
                // older destination of a different length is in the way, the copy replaces it.
                Os.link(source.getPath(), destination.getPath());
            } catch (ErrnoException unavailable) {
                Files.copy(source.toPath(), destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // output and hash are parallel arrays: entry i of hash is the expected lowercase hex
        // digest of entry i of output.
        String[] output = {
            "_main.dz", "_derriese.dz", "_nacht.dz", "_verruckt.dz",
            "_shinonuma.dz", "arsenal.pcm"
        };
        String[] hash = {
            "0c7f5201bf4258445f7d6de8e81a3fa4b79401d9f10526ed13d43b952f01fb9e",
            "0ddf1ef3fe2e050fff393bc6cacdb10e67708203a7122fcd891197b8cf39e3b5",
            "c74e3ea208fc376c9dfdbb7c519202d4fbe633c758b579f10e3276f1d5003368",
            "e6020b80ee72087be18e6cb50b7dd0e4637ae5f325a966d0b82f7a41d5790936",
            "d4d595afe10980045c387ed2db622a3719a8946f11ba3f09cfb9bf070ee40b0c",
            "843045fe7ec41d73fa927a8705980cc2b74bfdd6370ec4f0ff90829c09b339b1"
        };
        for (int index = 0; index < output.length; index++) {
            File ready = new File(arsenal, output[index]);
            if (ready.isFile() && digest(ready).equals(hash[index])) continue;
            // Each file is built under a .new name and only takes its real name after its digest
            // matches.
            File temporary = new File(arsenal, output[index] + ".new");
            boolean audio = output[index].endsWith(".pcm");
            // The audio bank comes from the single bank.cza asset; each map comes from its own
            // .czp patch applied to the original file of the same name.
            String delta = "arsenal/" + (audio ? "bank.cza" : output[index] + ".czp");
            try (InputStream patch = getAssets().open(delta)) {
                if (audio) {
                    ArsenalData.sound(patch, temporary);
                } else {
                    ArsenalData.map(new File(root, output[index]), patch, temporary);
                }
            }
            // A digest mismatch or failed rename aborts the whole setup with an IOException.
            if (!digest(temporary).equals(hash[index]) || !temporary.renameTo(ready)) {
                throw new IOException("Arsenal installation failed.");
            }
        }
        ArsenalData.migrate(root, arsenal);
        new File(arsenal, "complete.v1").createNewFile();
        return arsenal;
    }

    /**
     * Reads the file in 128 KiB blocks; BigInteger(1, ...) treats the digest as positive and %064x
     * pads it to 64 hex digits, so leading zero bytes still appear as 00.
     */
    private String digest(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] block = new byte[131_072];
            int count;
            while ((count = input.read(block)) > 0) digest.update(block, 0, count);
            return String.format(Locale.ROOT, "%064x", new BigInteger(1, digest.digest()));
        } catch (NoSuchAlgorithmException missing) {
            throw new IOException(missing);
        }
    }
}
