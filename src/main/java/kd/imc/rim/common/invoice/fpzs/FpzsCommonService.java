package kd.imc.rim.common.invoice.fpzs;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;

public class FpzsCommonService {

    /** The V2 bill request as an ExpenseDTO; the whole request (with the ids checkParam resolved) is its attachList. */
    public static ExpenseDTO getApiExpenseDTO(JSONObject json) {
        ExpenseDTO dto = new ExpenseDTO();
        dto.setExpenseId(json.getString("billId"));
        dto.setExpenseNum(json.getString("billNo"));
        dto.setResource(json.getString("resource"));
        dto.setEntityId(json.getString("billType"));
        dto.setExpenseType(json.getString("billType"));
        dto.setStatus(json.getString("bussinSysBillStatus"));
        dto.setUpdateInvoiceOrg("1".equals(json.getString("updateInvoiceOrg")));
        dto.setOrgId(json.getLong("orgId"));
        dto.setAttachList(json);
        List<ExpenseInvoiceDTO> invoices = new ArrayList<>();
        JSONArray array = json.getJSONArray("invoiceData");
        for (int i = 0; array != null && i < array.size(); i++) {
            JSONObject invoice = array.getJSONObject(i);
            ExpenseInvoiceDTO item = new ExpenseInvoiceDTO();
            item.setSerialNo(invoice.getString("serialNo"));
            item.setDeductionAmount(invoice.getBigDecimal("deductionTaxAmount"));
            item.setExpenseAmount(invoice.getBigDecimal("useAmount"));
            invoices.add(item);
        }
        dto.setInvoiceList(invoices);
        return dto;
    }
}
