/*
 * Maps the JSON of a V2 bill request onto an ExpenseDTO with its invoice and cover sub-objects,
 * field by field and without any query. Request keys and DTO setters do not always match: billType
 * feeds both the entity id and the expense type, deductionTaxAmount becomes the deduction amount
 * and useAmount the expense amount.
 */
package kd.imc.rim.common.invoice.fpzs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;

public class FpzsCommonService {

    /**
     * The V2 bill request as an ExpenseDTO: its keys, the ids checkParam resolved (orgId, applyOrgId, billUser,
     * currencyId, countryId, userName), invoiceData, coverData; the whole request is its attachList (attachData).
     */
    public static ExpenseDTO getApiExpenseDTO(JSONObject json) {
        ExpenseDTO dto = new ExpenseDTO();
        dto.setExpenseId(json.getString("billId"));
        dto.setExpenseNum(json.getString("billNo"));
        dto.setResource(json.getString("resource"));
        dto.setEntityId(json.getString("billType"));
        dto.setExpenseType(json.getString("billType"));
        dto.setOriginalId(json.getString("originalId"));
        dto.setOriginalType(json.getString("originalType"));
        dto.setStatus(json.getString("bussinSysBillStatus"));
        // Only the string "1" turns the flag on; a missing key or any other value gives false.
        dto.setUpdateInvoiceOrg("1".equals(json.getString("updateInvoiceOrg")));
        // fastjson's getLong gives null for an absent key, so these ids are only as present as the
        // request makes them.
        dto.setOrgId(json.getLong("orgId"));
        dto.setApplyOrgId(json.getLong("applyOrgId"));
        dto.setBillUser(json.getLong("billUser"));
        dto.setUserName(json.getString("userName"));
        dto.setCurrencyId(json.getLong("currencyId"));
        dto.setCountryId(json.getLong("countryId"));
        dto.setInvoiceUpdateType(json.getString("invoiceUpdateType"));
        dto.setAttachUpdateType(json.getString("attachmentUpdateType"));
        dto.setAttachList(json);
        List<ExpenseInvoiceDTO> invoices = new ArrayList<>();
        JSONArray array = json.getJSONArray("invoiceData");
        // Testing for null in the loop condition makes a missing invoiceData yield an empty
        // invoice list instead of an exception.
        for (int i = 0; array != null && i < array.size(); i++) {
            JSONObject invoice = array.getJSONObject(i);
            ExpenseInvoiceDTO item = new ExpenseInvoiceDTO();
            item.setSerialNo(invoice.getString("serialNo"));
            item.setDeductionAmount(invoice.getBigDecimal("deductionTaxAmount"));
            item.setEffectiveTaxAmount(invoice.getBigDecimal("effectiveTaxAmount"));
            item.setDeductionFlag(invoice.getString("deductionFlag"));
            item.setOutputAmount(invoice.getBigDecimal("outputAmount"));
            item.setRemark(invoice.getString("remark"));
            item.setEntryId(invoice.getString("entryId"));
            item.setDeductionPurpose(invoice.getString("deductionPurpose"));
            item.setExpenseAmount(invoice.getBigDecimal("useAmount"));
            item.setExtInfo(invoice.getJSONObject("extInfo"));
            invoices.add(item);
        }
        dto.setInvoiceList(invoices);
        Object cover = json.get("coverData");
        // coverData may be an array, of which only the first element is used, or a single object.
        // An empty array, a missing key or any other type leaves no cover.
        JSONObject coverData = cover instanceof JSONArray && !((JSONArray) cover).isEmpty()
                ? ((JSONArray) cover).getJSONObject(0) : cover instanceof JSONObject ? (JSONObject) cover : null;
        if (coverData != null) {
            ExpenseCoverDTO coverDTO = new ExpenseCoverDTO();
            // The cover number and type are read from the keys coveNo and coveType.
            coverDTO.setCoverNo(coverData.getString("coveNo"));
            coverDTO.setBase64(coverData.getString("base64"));
            String type = coverData.getString("coveType");
            // "pdf" in any case or "1" gives file type 1; anything else, including null, gives 2.
            // For example, "PDF" gives 1 and "jpg" gives 2.
            coverDTO.setFileType("pdf".equalsIgnoreCase(type) || "1".equals(type) ? 1 : 2);
            // An immutable one-element list; without a cover this setter is never called.
            dto.setCoverDTOList(Collections.singletonList(coverDTO));
        }
        return dto;
    }
}
