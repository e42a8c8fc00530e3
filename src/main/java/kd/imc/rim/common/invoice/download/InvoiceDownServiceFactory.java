/*
 * Creates the service that applies for invoice downloads, a new instance on every call.
 */
package kd.imc.rim.common.invoice.download;

public class InvoiceDownServiceFactory {

    public static InputOutInvoiceApplyService newInstanceForApply(String taxNo) {
        return new InputOutInvoiceApplyService();
    }
}
