package com.raltedor.includes.tools;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ToolsZip {

    /**
     * Returns the text of every non-directory entry named entryZip, joined in archive order.
     * Returns an empty string when no entry matches. The whole archive is read even after a match.
     */
    public static String getEntryContent(String zipPath, String entryZip) throws Exception {

        StringBuilder str_text = new StringBuilder();
        FileInputStream fin = new FileInputStream(zipPath);
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {

            if (entry.isDirectory()) {
                continue;
            }

            if (entry.getName().equals(entryZip)) {

                int size;
                byte[] buffer = new byte[1024];

                // read returns -1 at the end of the current entry, not of the archive, so only
                // this entry's bytes are appended.
                while ((size = zin.read(buffer, 0, buffer.length)) >= 0) {
                    str_text.append(new String(buffer, 0, size));
                }

            }
            zin.closeEntry();

        }
        zin.close();

        return str_text.toString();
    }
}
