package kd.imc.rim.formplugin.downloadcenter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang3.StringUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.FileUtils;

/** Downloads the chosen file kinds of the selected invoices as one zip. */
public class InvoiceFileDownloadService {

    /**
     * types: file kinds separated by commas (pdf, ofd, xml, image: the rim_invoice fields <kind>_url). Each
     * stored file becomes the zip entry <invoice no>_<kind>.<extension>; the zip is kept in the temporary
     * file cache and handed to the view as a download.
     */
    public static void downloadFile(AbstractFormPlugin plugin, String type, Object[] pks, String types) {
        // split drops empty items, so null or blank types give no kinds and end in the tip below.
        String[] kinds = StringUtils.split(StringUtils.defaultString(types), ',');
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int count = 0;
        try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(bytes)) {
            for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "id,invoice_no,pdf_url,ofd_url,xml_url,image_url",
                    new QFilter("id", "in", pks).toArray())) {
                for (String kind : kinds) {
                    // A kind names the field <kind>_url, so only pdf, ofd, xml and image have a
                    // field in this query.
                    String path = invoice.getString(kind + "_url");
                    if (StringUtils.isNotEmpty(path)) {
                        zip.putArchiveEntry(new ZipArchiveEntry(invoice.getString("invoice_no") + "_" + kind
                                + path.substring(path.lastIndexOf('.'))));
                        zip.write(FileUtils.getAttachmentByte(path));
                        zip.closeArchiveEntry();
                        count++;
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The zip was closed by the try above, which writes its central directory, so the bytes
        // are complete here. With no file added, the user gets a tip instead of an empty zip.
        if (count == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("所选发票没有可下载的文件", "InvoiceFileDownloadService_0",
                    "imc-rim-formplugin"));
            return;
        }
        // The download is named after the action type, e.g. download_invoice.zip.
        plugin.getView().download(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(type + ".zip",
                new ByteArrayInputStream(bytes.toByteArray()), 600));
    }
}
