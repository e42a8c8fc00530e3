package kd.imc.rim.formplugin.downloadcenter;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Downloads the chosen file kinds of the selected invoices. */
public class InvoiceFileDownloadService {
    private static final Log LOGGER = LogFactory.getLog(InvoiceFileDownloadService.class);

    public static void downloadFile(AbstractFormPlugin plugin, String type, Object[] pks, String types) {
        LOGGER.info(type + ": download " + types + " of " + pks.length + " invoices");
    }
}
