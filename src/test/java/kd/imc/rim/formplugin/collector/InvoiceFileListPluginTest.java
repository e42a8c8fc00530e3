/*
 * Tests the invoice file list. Helpers build a blank PDF, encode bytes as Base64, read the output
 * of a step, check for JPEG bytes and extract the text of a PDF. The test scripts three file rows
 * (PDF only, OFD only, both), follows two hyperlinks, runs the snapshot item with an empty and
 * then a full selection, and checks the snapshot and PDF files that were stored.
 * OverseaInvoiceCollectEnterPluginTest reuses these helpers.
 */
package kd.imc.rim.formplugin.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.element.Paragraph;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.imc.rim.common.utils.FileUtils;

class InvoiceFileListPluginTest {

    /**
     * A one-page empty PDF saved to a byte array, used as stored file content and as an upload.
     */
    static byte[] pdf() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(out);
        }
        return out.toByteArray();
    }

    static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Output events of one step; steps count from 0 in script order, so step 1 is the first step
     * after open.
     */
    static JSONArray out(JSONArray lines, int step) {
        return lines.getJSONObject(step).getJSONArray("out");
    }

    /**
     * A JPEG starts with the bytes FF D8. Masking with 0xff compares them as unsigned, because
     * Java bytes are signed.
     */
    static boolean isJpg(String path) throws IOException {
        byte[] image = FileUtils.getAttachmentByte(path);
        return (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
    }

    static String text(String pdfPath) throws IOException {
        try (PDDocument doc = Loader.loadPDF(FileUtils.getAttachmentByte(pdfPath))) {
            return new PDFTextStripper().getText(doc);
        }
    }

    @Test
    void previewsAndBuildsSnapshots() throws IOException {
        // The OFD holds one paragraph, "INV-2", so any PDF made from it can be recognized by that
        // text.
        ByteArrayOutputStream ofd = new ByteArrayOutputStream();
        try (OFDDoc doc = new OFDDoc(ofd)) {
            doc.add(new Paragraph("INV-2"));
        }
        // Row 3 points at the same OFD path as row 2. Steps: 0 open, 1 and 2 hyperlinks, 3 empty
        // selection, 4 snapshot, 5 select all, 6 snapshot.
        JSONObject script = JSONObject.parseObject("{data:{rim_invoice_file:[{id:1,pdf_url:'/t/a.pdf'},"
                + "{id:2,ofd_url:'/t/b.ofd'},{id:3,pdf_url:'/t/c.pdf',ofd_url:'/t/b.ofd'}]},steps:[{open:'rim_invoice_file'},"
                + "{hyperlink:'pdf_url',row:1},{hyperlink:'id',row:1},{select:[]},{item:'createimage'},{select:[1,2,3]},"
                + "{item:'createimage'}]}");
        // "files" maps storage paths to contents behind a "base64:" prefix. c.pdf starts as a
        // blank PDF, so finding "INV-2" in it later proves it was rewritten.
        script.put("files", new JSONObject().fluentPut("/t/a.pdf", "base64:" + b64(pdf()))
                .fluentPut("/t/c.pdf", "base64:" + b64(pdf())).fluentPut("/t/b.ofd", "base64:" + b64(ofd.toByteArray())));
        JSONArray lines = Runner.run(script);
        // The storage path goes into the preview query URL-encoded, with "/" as %2F.
        assertEquals("/preview?path=%2Ft%2Fa.pdf", out(lines, 1).getJSONObject(0).getString("url"));
        // The hyperlink on the id column emits nothing.
        assertTrue(out(lines, 2).isEmpty());
        // The snapshot item with nothing selected shows the no-file-selected message for 4000 ms.
        assertEquals("没有选择文件", out(lines, 4).getJSONObject(0).getString("text"));
        assertEquals(4000, out(lines, 4).getJSONObject(0).getIntValue("ms"));
        DynamicObject pdfRow = Store.find("rim_invoice_file", 1L);
        DynamicObject ofdRow = Store.find("rim_invoice_file", 2L);
        DynamicObject bothRow = Store.find("rim_invoice_file", 3L);
        assertTrue(isJpg(pdfRow.getString("snapshot_url")));
        // For a PDF-only row, the image address is the snapshot address itself.
        assertEquals(pdfRow.getString("snapshot_url"), pdfRow.getString("image_url"));
        // OFD only: a PDF made from the OFD (its text) is stored, then its snapshot.
        assertTrue(text(ofdRow.getString("pdf_url")).contains("INV-2"));
        assertTrue(isJpg(ofdRow.getString("snapshot_url")));
        // Both: the PDF is made again from the OFD at its address and the snapshot is saved (the mended slip).
        assertEquals("/t/c.pdf", bothRow.getString("pdf_url"));
        assertTrue(text("/t/c.pdf").contains("INV-2"));
        assertTrue(isJpg(bothRow.getString("snapshot_url")));
    }
}
