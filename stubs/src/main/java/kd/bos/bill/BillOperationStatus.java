// Stand-in for the host platform's bill status (kd.bos); not the platform's code.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
