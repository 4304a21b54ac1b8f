package com.veldefen.linglong.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
        out.putNextEntry(new ZipEntry(src.getName()));
        FileInputStream in = new FileInputStream(src);
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.closeEntry();
        out.close();
    }

    /**
     * Extracts every entry below destDir, keeping the folders of the archive.
     */
    public static void unzip(String zipPath, String destDir) throws Exception {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
        byte[] buffer = new byte[8192];
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            File file = new File(destDir, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
                continue;
            }
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
        }
        in.close();
    }
}
