/*
 * Pulls the contents of one named entry out of a zip file as a string, streaming the archive entry
 * by entry, skipping directories and always closing the stream in the finally block.
 */
package com.raltedor.includes.tools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ToolsZip {

    public static String getEntryContent(String zipPath, String entryZip) throws Exception {

        StringBuilder str_text = new StringBuilder();
        FileInputStream fin = new FileInputStream(zipPath);
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));
        try {
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {

            if (entry.isDirectory()) {
                continue;
            }

            // Names must match exactly; each matching entry is appended, so duplicate names
            // concatenate and a missing entry gives an empty string.
            if (entry.getName().equals(entryZip)) {

                int size;
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                // read returns -1 at the end of the current entry, so this drains just this entry;
                // toString decodes with the platform default charset.
                while ((size = zin.read(buffer, 0, buffer.length)) >= 0) {
                    bytes.write(buffer, 0, size);
                }
                str_text.append(bytes.toString());

            }
            zin.closeEntry();

        }
        } finally {
            zin.close();
        }

        return str_text.toString();
    }
}
