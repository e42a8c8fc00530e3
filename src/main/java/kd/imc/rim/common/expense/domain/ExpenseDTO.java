/*
 * Carries one bill from the message API into ExpenseService: header values that become rim_expense
 * fields only when non-null, the invoices and attachments, the update types that say how to apply
 * them, and the covers. save applies invoices and attachments as replace-all, billUpdate reads
 * invoiceUpdateType and attachUpdateType, and statusUpdate reads only expenseId and status. The
 * class holds data only, with no checks in its getters and setters.
 */
package kd.imc.rim.common.expense.domain;

import java.io.Serializable;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * An expense bill as the message API hands it to ExpenseService.
 */
public class ExpenseDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Key by which the bill is found in every table (expense_id), and part of the path of each
     * stored file.
     */
    private String expenseId;
    /**
     * Saved as expense_no and written to the expense_num of each invoice the bill takes.
     */
    private String expenseNum;
    private String resource;
    private String entityId;
    /**
     * Posted to the image system as expenseType; ExpenseService does not read it.
     */
    private String expenseType;
    private String originalId;
    private String originalType;
    /**
     * saveHeader writes it only when non-null, while statusUpdate writes it even when null.
     */
    private String status;
    /**
     * When true, orgId is also written onto each invoice the bill adds.
     */
    private boolean updateInvoiceOrg;
    private Long orgId;
    private Long applyOrgId;
    private Long billUser;
    private String userName;
    private Long currencyId;
    private Long countryId;
    /**
     * An invoice code of UpdateInvoiceAndAttachTypeEnum; any value other than 2 or 3, null
     * included, is applied as an add.
     */
    private String invoiceUpdateType;
    private String attachUpdateType;
    /**
     * Its serial numbers are read directly whenever invoices are updated, so it must not be null
     * for save or billUpdate.
     */
    private List<ExpenseInvoiceDTO> invoiceList;
    /**
     * A JSON object whose attachData array holds {attachName, base64} items; a null object or a
     * missing array counts as no attachments.
     */
    private JSONObject attachList;
    /**
     * A non-empty list replaces every cover of the bill; null or empty leaves the covers as they
     * are.
     */
    private List<ExpenseCoverDTO> coverDTOList;

    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public String getExpenseNum() {
        return expenseNum;
    }

    public void setExpenseNum(String expenseNum) {
        this.expenseNum = expenseNum;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getExpenseType() {
        return expenseType;
    }

    public void setExpenseType(String expenseType) {
        this.expenseType = expenseType;
    }

    public String getOriginalId() {
        return originalId;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    public String getOriginalType() {
        return originalType;
    }

    public void setOriginalType(String originalType) {
        this.originalType = originalType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isUpdateInvoiceOrg() {
        return updateInvoiceOrg;
    }

    public void setUpdateInvoiceOrg(boolean updateInvoiceOrg) {
        this.updateInvoiceOrg = updateInvoiceOrg;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<ExpenseInvoiceDTO> getInvoiceList() {
        return invoiceList;
    }

    public void setInvoiceList(List<ExpenseInvoiceDTO> invoiceList) {
        this.invoiceList = invoiceList;
    }

    public JSONObject getAttachList() {
        return attachList;
    }

    public void setAttachList(JSONObject attachList) {
        this.attachList = attachList;
    }

    public List<ExpenseCoverDTO> getCoverDTOList() {
        return coverDTOList;
    }

    public void setCoverDTOList(List<ExpenseCoverDTO> coverDTOList) {
        this.coverDTOList = coverDTOList;
    }

    public Long getApplyOrgId() {
        return applyOrgId;
    }

    public void setApplyOrgId(Long applyOrgId) {
        this.applyOrgId = applyOrgId;
    }

    public Long getBillUser() {
        return billUser;
    }

    public void setBillUser(Long billUser) {
        this.billUser = billUser;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public String getInvoiceUpdateType() {
        return invoiceUpdateType;
    }

    public void setInvoiceUpdateType(String invoiceUpdateType) {
        this.invoiceUpdateType = invoiceUpdateType;
    }

    public String getAttachUpdateType() {
        return attachUpdateType;
    }

    public void setAttachUpdateType(String attachUpdateType) {
        this.attachUpdateType = attachUpdateType;
    }
}
