/*
 * Applies bills from the message API to the bill tables: save creates or replaces a bill,
 * billUpdate changes an existing one, and statusUpdate changes only its status. save and
 * billUpdate write the header first, so the bill number read back afterwards is the one just
 * saved, then rework relation rows and attachments. Invoices and attachments follow one pattern:
 * delete the bill's matching rows (all of them for replace-all, otherwise those named in the
 * request), stop there for delete, and otherwise insert the request's rows anew.
 */
package kd.imc.rim.common.expense.service;

import static kd.imc.rim.common.constant.UpdateInvoiceAndAttachTypeEnum.ATTACH_DELETE;
import static kd.imc.rim.common.constant.UpdateInvoiceAndAttachTypeEnum.ATTACH_REPLACE_ALL;
import static kd.imc.rim.common.constant.UpdateInvoiceAndAttachTypeEnum.INVOICE_DELETE;
import static kd.imc.rim.common.constant.UpdateInvoiceAndAttachTypeEnum.INVOICE_REPLACE_ALL;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * Bills: header rim_expense, one rim_expense_relation row per invoice (the bill number also on its rim_invoice,
 * expense_num), covers as rim_expense_cover rows and attachments (attachData [{attachName, base64}] of the request)
 * as rim_expense_attach rows, each with the path (url) of its stored file.
 */
public class ExpenseService {
    /**
     * Entity of the cover rows; InvoiceImageNotifyService also reads and writes cover rows through
     * it.
     */
    static final String COVER = "rim_expense_cover";

    /** Creates the bill or replaces it: header, all its invoices and attachments, the covers it carries. */
    public void save(ExpenseDTO dto) {
        // The bill is found by expense_id, not by the platform id, so a repeated create for the
        // same bill reuses its header.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("rim_expense", "id", ofBill(dto));
        if (bill == null) {
            bill = BusinessDataServiceHelper.newDynamicObject("rim_expense");
            bill.set("expense_id", dto.getExpenseId());
        }
        saveHeader(bill, dto);
        // Save uses replace-all, so the bill ends with exactly the request's invoices and
        // attachments, and an empty invoice list or no attachData removes all of them.
        updateInvoices(dto, bill.getString("expense_no"), INVOICE_REPLACE_ALL.getCode());
        updateAttachments(dto, ATTACH_REPLACE_ALL.getCode());
    }

    public void billCreate(ExpenseDTO dto) {
        save(dto);
    }

    /** The header fields given, then the invoices and attachments as the two update types say. */
    public void billUpdate(ExpenseDTO dto) {
        // Fails with PARAM_ERROR when the bill is unknown, before anything is written.
        DynamicObject bill = existing(dto);
        saveHeader(bill, dto);
        // The update types come from the request; a null or unknown code is applied as add, since
        // it is neither replace-all nor delete.
        updateInvoices(dto, bill.getString("expense_no"), dto.getInvoiceUpdateType());
        updateAttachments(dto, dto.getAttachUpdateType());
    }

