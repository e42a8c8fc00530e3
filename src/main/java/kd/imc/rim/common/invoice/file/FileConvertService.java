/*
 * Renders a PDF's first page to JPEG with PDFBox at 150 DPI and uploads it at the given path. The
 * file name is the text after the last slash, and a path with no slash uses the whole path as the
 * name.
 */
package kd.imc.rim.common.invoice.file;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import kd.imc.rim.common.utils.FileUploadUtils;

public class FileConvertService {

    /** The PDF's first page as a JPG stored at path; the stored path. */
    public String pdf2imageByte(byte[] pdf, String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The document is closed before the upload; only the encoded image bytes are kept.
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            BufferedImage image = new PDFRenderer(doc).renderImageWithDPI(0, 150);
            ImageIO.write(image, "jpg", out);
        }
        return FileUploadUtils.upload(path, path.substring(path.lastIndexOf('/') + 1),
                new ByteArrayInputStream(out.toByteArray()));
    }
}
