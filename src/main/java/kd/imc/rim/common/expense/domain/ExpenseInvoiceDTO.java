/*
 * One invoice line of an expense bill: ExpenseService finds the invoice by serialNo and copies the
 * other fields, unchanged and nulls included, onto the bill's rim_expense_relation row.
 */
package kd.imc.rim.common.expense.domain;

import java.io.Serializable;
import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

/**
 * One invoice of an expense bill and the amounts the bill uses of it.
 */
public class ExpenseInvoiceDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Matched against rim_invoice.serial_no, and the key by which an add or delete finds this
     * line's existing row.
     */
    private String serialNo;
    /**
     * The amounts are stored as given, with no rounding or sign check in this code.
     */
    private BigDecimal deductionAmount;
    private BigDecimal effectiveTaxAmount;
    /**
     * Stored as deduction_flag without any check of its value.
     */
    private String deductionFlag;
    private BigDecimal outputAmount;
    private String remark;
    /**
     * Stored as entry_id.
     */
    private String entryId;
    private String deductionPurpose;
    private BigDecimal expenseAmount;
    /**
     * Stored as its JSON text; a null value stays null.
     */
    private JSONObject extInfo;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public BigDecimal getDeductionAmount() {
        return deductionAmount;
    }

    public void setDeductionAmount(BigDecimal deductionAmount) {
        this.deductionAmount = deductionAmount;
    }

    public BigDecimal getEffectiveTaxAmount() {
        return effectiveTaxAmount;
    }

    public void setEffectiveTaxAmount(BigDecimal effectiveTaxAmount) {
        this.effectiveTaxAmount = effectiveTaxAmount;
    }

    public String getDeductionFlag() {
        return deductionFlag;
    }

    public void setDeductionFlag(String deductionFlag) {
        this.deductionFlag = deductionFlag;
    }

    public BigDecimal getOutputAmount() {
        return outputAmount;
    }

    public void setOutputAmount(BigDecimal outputAmount) {
        this.outputAmount = outputAmount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public String getDeductionPurpose() {
        return deductionPurpose;
    }

    public void setDeductionPurpose(String deductionPurpose) {
        this.deductionPurpose = deductionPurpose;
    }

    public BigDecimal getExpenseAmount() {
        return expenseAmount;
    }

    public void setExpenseAmount(BigDecimal expenseAmount) {
        this.expenseAmount = expenseAmount;
    }

    public JSONObject getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(JSONObject extInfo) {
        this.extInfo = extInfo;
    }
}