    /** Only the bill's status changes. */
    public void statusUpdate(ExpenseDTO dto) {
        DynamicObject bill = existing(dto);
        // Unlike saveHeader, this writes a null status as it is.
        bill.set("status", dto.getStatus());
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    private static QFilter[] ofBill(ExpenseDTO dto) {
        return new QFilter("expense_id", "=", dto.getExpenseId()).toArray();
    }

    private static DynamicObject existing(ExpenseDTO dto) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("rim_expense", "id", ofBill(dto));
        if (bill == null) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据%1$s不存在。", "ExpenseService_0", "imc-rim-formplugin"), dto.getExpenseId()));
        }
        return bill;
    }

    private static void saveHeader(DynamicObject bill, ExpenseDTO dto) {
        Object[][] fields = {{"expense_no", dto.getExpenseNum()}, {"entity_id", dto.getEntityId()},
                {"resource", dto.getResource()}, {"status", dto.getStatus()}, {"org", dto.getOrgId()},
                {"apply_org", dto.getApplyOrgId()}, {"bill_user", dto.getBillUser()}, {"user_name", dto.getUserName()},
                {"currency", dto.getCurrencyId()}, {"country", dto.getCountryId()},
                {"original_id", dto.getOriginalId()}, {"original_type", dto.getOriginalType()}};
        for (Object[] field : fields) {
            // Null values are skipped, so an update keeps any header field that the request leaves
            // out.
            if (field[1] != null) {
                bill.set((String) field[0], field[1]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Covers are touched only when the request carries some; an empty list leaves the existing
        // rows in place.
        if (dto.getCoverDTOList() == null || dto.getCoverDTOList().isEmpty()) {
            return;
        }
        // Removes every cover row of the bill first, including the numbered rows that
        // InvoiceImageNotifyService.createImageNumber writes.
        DeleteServiceHelper.delete(COVER, ofBill(dto));
        for (ExpenseCoverDTO cover : dto.getCoverDTOList()) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(COVER);
            row.set("expense_id", dto.getExpenseId());
            row.set("entity_id", dto.getEntityId());
            row.set("number", cover.getCoverNo());
            row.set("file_type", cover.getFileType());
            // File type 1 is stored as cover.pdf and any other type as cover.jpg, under the bill's
            // folder.
            row.set("url", store(dto, "cover" + (cover.getFileType() == 1 ? ".pdf" : ".jpg"), cover.getBase64()));
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /** Type 1 adds (or re-adds) the DTO's invoices, 2 replaces all the bill's invoices by them, 3 removes them. */
    private static void updateInvoices(ExpenseDTO dto, String expenseNum, String type) {
        List<String> serialNos = new ArrayList<>();
        dto.getInvoiceList().forEach(item -> serialNos.add(item.getSerialNo()));
        QFilter gone = new QFilter("expense_id", "=", dto.getExpenseId());
        // Example: the bill holds A and B and the request holds B and C; replace-all selects A and
        // B, while add and delete select only B.
        if (!INVOICE_REPLACE_ALL.getCode().equals(type)) {
            gone.and("serial_no", "in", serialNos);
        }
        // The serial numbers are read before the rows are deleted, so that their invoices can be
        // released.
        List<String> released = new ArrayList<>();
        QueryServiceHelper.query("rim_expense_relation", "serial_no", gone.toArray())
                .forEach(row -> released.add(row.getString("serial_no")));
        DeleteServiceHelper.delete("rim_expense_relation", gone.toArray());
        // Clears expense_num on the released invoices and leaves their org alone; running before
        // the new marks means an invoice that is removed and re-added ends up linked.
        markInvoices(released, null, null);
        // In the example, delete leaves A, add then inserts B and C beside it to give A, B and C,
        // and replace-all gives B and C.
        if (INVOICE_DELETE.getCode().equals(type)) {
            return;
        }
        for (ExpenseInvoiceDTO item : dto.getInvoiceList()) {
            DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");
            rel.set("expense_id", dto.getExpenseId());
            rel.set("expense_num", expenseNum);
            rel.set("entityid", dto.getEntityId());
            rel.set("serial_no", item.getSerialNo());
            rel.set("deduction_amount", item.getDeductionAmount());
            rel.set("effective_tax_amount", item.getEffectiveTaxAmount());
            rel.set("deduction_flag", item.getDeductionFlag());
            rel.set("output_amount", item.getOutputAmount());
            rel.set("expense_amount", item.getExpenseAmount());
            rel.set("remark", item.getRemark());
            rel.set("entry_id", item.getEntryId());
            rel.set("deduction_purpose", item.getDeductionPurpose());
            rel.set("ext_info", item.getExtInfo() == null ? null : item.getExtInfo().toJSONString());
            SaveServiceHelper.save(new DynamicObject[]{rel});
        }
        // The org moves onto the invoices only when updateInvoiceOrg is set.
        markInvoices(serialNos, expenseNum, dto.isUpdateInvoiceOrg() ? dto.getOrgId() : null);
    }

    private static void markInvoices(List<String> serialNos, String expenseNum, Long orgId) {
        // Invoices are matched by serial_no, so a serial number with no rim_invoice row changes
        // nothing.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,expense_num,org",
                new QFilter("serial_no", "in", serialNos).toArray());
        for (DynamicObject invoice : invoices) {
            invoice.set("expense_num", expenseNum);
            if (orgId != null) {
                invoice.set("org", orgId);
            }
        }
        SaveServiceHelper.save(invoices);
    }

    /** Type 1 adds (or replaces same-named) attachments, 2 replaces all the bill's attachments, 3 removes those named. */
    private static void updateAttachments(ExpenseDTO dto, String type) {
        // A missing attachList or attachData array counts as no attachments.
        JSONArray attaches = dto.getAttachList() == null ? null : dto.getAttachList().getJSONArray("attachData");
        attaches = attaches == null ? new JSONArray() : attaches;
        List<String> names = new ArrayList<>();
        attaches.forEach(attach -> names.add(((JSONObject) attach).getString("attachName")));
        QFilter gone = new QFilter("expense_id", "=", dto.getExpenseId());
        // Attachments are matched by name, so adding one under an existing name replaces that row.
        if (!ATTACH_REPLACE_ALL.getCode().equals(type)) {
            gone.and("name", "in", names);
        }
        DeleteServiceHelper.delete("rim_expense_attach", gone.toArray());
        if (ATTACH_DELETE.getCode().equals(type)) {
            return;
        }
        for (Object item : attaches) {
            JSONObject attach = (JSONObject) item;
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("rim_expense_attach");
            row.set("expense_id", dto.getExpenseId());
            row.set("name", attach.getString("attachName"));
            // A blank base64 still saves the row, with a null url.
            row.set("url", store(dto, attach.getString("attachName"), attach.getString("base64")));
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /** The stored file's path; null when there is no content. */
    private static String store(ExpenseDTO dto, String name, String base64) {
        // The path is the expense invoice folder, then expenseId, "/" and the name; the MIME
        // decoder accepts base64 that is broken into lines.
        return StringUtils.isEmpty(base64) ? null : FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("expense") + dto.getExpenseId() + "/" + name, name,
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
    }
}
