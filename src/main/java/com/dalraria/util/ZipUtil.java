/*
 * Builds a zip by walking the source folder recursively. Each file becomes one entry whose name is
 * its path below srcDir, and one shared buffer copies its bytes.
 */
package com.dalraria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder for the diagnosis upload.
 */
public class ZipUtil {

    /**
     * Writes every file under srcDir, sub-folders included, to zipPath; entry names are relative
     * to srcDir ("a.log", "sub/b.log").
     */
    public static void ZipFolder(String srcDir, String zipPath) throws Exception {
        // Closing the stream writes the zip's central directory, so an exception leaves zipPath as
        // an incomplete archive.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            addFolder(out, new File(srcDir), "");
        }
    }

    private static void addFolder(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        // listFiles gives null when dir is not a directory or cannot be read.
        if (files == null) {
            throw new IOException("Cannot list " + dir);
        }
        byte[] buf = new byte[8192];
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                // Prefixes build up per level, e.g. "sub/" then "sub/deep/". Empty folders add no
                // entry.
                addFolder(out, file, name + "/");
                continue;
            }
            out.putNextEntry(new ZipEntry(name));
            try (InputStream in = new FileInputStream(file)) {
                for (int read = in.read(buf); read > 0; read = in.read(buf)) {
                    out.write(buf, 0, read);
                }
            }
            out.closeEntry();
        }
    }
}
