package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONObject;

/** What saving an invoice gave: its serial number, the saved values and the rim_invoice id. */
public class InvoiceSaveResult {
    private final String serialNo;
    private final JSONObject invoiceInfo;
    /**
     * The new row's primary key, as getPkValue gave it after the save.
     */
    private final Object mainId;

    public InvoiceSaveResult(String serialNo, JSONObject invoiceInfo, Object mainId) {
        this.serialNo = serialNo;
        this.invoiceInfo = invoiceInfo;
        this.mainId = mainId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public JSONObject getInvoiceInfo() {
        return invoiceInfo;
    }

    public Object getMainId() {
        return mainId;
    }
}
