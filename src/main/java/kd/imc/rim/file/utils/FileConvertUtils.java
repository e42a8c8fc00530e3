package kd.imc.rim.file.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.ofdrw.converter.export.PDFExporterPDFBox;

import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.UUID;

public class FileConvertUtils {

    /** Converts the OFD to a PDF stored in the invoice pdf folder; returns its path. */
    public static String ofd2pdf(byte[] ofd) throws IOException {
        String name = UUID.randomUUID() + ".pdf";
        return ofd2pdf(ofd, name, FileUploadUtils.getInvoiceDir("pdf") + name);
    }

    /** Converts the OFD to a PDF stored at url under that name; returns the stored path. */
    public static String ofd2pdf(byte[] ofd, String name, String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDFExporterPDFBox exporter = new PDFExporterPDFBox(new ByteArrayInputStream(ofd), out)) {
            exporter.export();
        }
        return FileUploadUtils.upload(url, name, new ByteArrayInputStream(out.toByteArray()));
    }

    /** SHA-256 of the bytes as lower-case hex. */
    public static String getSHA256(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
