/*
 * Imports the original game from its .ipa, a zip whose game files sit in Payload/<name>.app/. The
 * listed files are read from the stream into .part files beside their final names and take those
 * names only once every listed file has arrived, so an interrupted or refused import never counts
 * as ready.
 */
package org.obnevio.codz.nativearm32;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.IntConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class GameImport {
    // The game files the engine and ChallengeActivity read from the import.
    private static final String[] FILES = {
        "_main.dz", "_derriese.dz", "_nacht.dz", "_verruckt.dz", "_shinonuma.dz"
    };
    static final int FILE_COUNT = FILES.length;

    private GameImport() {}

    static String output(int index) {
        return FILES[index];
    }

    // True when every listed file has been imported under its final name.
    static boolean ready(File root) {
        for (String name : FILES) if (!new File(root, name).isFile()) return false;
        return true;
    }

    /**
     * Reads the .ipa stream into root, reporting how many listed files have arrived. A stream that
     * is not a zip with Payload/<name>.app/, or that lacks a listed file, ends in an IOException
     * with the message to show, and its partial files are removed.
     */
    static void install(InputStream ipa, File root, IntConsumer progress) throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Could not prepare game storage.");
        boolean[] found = new boolean[FILE_COUNT];
        int count = 0;
        boolean payload = false;
        try (ZipInputStream zip = new ZipInputStream(ipa)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String path = entry.getName();
                // Only files directly inside the app bundle count: Payload/<name>.app/<file>.
                if (!path.startsWith("Payload/") || entry.isDirectory()) continue;
                int bundle = path.indexOf(".app/");
                if (bundle < 0 || path.indexOf('/', 8) != bundle + 4) continue;
                payload = true;
                String name = path.substring(bundle + 5);
                for (int index = 0; index < FILE_COUNT; index++) {
                    if (found[index] || !FILES[index].equals(name)) continue;
                    try (OutputStream out = new FileOutputStream(new File(root, name + ".part"))) {
                        zip.transferTo(out);
                    }
                    found[index] = true;
                    progress.accept(++count);
                }
            }
            if (!payload) throw new IOException("This file is not an IPA of the game.");
            for (int index = 0; index < FILE_COUNT; index++) {
                if (!found[index]) throw new IOException("The IPA lacks " + FILES[index] + ". Pick the original game.");
            }
            for (String name : FILES) {
                if (!new File(root, name + ".part").renameTo(new File(root, name))) {
                    throw new IOException("Could not save " + name + ".");
                }
            }
        } catch (IOException failure) {
            for (String name : FILES) new File(root, name + ".part").delete();
            throw failure;
        }
    }
}
