/*
 * Rebuilds the per-org totals table from the daily board rows. It reads every board row, folds
 * each one into a single total object per org held in an insertion-ordered map, then deletes every
 * existing total row and saves the new objects. The delete runs only after the whole query has
 * been summed, so the totals are replaced in one pass.
 */
package kd.imc.rim.schedule.inputdata;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The board's totals: one rim_input_data_total row per org, summed over its rim_input_data_board rows. */
public class InputDataBoardJob {
    private static final Log LOGGER = LogFactory.getLog(InputDataBoardJob.class);

    public void run() {
        Map<Long, DynamicObject> byOrg = new LinkedHashMap<>();
        for (DynamicObject day : QueryServiceHelper.query("rim_input_data_board", "org,invoice_num,total_amount", null)) {
            // The first row of an org creates its total object and later rows add into it; board
            // rows of org 1 with 3 and 4 invoices give one total of 7.
            DynamicObject total = byOrg.computeIfAbsent(day.getLong("org"), org -> {
                DynamicObject r = BusinessDataServiceHelper.newDynamicObject("rim_input_data_total");
                r.set("org", org);
                return r;
            });
            total.set("invoice_num", total.getLong("invoice_num") + day.getLong("invoice_num"));
            total.set("total_amount", total.getBigDecimal("total_amount").add(day.getBigDecimal("total_amount")));
        }
        // The null filter removes every total row, so an org that no longer has board rows gets no
        // total after the save.
        DeleteServiceHelper.delete("rim_input_data_total", null);
        SaveServiceHelper.save(byOrg.values().toArray(new DynamicObject[0]));
        LOGGER.info("input data board: totals of " + byOrg.size() + " orgs");
    }
}
