/*
 * Drives the progress window for a batch of deduction rows through the scripted runner. A helper
 * loads two rows of the test's batch and an unrelated batch X, then opens the invoice list. The
 * window is then either ticked until its rows leave the handling statuses or closed early. Its
 * work runs on a thread pool, so each test waits for the pool before reading the results.
 */
package kd.imc.rim.formplugin.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.mvc.cache.PageCache;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;

class RimProcessPluginTest {

    /** Opens the rim_invoice list over batch rows (two of the batch in handling statuses 1 and 3). */
    private static Runner list(String batch) {
        Runner r = new Runner();
        // Replacing 'B' gives each test its own batch number and so its own stop-flag cache key.
        // Batch X never matches the filter, so only the B rows, with 10 and 4 invoices, count.
        r.load(JSONObject.parseObject(("{context:{settings:[{group:'rim_deduction',key:'rim_progress_task_time',value:'10000'}]},"
                + "data:{rim_deduct_batch:[{batch_no:'B',status:'1',total_num:10,success_num:6},"
                + "{batch_no:'B',status:'3',total_num:4,success_num:4},{batch_no:'X',status:'1',total_num:100}]}}")
                .replace("'B'", "'" + batch + "'")));
        step(r, "{open:'rim_invoice'}");
        return r;
    }

    private static String open(Runner r, String batch) {
        return step(r, "{open:'rim_progress',callback:'rim_progress_window',params:{batchNolist:'[\"" + batch + "\"]',"
                + "entityName:'rim_deduct_batch',statusFieldName:'status',handlingStatusList:'[\"1\",\"3\"]',filterFieldName:'batch_no'}}");
    }

    private static String step(Runner r, String step) {
        return r.step(JSONObject.parseObject(step)).toString();
    }

    @Test
    void followsTheBatchUntilDoneThenViewLogOpensTheLog() {
        Runner r = list("B1");
        // Only batchNolist is given, so the window reports missing required fields.
        assertTrue(step(r, "{open:'rim_progress',callback:'rim_progress_window',params:{batchNolist:'[\"B1\"]'}}")
                .contains("必传字段缺失"));
        step(r, "{close:null}");
        // 14 is 10 plus 4, the total_num of the two B1 rows.
        assertTrue(open(r, "B1").contains("共14份发票勾选中..."));
        // Backdates the page's start time by two minutes before the tick that is expected to
        // report 45 percent.
        new PageCache(View.top().getPageId()).put("start_time",
                DateUtils.format(new Date(System.currentTimeMillis() - 120000L), "yyyy-MM-dd HH:mm:ss"));
        assertTrue(step(r, "{tick:1}").contains("\"percent\":45"));
        // Moves every row out of handling statuses 1 and 3, so the next check finds the batch
        // done.
        for (DynamicObject row : Store.rows("rim_deduct_batch")) {
            row.set("status", "2");
            Store.put(row);
        }
        assertTrue(ThreadPools.awaitAll(3000L));
        String done = step(r, "{tick:1}");
        // Success 10 is 6 plus 4 from the two rows; the 4 failures are 14 minus 10.
        assertTrue(done.contains("共14份发票勾选结束，勾选成功10份，勾选失败4份") && done.contains("\"percent\":100"), done);
        String log = step(r, "{click:'view_log'}");
        assertTrue(log.contains("{\"viewLog\":\"1\",\"itemKey\":\"view_log\",\"batchNolist\":[\"B1\"]}"), log);
        assertTrue(log.contains("\"billFormId\":\"rim_select_log_layout2\",\"filters\":[\"batch_no in [\\\"B1\\\"]\"]"), log);
        assertTrue(log.contains("\"key\":\"refresh\""), log);
        // After view_log the invoice list is again the top view.
        assertEquals("rim_invoice", View.top().getFormShowParameter().getFormId());
    }

    @Test
    void closingWritesTheStopFlagWhichEndsTheTask() {
        Runner r = list("B2");
        open(r, "B2");
        // Taken before closing, because the page's cache is read after the window has gone.
        PageCache cache = new PageCache(View.top().getPageId());
        step(r, "{close:null}");
        assertEquals("1", CacheHelper.get("progressStopFlagB2"));
        // the rows are still handling and the run time is 10 s: only the stop flag ends the task this soon
        assertTrue(ThreadPools.awaitAll(2500L));
        assertEquals("1", cache.get("finishFlag"));
        assertEquals("14/10/4", cache.get("totalNum") + "/" + cache.get("successNum") + "/" + cache.get("failNum"));
    }
}
