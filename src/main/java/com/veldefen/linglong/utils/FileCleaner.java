/*
 * Empties a directory tree but keeps the top directory; a missing path or a plain file lists as
 * null and is left alone.
 */
package com.veldefen.linglong.utils;

import java.io.File;

public class FileCleaner {

    /**
     * Deletes everything inside the directory; the directory itself stays.
     */
    public static void clean(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Emptied first, since File.delete does not remove a directory that still holds
                // entries.
                clean(file.getPath());
            }
            file.delete();
        }
    }
}
