/*
 * Builds one log row, stamps it with the current time and saves it at once.
 */
package kd.imc.rim.common.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * What the API did to an expense bill, one rim_expense_log row per call.
 */
public class InvoiceLog {
    public static void insertExpenseLog(String operate, Object expenseId, String expenseNum, String content) {
        DynamicObject log = new DynamicObject("rim_expense_log");
        log.set("operate", operate);
        // A null bill id stays null; any other id is stored in string form, for example 1001L as
        // "1001".
        log.set("expense_id", expenseId == null ? null : expenseId.toString());
        log.set("expense_num", expenseNum);
        log.set("content", content);
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
