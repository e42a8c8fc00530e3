/*
 * Converts OFD invoice files to PDF and hashes file bytes with SHA-256. The byte-array overload of
 * ofd2pdf picks a random file name in today's pdf invoice folder and passes it to the
 * three-argument overload. That overload builds the whole PDF in memory and then uploads it
 * through the file service. Only page sizes and text objects carry over, so images, paths and the
 * OFD's own fonts are not reproduced.
 */
package kd.imc.rim.file.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.ofdrw.core.basicStructure.pageObj.layer.CT_Layer;
import org.ofdrw.core.basicStructure.pageObj.layer.PageBlockType;
import org.ofdrw.core.basicStructure.pageObj.layer.block.TextObject;
import org.ofdrw.core.basicType.ST_Box;
import org.ofdrw.core.text.TextCode;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.reader.PageInfo;

import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.UUID;

public class FileConvertUtils {

    /** Converts the OFD to a PDF stored in the invoice pdf folder; returns its path. */
    public static String ofd2pdf(byte[] ofd) throws IOException {
        // The name is a dash-free random UUID plus .pdf, so each conversion gets a distinct name.
        String name = UUID.randomUUID() + ".pdf";
        // The full path is the folder plus the name, e.g. /rim/pdf/<yyyyMMdd>/<uuid>.pdf.
        return ofd2pdf(ofd, name, FileUploadUtils.getInvoiceDir("pdf") + name);
    }

    /**
     * Converts the OFD to a PDF stored at url under that name; returns the stored path. The OFD is read with
     * ofdrw and written with PDFBox: each page at its size with the text of its text objects (Helvetica; a
     * character it cannot show becomes "?"). ofdrw-converter's own PDFBox exporter needs iText classes.
     */
    public static String ofd2pdf(byte[] ofd, String name, String url) throws IOException {
        // The buffer is declared outside the try so it can still be read for the upload after the
        // reader and document have closed.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Try-with-resources closes both the reader and the document even when a page fails to
        // convert.
        try (OFDReader reader = new OFDReader(new ByteArrayInputStream(ofd)); PDDocument pdf = new PDDocument()) {
            // A standard 14 font needs no embedding but has only a limited encoding, which is why
            // text is filtered below.
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            // OFD page numbers start at 1, so the loop runs from 1 through getNumberOfPages
            // inclusive.
            for (int n = 1; n <= reader.getNumberOfPages(); n++) {
                PageInfo info = reader.getPageInfo(n);
                // OFD coordinates are millimetres from the top left, while PDF uses points from
                // the bottom left, so the page height is kept to flip y values.
                float height = pt(info.getSize().getHeight());
                PDPage page = new PDPage(new PDRectangle(pt(info.getSize().getWidth()), height));
                pdf.addPage(page);
                // One content stream per page; closing it writes that page's drawing before the
                // next page begins.
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    for (CT_Layer layer : info.getAllLayer()) {
                        for (PageBlockType block : layer.getPageBlocks()) {
                            // Only text objects are drawn; every other kind of block is skipped.
                            if (block instanceof TextObject) {
                                TextObject text = (TextObject) block;
                                ST_Box box = text.getBoundary();
                                for (TextCode code : text.getTextCodes()) {
                                    content.beginText();
                                    content.setFont(font, pt(text.getSize()));
                                    // x and y are the boundary's top-left corner plus the code's
                                    // offset (0 when absent), converted to points, and y is
                                    // subtracted from the height; a 140 mm page with y 10 mm gives
                                    // 396.85 − 28.35 = 368.5 pt.
                                    content.newLineAtOffset(pt(box.getTopLeftX() + (code.getX() == null ? 0 : code.getX())),
                                            height - pt(box.getTopLeftY() + (code.getY() == null ? 0 : code.getY())));
                                    // Anything outside printable ASCII 0x20–0x7E becomes "?", so
                                    // showText is only handed characters Helvetica can encode, and
                                    // Chinese text shows as question marks.
                                    content.showText(code.getContent().replaceAll("[^\\x20-\\x7e]", "?"));
                                    content.endText();
                                }
                            }
                        }
                    }
                }
            }
            // Saved while the document is still open, before try-with-resources closes it.
            pdf.save(out);
        }
        // Returns the path that the file service reports for the stored file.
        return FileUploadUtils.upload(url, name, new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * Millimetres to points at 72 points per 25.4 mm inch, so 210 mm gives about 595.3 pt.
     */
    private static float pt(double mm) {
        return (float) (mm * 72 / 25.4);
    }

    /** SHA-256 of the bytes as lower-case hex. */
    public static String getSHA256(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two hex digits, so SHA-256's 32 bytes give 64 characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this only wraps the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
