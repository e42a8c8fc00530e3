/*
 * Reads its whole setup from the page cache the progress page wrote: entity name, status and
 * filter field names, batch numbers and the statuses that still count as running. Every second it
 * queries the batch rows again. The totals come from the last query, so they show the rows as they
 * stood when the loop stopped, whatever stopped it.
 */
package kd.imc.rim.process;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.formplugin.progress.RimProcessPlugin;

/**
 * Polls the page's batch rows until none has a status of handlingStatusList (a JSON array), the run time ends or
 * the batch is stopped; then puts totalNum, successNum, failNum and finishFlag "1" into the page's cache.
 */
public class RimProgressTask implements Runnable {
    private final RequestContext context;
    private final String pageId;
    /**
     * The longest polling time in milliseconds, added to the start time.
     */
    private final Long runTime;

    public RimProgressTask(RequestContext context, String pageId, Long runTime) {
        this.context = context;
        this.pageId = pageId;
        this.runTime = runTime;
    }

    @Override
    public void run() {
        // Set first so the cache and query calls on this thread run under the caller's request
        // context.
        RequestContext.set(context);
        PageCache cache = new PageCache(pageId);
        String statusField = cache.get("statusFieldName");
        List<String> handling = JSON.parseArray(cache.get("handlingStatusList"), String.class);
        JSONArray batchNos = JSON.parseArray(cache.get("batchNolist"));
        QFilter filter = new QFilter(cache.get("filterFieldName"), "in", batchNos);
        // The external stop flag is keyed by the first batch number only; with no batches the key
        // is just the prefix.
        String stopKey = "progressStopFlag" + (batchNos.isEmpty() ? "" : batchNos.getString(0));
        long end = System.currentTimeMillis() + runTime;
        DynamicObjectCollection rows;
        while (true) {
            // The query runs again on every pass, so status changes written elsewhere are seen.
            rows = QueryServiceHelper.query(cache.get("entityName"), "total_num,success_num," + statusField, filter.toArray());
            // A row is busy while its status is in the handling list; with handling ["1","2"] and
            // statuses "3" and "2", polling continues.
            boolean busy = rows.stream().anyMatch(r -> handling.contains(r.getString(statusField)));
            // These checks come after the query, so rows always holds a result when the loop ends,
            // even with a run time of zero.
            if (!busy || System.currentTimeMillis() > end || "1".equals(cache.get("stopFlag"))
                    || StringUtils.isNotBlank(CacheHelper.get(stopKey))) {
                break;
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // An interrupt ends polling early, and totals are still written from the last
                // query.
                break;
            }
        }
        int total = rows.stream().mapToInt(r -> r.getInt("total_num")).sum();
        int success = rows.stream().mapToInt(r -> r.getInt("success_num")).sum();
        cache.put("totalNum", String.valueOf(total));
        cache.put("successNum", String.valueOf(success));
        // Failures are whatever did not succeed; total 10 and success 7 give failNum 3.
        cache.put("failNum", String.valueOf(total - success));
        // The finish flag is written after the three counts.
        cache.put(RimProcessPlugin.FINISH_FLAG, "1");
    }
}
