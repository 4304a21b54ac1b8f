/*
 * Packs a single file into a zip, and extracts a whole zip into a directory. zip writes one entry
 * named after the source file and leaves AppUtils.copy to stream the bytes and close both streams.
 * unzip walks the entries in order, checks each resolved path against the target directory,
 * creates folders as needed and streams each file out through one shared buffer.
 */
package com.veldefen.linglong.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Packs one file into a new zip at zipPath (its directory is made when missing).
     */
    public static void zip(String srcPath, String zipPath) throws Exception {
        File src = new File(srcPath);
        new File(zipPath).getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
        FileInputStream in;
        try {
            out.putNextEntry(new ZipEntry(src.getName()));
            in = new FileInputStream(src);
        } catch (IOException e) {
            // If the entry or the source cannot be opened, the zip stream is closed here, because
            // copy has not taken it over yet, and the error is passed on.
            out.close();
            throw e;
        }
        // Closes both streams; closing the zip ends its entry.
        AppUtils.copy(in, out);
    }

    /**
     * Extracts every entry below destDir, keeping the folders of the archive.
     */
    public static void unzip(String zipPath, String destDir) throws Exception {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
        try {
            byte[] buffer = new byte[8192];
            String destCanonical = new File(destDir).getCanonicalPath();
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                String fileCanonical = file.getCanonicalPath();
                // Canonical paths resolve ".." and links, so a name such as "../x" that lands
                // outside destDir makes the whole call fail with an IOException; files already
                // extracted stay.
                if (!fileCanonical.equals(destCanonical)
                        && !fileCanonical.startsWith(destCanonical + File.separator)) {
                    throw new IOException("Entry is outside of the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }
}
