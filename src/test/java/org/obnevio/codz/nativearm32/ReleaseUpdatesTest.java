/*
 * Checks the in-app update flow against releases that Host.release writes into the folder named by
 * the releases system property. checkNow opens the Updates dialog and presses Check Now.
 * packages() sets the signatures and archive info that the package manager reports, so a
 * downloaded APK can be made to pass or fail verification. The version parser and validate are
 * also tested directly.
 */
package org.obnevio.codz.nativearm32;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class ReleaseUpdatesTest {
    @Before public void prepare() {
        Host.prepare();
    }

    @After public void withdraw() {
        Host.withdrawReleases();
    }

    /**
     * The first drain finishes any check queued when the launcher started. The second waits for
     * the Check Now work, so the returned dialog already shows its final text.
     */
    private static View checkNow(SetupActivity launcher) throws Exception {
        Host.drainUpdates();
        Host.click(launcher, "Updates");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Host.click(dialog, "Check Now");
        Host.drainUpdates();
        return dialog;
    }

    @Test public void installedReleaseIsUpToDate() throws Exception {
        Host.release("v1.0.0", new byte[]{1, 2, 3});
        SetupActivity launcher = Host.launcher();
        // A release tagged v1.0.0 is reported as up to date.
        assertNotNull(Host.text(checkNow(launcher), "Up to date"));
    }

    /** The host's part: the installed app's signature and what the package parser reads from the APK. */
    private static void packages(String apkSignature) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager manager = shadowOf(app.getPackageManager());
        // The installed app's signature, which a downloaded APK must match.
        manager.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0102")};
        PackageInfo apk = new PackageInfo();
        apk.packageName = app.getPackageName();
        apk.versionName = "1.0.1";
        apk.versionCode = 2;
        apk.signatures = new Signature[]{new Signature(apkSignature)};
        // Both the temporary and the final download paths report the same archive info: version
        // 1.0.1, code 2.
        manager.setPackageArchiveInfo(new File(app.getCacheDir(), "update.tmp.apk").getPath(), apk);
        manager.setPackageArchiveInfo(new File(app.getCacheDir(), "update.apk").getPath(), apk);
    }

    @Test public void newerReleaseIsDownloadedAndVerified() throws Exception {
        Host.release("v1.0.1", "apk bytes".getBytes());
        // A signature other than the installed one makes the downloaded package fail verification.
        packages("0a0b");
        SetupActivity launcher = Host.launcher();
        assertNotNull(Host.text(checkNow(launcher), "Update rejected. The package could not be verified."));

        packages("0102");
        // With matching signatures, the APK is kept as update.apk holding exactly the bytes the
        // release served.
        assertNotNull(Host.text(checkNow(launcher), "Ready to install v1.0.1"));
        assertEquals("apk bytes", new String(java.nio.file.Files.readAllBytes(new File(launcher.getCacheDir(), "update.apk").toPath())));
    }

    @Test public void versionsAndDigests() throws Exception {
        // Each part takes three decimal digits: 1.2.3 gives 1×1000000 + 2×1000 + 3 = 1002003. So
        // 1.10.0 (1010000) sorts above 1.9.999 (1009999).
        assertEquals(1002003, ReleaseUpdates.version("1.2.3"));
        assertEquals(true, ReleaseUpdates.version("1.10.0") > ReleaseUpdates.version("1.9.999"));
        // A leading zero or a missing part is rejected.
        assertThrows(IllegalArgumentException.class, () -> ReleaseUpdates.version("01.2.3"));
        assertThrows(IllegalArgumentException.class, () -> ReleaseUpdates.version("1.2"));

        packages("0102");
        android.app.Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "update.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[]{1, 2, 3});
        }
        String digest = String.format("sha256:%064x", new java.math.BigInteger(1,
                java.security.MessageDigest.getInstance("SHA-256").digest(new byte[]{1, 2, 3})));
        // Both the sha256 digest and the byte length must match: length 3 passes, while a
        // different digest or length 4 fails.
        assertTrue(ReleaseUpdates.validate(app, apk, "1.0.1", digest, 3));
        assertFalse(ReleaseUpdates.validate(app, apk, "1.0.1", "sha256:" + "0".repeat(64), 3));
        assertFalse(ReleaseUpdates.validate(app, apk, "1.0.1", digest, 4));
    }
}
