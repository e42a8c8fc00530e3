package kd.imc.rim.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.fileservice.FileServiceFactory;

public class FileUtils {
    /** All bytes of the stream; null for a null stream. */
    public static byte[] getByte(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reading stops at end of stream (-1). A read into a non-empty buffer blocks rather than
        // returning 0.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The content of a stored file. */
    public static byte[] getAttachmentByte(String path) throws IOException {
        // try-with-resources closes the service's stream even when reading fails.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            return getByte(in);
        }
    }

    /** True when the name ends with one of the extensions (any case). */
    public static boolean checkFileType(String name, String[] exts) {
        String ext = extension(name);
        for (String e : exts) {
            // The extension is already lower case, and each allowed entry is compared ignoring
            // case.
            if (e.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    /** The invoice file type of a file name: "1" pdf, "4" ofd, "2" anything else (images). */
    public static String getFileType(String name) {
        String ext = extension(name);
        // The extension is lower-cased first, so "A.PDF" also gives "1".
        return "pdf".equals(ext) ? "1" : "ofd".equals(ext) ? "4" : "2";
    }

    private static String extension(String name) {
        // A name without a dot yields the whole name, so a bare "pdf" counts as a pdf. A null name
        // gives "".
        return name == null ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }
}
