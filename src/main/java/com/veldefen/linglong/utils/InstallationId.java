/*
 * Gives each installation a lasting random id. On first use a random UUID string is written to the
 * file INSTALLATION in the app's private files directory, and later calls read that file back.
 * getInstallationId is synchronized and caches the text in a static field, so concurrent first
 * calls cannot both create the file. After the first successful read the file is not read again in
 * the process.
 */
package com.veldefen.linglong.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
    private static String cachedId = null;
    private static final String INSTALLATION = "INSTALLATION";

    public synchronized static String getInstallationId(Context context) {
        if (cachedId == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists())
                    writeNewId(installation);
                cachedId = readFileText(installation);
            } catch (Exception e) {
                // Any I/O failure becomes an unchecked RuntimeException; cachedId stays null, so
                // the next call tries again.
                throw new RuntimeException(e);
            }
        }
        return cachedId;
    }

    private static String readFileText(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeNewId(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        boolean written = false;
        try {
            // getBytes uses the platform default charset, the same one readFileText's new
            // String(bytes) decodes with.
            out.write(UUID.randomUUID().toString().getBytes());
            written = true;
        } finally {
            try {
                out.close();
            } finally {
                // A file left by a failed write is deleted, so the next call writes a fresh id
                // instead of reading a partial one.
                if (!written)
                    installation.delete();
            }
        }
    }
}
