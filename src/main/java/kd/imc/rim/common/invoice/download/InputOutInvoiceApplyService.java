package kd.imc.rim.common.invoice.download;

import kd.imc.rim.common.utils.StringUtils;

public class InputOutInvoiceApplyService {

    /** Whether that download direction and invoice type may be applied for that tax number. */
    public boolean checkDownCustom(String outputDownload, String invoiceType, String taxNo) {
        return StringUtils.isNotBlank(outputDownload) && StringUtils.isNotBlank(invoiceType)
                && StringUtils.isNotBlank(taxNo);
    }
}
