/*
 * Downloads invoice files as one zip through the list's download items, with file contents served
 * from a scripted files map. Each item needs its permission and a selection of at most 2000 rows.
 * download_invoice opens a file-type picker whose close value names the kinds to pack.
 * download_xml refuses invoices that are not electronic.
 */
package kd.imc.rim.formplugin.query.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.host.Runner;

class DownloadOperateServiceTest {
    /**
     * The permission list is left open so a test can append more grants; only download_invoice is
     * granted here.
     */
    private static final String DATA = "context:{orgId:1,userId:'7'},data:{rim_invoice:[{id:1,invoice_no:'E1',invoice_type:1,"
            + "pdf_url:'/d/1.pdf',ofd_url:'/d/1.ofd',xml_url:'/d/1.xml'},{id:2,invoice_code:'C2',invoice_no:'P2',invoice_type:5,"
            + "pdf_url:'/d/2.pdf'}],perm_user_item:[{user:7,entity:'rim_invoice',perm_item:'download_invoice'}";

    static JSONObject event(JSONArray lines, int step, int index) {
        return lines.getJSONObject(step).getJSONArray("out").getJSONObject(index);
    }

    @Test
    void downloadZipsChosenKindsOfSelectedInvoices() throws IOException {
        JSONArray lines = Runner.run(JSONObject.parseObject("{" + DATA + "]},files:{'/d/1.pdf':'p1','/d/1.ofd':'o1',"
                + "'/d/1.xml':'x1','/d/2.pdf':'p2'},steps:[{open:'rim_invoice'},{item:'download_xml'},"
                + "{item:'download_invoice'},{select:[1,2]},{item:'download_invoice'},{close:{downOriginalTypes:'pdf,xml'}}]}"));
        // Step 1 uses download_xml, which is not granted.
        assertEquals("error", event(lines, 1, 0).getString("kind"));
        assertEquals("请先选择发票", event(lines, 2, 0).getString("text"));
        assertEquals("rim_filetype_selected", event(lines, 4, 0).getString("formId"));
        // The download event is the third output of the closing step.
        JSONObject download = event(lines, 5, 2);
        assertEquals("download", download.getString("event"));
        TreeMap<String, String> entries = new TreeMap<>();
        // Reads the zip back from the temp file cache by the event's url and keeps each entry's
        // text by name, sorted so the comparison is stable.
        try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache()
                .getInputStream(download.getString("url")))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                for (int b; (b = zip.read()) >= 0; ) {
                    content.write(b);
                }
                entries.put(entry.getName(), content.toString("UTF-8"));
            }
        }
        // ofd was not chosen and invoice 2 has only a pdf; each name joins the invoice number and
        // the kind.
        assertEquals("{E1_pdf.pdf=p1, E1_xml.xml=x1, P2_pdf.pdf=p2}", entries.toString());
    }

    @Test
    void refusesOver2000RowsAndNonElectronicXml() {
        JSONArray many = new JSONArray();
        // 2001 rows, one over the limit.
        for (int i = 1; i <= 2001; i++) {
            many.add(i);
        }
        JSONObject script = JSONObject.parseObject("{" + DATA + ",{user:7,entity:'rim_invoice',perm_item:'download_xml'}]},"
                + "steps:[{open:'rim_invoice'},{select:[]},{item:'download_invoice'},{select:[1,2]},{item:'download_xml'}]}");
        // The 2001 ids replace the empty selection of step 1.
        script.getJSONArray("steps").getJSONObject(1).put("select", many);
        JSONArray lines = Runner.run(script);
        assertEquals("选择超过2000", event(lines, 2, 0).getString("text"));
        // Invoice 1 passes, so only invoice 2 is listed, named by its code and number.
        assertEquals("发票：C2-P2非数电发票，只支持导出数电发票文件。\n", event(lines, 4, 0).getString("body"));
    }
}
