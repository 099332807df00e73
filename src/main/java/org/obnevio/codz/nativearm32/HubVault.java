/*
 * Stores small JSON records encrypted with AES-256-GCM under an Android Keystore key, writing them
 * atomically in a {"v":2,"iv","sealed"} container. Each file's name is bound in as associated
 * data, so a sealed record decrypts only under that same file name. open also accepts older
 * plaintext records that carry a valid origin and key, and re-encrypts them in place on first
 * read; upgrade calls open on every matching file in a directory to do this ahead of time. Key and
 * file access are serialized by synchronizing on the class.
 */
package org.obnevio.codz.nativearm32;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class HubVault {
    private static final String ALIAS = "codz.hub.v2";

    /**
     * Creates the key only when create is set and the alias is absent; with create off and no key,
     * it throws KeyStoreException. Because randomized encryption is required, the keystore chooses
     * each IV, and write reads it back through getIV.
     */
    private static synchronized Key key(boolean create) throws Exception {
        KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
        keystore.load(null);
        if (!keystore.containsAlias(ALIAS) && create) {
            KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
            generator.generateKey();
        }
        Key created = keystore.getKey(ALIAS, null);
        if (created == null) throw new KeyStoreException("Hub key unavailable");
        return created;
    }

    static void prepare() throws Exception {
        key(true);
    }

    /**
     * Only the file name is bound, not its directory, so a renamed file fails authentication while
     * a moved one still opens.
     */
    private static void bind(Cipher cipher, File file) {
        cipher.updateAAD(("codz.hub.v2/" + file.getName())
            .getBytes(StandardCharsets.UTF_8));
    }

    static synchronized void write(File file, JSONObject record) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        bind(cipher, file);
        byte[] plain = record.toString().getBytes(StandardCharsets.UTF_8);
        byte[] sealed;
        try {
            sealed = cipher.doFinal(plain);
        } finally {
            // The plaintext bytes are zeroed even if encryption fails.
            Arrays.fill(plain, (byte)0);
        }
        JSONObject container = new JSONObject()
            .put("v", 2)
            .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .put("sealed", Base64.encodeToString(sealed, Base64.NO_WRAP));
        // AtomicFile writes to a separate file and swaps it in on finishWrite, so an interrupted
        // write keeps the old content; failWrite discards the partial file.
        AtomicFile transaction = new AtomicFile(file);
        FileOutputStream output = transaction.startWrite();
        try {
            output.write(container.toString().getBytes(StandardCharsets.UTF_8));
            transaction.finishWrite(output);
        } catch (IOException failure) {
            transaction.failWrite(output);
            throw failure;
        }
    }

    static synchronized JSONObject open(File file) throws Exception {
        byte[] content;
        try (FileInputStream input = new AtomicFile(file).openRead()) {
            // Files larger than 4096 bytes are rejected before any content is read.
            if (input.getChannel().size() > 4096L) throw new IOException("Invalid Hub file");
            content = new byte[(int)input.getChannel().size()];
            new DataInputStream(input).readFully(content);
        }
        try {
            JSONObject container = new JSONObject(new String(content, StandardCharsets.UTF_8));
            // A legacy plaintext record is validated, re-encrypted over itself, and returned
            // unchanged.
            if (!container.has("v")) {
                if (!"https://hub.example".equals(container.getString("origin"))
                    || !container.getString("key").matches("[A-Za-z0-9_-]{43}")) {
                    throw new IOException();
                }
                write(file, container);
                return container;
            }
            if (container.getInt("v") != 2) throw new IOException("Unsupported Hub file");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Reading never creates a key; a 128-bit tag is expected.
            cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128,
                Base64.decode(container.getString("iv"), Base64.NO_WRAP)));
            bind(cipher, file);
            byte[] plain = cipher.doFinal(Base64.decode(
                container.getString("sealed"), Base64.NO_WRAP));
            try {
                return new JSONObject(new String(plain, StandardCharsets.UTF_8));
            } finally {
                Arrays.fill(plain, (byte)0);
            }
        } finally {
            Arrays.fill(content, (byte)0);
        }
    }

    /**
     * Errors are swallowed file by file, so one unreadable file does not stop the others from
     * being upgraded.
     */
    static void upgrade(File root) {
        File[] files = root.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            if (!name.equals("community.json")
                && !name.matches("hub-[A-Za-z0-9_-]{2,30}\\.json")) continue;
            try {
                open(file);
            } catch (Exception ignored) {
                // Unreadable files are skipped.
            }
        }
    }
}
