/*
 * Keeps download requests to the invoice cloud as rows: saveInitApplyLog writes pending rows, and
 * executeApply later sends each pending row and records the outcome. Rows move here only from 0 to
 * 1 or 2, and executeApply loads only status 0, so a row that failed is not sent again.
 */
package kd.imc.rim.common.invoice.download;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DateUtils;

/** Download applications (rim_down_apply_log): apply_status 0 pending, 1 applied, 2 failed. */
public class InvoiceApplyLogService {

    /** One pending row per month group ({start, end}). */
    public void saveInitApplyLog(Long orgId, String taxNo, String outputDownload, String invoiceType,
            List<Map<String, Date>> dateList) {
        // Each map must hold the keys start and end; a missing key stores a null date.
        for (Map<String, Date> group : dateList) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("rim_down_apply_log");
            row.set("org", orgId);
            row.set("tax_no", taxNo);
            row.set("output_download", outputDownload);
            row.set("invoice_type", invoiceType);
            row.set("start_date", group.get("start"));
            row.set("end_date", group.get("end"));
            // Status 0 is what executeApply selects, so every row written here is sent on its next
            // run.
            row.set("apply_status", "0");
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /** Sends the pending rows to the invoice cloud; 1 or 2 by its answer, whose description is kept in apply_desc. */
    public void executeApply() {
        DynamicObject[] rows = BusinessDataServiceHelper.load("rim_down_apply_log",
                "id,tax_no,output_download,invoice_type,start_date,end_date,apply_status,apply_desc",
                new QFilter("apply_status", "=", "0").toArray());
        for (DynamicObject row : rows) {
            JSONObject body = new JSONObject();
            body.put("taxNo", row.getString("tax_no"));
            body.put("downType", row.getString("output_download"));
            // The stored type code is turned into the cloud's type name; an unknown code sends
            // null.
            body.put("invoiceType", InputInvoiceTypeEnum.getAwsType(row.getLong("invoice_type")));
            body.put("startDate", DateUtils.format(row.getDate("start_date"), "yyyy-MM-dd HH:mm:ss"));
            body.put("endDate", DateUtils.format(row.getDate("end_date"), "yyyy-MM-dd HH:mm:ss"));
            JSONObject answer = AwsFpyService.newInstance().post("/down/apply", body);
            // Status 1 is set only for an answer with errcode 0000; any other answer gives 2.
            row.set("apply_status", ResultContant.isSuccess(answer) ? "1" : "2");
            row.set("apply_desc", answer.getString("description"));
        }
        // All rows are saved together after the loop, so until then the new statuses exist only in
        // memory.
        SaveServiceHelper.save(rows);
    }
}
