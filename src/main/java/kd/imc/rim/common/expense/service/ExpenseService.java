package kd.imc.rim.common.expense.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;

/** Bills: header rim_expense, a rim_expense_relation row per invoice, the bill number on its rim_invoice (expense_num). */
public class ExpenseService {

    /** Creates or replaces the bill and its invoices. */
    public void save(ExpenseDTO dto) {
        statusUpdate(dto);
        DeleteServiceHelper.delete("rim_expense_relation", new QFilter("expense_id", "=", dto.getExpenseId()).toArray());
        for (ExpenseInvoiceDTO item : dto.getInvoiceList()) {
            DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");
            rel.set("expense_id", dto.getExpenseId());
            rel.set("expense_num", dto.getExpenseNum());
            rel.set("entityid", dto.getEntityId());
            rel.set("serial_no", item.getSerialNo());
            rel.set("deduction_amount", item.getDeductionAmount());
            rel.set("expense_amount", item.getExpenseAmount());
            SaveServiceHelper.save(new DynamicObject[]{rel});
            DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,expense_num,org",
                    new QFilter("serial_no", "=", item.getSerialNo()).toArray());
            for (DynamicObject invoice : invoices) {
                invoice.set("expense_num", dto.getExpenseNum());
                if (dto.isUpdateInvoiceOrg() && dto.getOrgId() != null) {
                    invoice.set("org", dto.getOrgId());
                }
            }
            SaveServiceHelper.save(invoices);
        }
    }

    public void billCreate(ExpenseDTO dto) {
        save(dto);
    }

    public void billUpdate(ExpenseDTO dto) {
        save(dto);
    }

    public void statusUpdate(ExpenseDTO dto) {
        DynamicObject header = BusinessDataServiceHelper.loadSingle("rim_expense", "id",
                new QFilter("expense_id", "=", dto.getExpenseId()).toArray());
        if (header == null) {
            header = BusinessDataServiceHelper.newDynamicObject("rim_expense");
            header.set("expense_id", dto.getExpenseId());
        }
        header.set("expense_no", dto.getExpenseNum());
        header.set("entity_id", dto.getEntityId());
        header.set("status", dto.getStatus());
        if (dto.getOrgId() != null) {
            header.set("org", dto.getOrgId());
        }
        SaveServiceHelper.save(new DynamicObject[]{header});
    }
}
