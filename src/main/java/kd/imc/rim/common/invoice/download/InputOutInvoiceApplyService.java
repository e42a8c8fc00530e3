package kd.imc.rim.common.invoice.download;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.StringUtils;

/**
 * Download applications of an enterprise. output_download: 1 input invoices, 2 output invoices, 3 input
 * status update; invoice_type: an {@link InputInvoiceTypeEnum} code.
 */
public class InputOutInvoiceApplyService {

    /**
     * Whether that download direction and invoice type may be applied for that tax number: the tax service
     * issues types 1-4 (not oversea invoices) and only the deductible types have an input status to update.
     */
    public boolean checkDownCustom(String outputDownload, String invoiceType, String taxNo) {
        // A blank tax number or a non-numeric type is refused before Long.valueOf.
        if (StringUtils.isBlank(taxNo) || !StringUtils.isNumeric(invoiceType)) {
            return false;
        }
        Long type = Long.valueOf(invoiceType);
        if ("3".equals(outputDownload)) {
            // Direction 3 allows only types 2, 3 and 4, e.g. type 1 with direction 3 gives false.
            return InputInvoiceTypeEnum.getDeductionAllTypes().contains(type);
        }
        // Directions 1 and 2 accept types 1-4. Unknown codes have no cloud type and fail, and any
        // other direction fails.
        return ("1".equals(outputDownload) || "2".equals(outputDownload))
                && InputInvoiceTypeEnum.getAwsType(type) != null && !InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(type);
    }
}
