package kd.imc.rim.common.expense.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

/** The bill's image (cover) number, kept as a rim_expense_cover row; imageNotify posts bill and covers to the image system. */
public class InvoiceImageNotifyService {

    /** The first cover number of the bill, or null. */
    public static String getImageNumber(String expenseType, String expenseId) {
        // Filtered by both expense_id and entity_id. createImageNumber stores the expense type as
        // entity_id.
        for (DynamicObject row : QueryServiceHelper.query(ExpenseService.COVER, "number",
                new QFilter("expense_id", "=", expenseId).and("entity_id", "=", expenseType).toArray())) {
            // Rows with a blank number are skipped, e.g. covers saved without a coverNo.
            if (StringUtils.isNotBlank(row.getString("number"))) {
                return row.getString("number");
            }
        }
        return null;
    }

    /** A new cover number, YX + date + sequence, kept on the bill as a pdf cover row without a file. */
    public static String createImageNumber(String expenseId, String expenseNum, String userId, String orgId,
            String expenseType) {
        String number = UUID.getNumber("YX" + DateUtils.format(new Date(), "yyyyMMdd"), ExpenseService.COVER,
                ExpenseService.COVER);
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ExpenseService.COVER);
        row.set("expense_id", expenseId);
        row.set("entity_id", expenseType);
        row.set("number", number);
        // A pdf cover row with no url reserves the number before any file exists.
        // ExpenseService.save drops this row when the DTO brings covers.
        row.set("file_type", 1);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return number;
    }

    /** Posts {expenseId, expenseNum, expenseType, coverNos} to the image system; its refusal is a FAIL. */
    public static void imageNotify(ExpenseDTO dto) {
        List<String> coverNos = new ArrayList<>();
        if (dto.getCoverDTOList() != null) {
            // A null cover list sends an empty coverNos array, not null.
            dto.getCoverDTOList().forEach(cover -> coverNos.add(cover.getCoverNo()));
        }
        JSONObject body = new JSONObject();
        body.put("expenseId", dto.getExpenseId());
        body.put("expenseNum", dto.getExpenseNum());
        body.put("expenseType", dto.getExpenseType());
        body.put("coverNos", coverNos);
        JSONObject answer = AwsFpyService.newInstance().post("/image/notify", body);
        // A null answer also fails. The message then shows null as the description.
        if (!ResultContant.isSuccess(answer)) {
            throw new MsgException(ErrorType.FAIL.getCode(), String.format(ResManager.loadKDString(
                    "影像系统未接收单据：%1$s", "InvoiceImageNotifyService_0", "imc-rim-formplugin"),
                    answer == null ? null : answer.getString("description")));
        }
    }
}
