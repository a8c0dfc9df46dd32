/*
 * Checks ShareUtils.sendFile against the app's FileProvider: a file in the files folder goes out
 * as ACTION_SEND with the provider's content URI, the given type and read and write grants; a null
 * or empty type still yields image/png for a .png file; and a file outside the provider's paths
 * gives false and starts nothing.
 */
package com.talnotix.magicsdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest
{
    private Activity main;

    private File file(File dir, String name) throws Exception
    {
        File file = new File(dir, name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("88.5 MHz\n");
        }
        return file;
    }

    private Intent shared()
    {
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * One test: FileProvider keeps the paths it first read for the rest of the process, and the
     * host gives each test a files folder of its own.
     */
    @Test
    public void sendFileSharesTheProvidersUriOfFilesInItsPaths() throws Exception
    {
        main = Host.launchApp();
        String log = file(main.getFilesDir(), "scan.txt").getPath();

        assertTrue(ShareUtils.sendFile(main, log, "Scan", "text/csv", 0));
        Intent intent = shared();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // The URI is the provider authority, then a files segment, then the file name, so
        // getFilesDir()/scan.txt ends in /files/scan.txt.
        assertEquals(Uri.parse("content://com.talnotix.magicsdr.fileprovider/files/scan.txt"),
                intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("text/csv", intent.getType());
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Masked so other flags on the intent don't matter; both grants must be present.
        assertEquals(grants, intent.getFlags() & grants);

        String png = file(main.getFilesDir(), "station.png").getPath();
        assertTrue(ShareUtils.sendFile(main, png, "Station", null, 0));
        assertEquals("image/png", shared().getType());
        assertTrue(ShareUtils.sendFile(main, png, "Station", "", 0));
        assertEquals("image/png", shared().getType());

        String outside = file(main.getCacheDir(), "scan.txt").getPath();
        // The cache folder lies outside the provider's paths, so the share is refused and no
        // activity starts.
        assertFalse(ShareUtils.sendFile(main, outside, "Scan", "text/plain", 0));
        assertNull(shared());
    }
}
