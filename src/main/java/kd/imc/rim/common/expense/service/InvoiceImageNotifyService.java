package kd.imc.rim.common.expense.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.UUID;

/** The bill's image number (rim_expense.image_number); imageNotify posts bill and covers to the image system. */
public class InvoiceImageNotifyService {

    public static String getImageNumber(String expenseType, String expenseId) {
        DynamicObject row = QueryServiceHelper.queryOne("rim_expense", "image_number",
                new QFilter("expense_id", "=", expenseId).toArray());
        return row == null ? null : row.getString("image_number");
    }

    public static String createImageNumber(String expenseId, String expenseNum, String userId, String orgId,
            String expenseType) {
        String number = "YX" + UUID.randomUUID().substring(0, 16).toUpperCase();
        for (DynamicObject bill : BusinessDataServiceHelper.load("rim_expense", "id",
                new QFilter("expense_id", "=", expenseId).toArray())) {
            bill.set("image_number", number);
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
        return number;
    }

    public static void imageNotify(ExpenseDTO dto) {
        JSONObject body = new JSONObject();
        body.put("billId", dto.getExpenseId());
        body.put("billNo", dto.getExpenseNum());
        body.put("billType", dto.getExpenseType());
        body.put("covers", dto.getCoverDTOList());
        AwsFpyService.newInstance().post("/image/notify", body);
    }
}
