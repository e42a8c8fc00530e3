/*
 * Drives a progress dialog for a batch invoice-checking job. When the form's data is bound, it
 * checks and caches the caller's parameters in the page cache, along with a start time. It then
 * sums the rows to show a total and starts a background task on a shared pool. While the bar
 * polls, the shown percentage is estimated from elapsed time, up to 90. It jumps to 100 once the
 * page cache holds a finish flag of "1". Closing the page or clicking the log button writes a
 * short-lived stop flag into the shared cache for the first batch number.
 */
package kd.imc.rim.formplugin.progress;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.RimProgressConstant;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.process.RimProgressTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class RimProcessPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static Log LOGGER = LogFactory.getLog(RimProcessPlugin.class);

    private static final String CTRL_PRO_KEY = "rim_progressbarap";
    private static final String START_TIME = "start_time";
    public static final String FINISH_FLAG = "finishFlag";
    public static final String TITLE = "title";
    public static final String SUM_TIP = "sum_tip";
    public static final String CURRENT_PROGRESS = "current_progress";

    public static final String VIEW_LOG = "view_log";


    /**
     * Static pool shared by every instance of this plugin, so at most six progress tasks run at
     * once across all open dialogs; further tasks wait in the pool.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool(
            "Thread-RimProcessPlugin", 6);


    /**
     * The bar must have this plugin as listener for onProgress to be called, and view_log must be
     * registered for click to fire.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = getView().getControl(CTRL_PRO_KEY);
        bar.addProgressListener(this);
        this.addClickListeners(VIEW_LOG);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // Fails on an empty map or when any key in RimProgressConstant.mustHaveParam is absent or
        // null, so the dialog never starts a task with partial input.
        if (!checkParam(customParams)) {
            LOGGER.info("customParams", customParams.toString());
            throw new MsgException(ErrorType.FAIL.getCode(),ResManager.loadKDString("必传字段缺失","RimProcessPlugin_0",
                    "imc-rim-formplugin",new Object[0]));
        }
        IPageCache pageCache = this.getView().getPageCache();
        String batchNoListStr = (String) customParams.get("batchNolist");
        LOGGER.info("RimProcessPlugin，batchNolist--" + batchNoListStr);
        pageCache.put("batchNolist", batchNoListStr);
        String entityName = (String) customParams.get("entityName");
        String statusFieldName = (String) customParams.get("statusFieldName");
        String handlingStatusListStr = (String) customParams.get("handlingStatusList");
        String filterFieldName = (String) customParams.get("filterFieldName");
        String title = (String) customParams.get(TITLE);
        ProgressBar bar = this.getControl(CTRL_PRO_KEY);
        // Stored at second precision in this exact pattern because getProgress parses it back with
        // the same pattern; a different format would make LocalDateTime.parse throw.
        pageCache.put(START_TIME, DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));

        JSONArray jsonArray = JSON.parseArray(batchNoListStr);
        // batchNolist is expected to be a JSON array string; its elements become the values of an
        // "in" filter on the caller-named field.
        QFilter filter = new QFilter(filterFieldName, "in", jsonArray);

        DynamicObjectCollection countResult = QueryServiceHelper.query(entityName, "total_num, success_num", new QFilter[]{filter});

        int totalNum = 0;
        // Only total_num is summed; an empty result leaves the tip at 0.
        for (DynamicObject dynamicObject : countResult) {
            totalNum = totalNum + dynamicObject.getInt("total_num");
        }

        String sumTip = String.format(ResManager.loadKDString("共%1$s份发票勾选中...", "RimProcessPlugin_2","imc-rim-formplugin",new Object[0]), totalNum);
        if (StringUtils.isNotBlank(sumTip)) {
            Label label = this.getControl(SUM_TIP);
            label.setText(sumTip);
        }

        if(StringUtils.isNotBlank(title)){
            Label label = this.getControl(TITLE);
            label.setText(title);
        }

        // 初始化进度
        int progress = 0;
        Label currentProgressControl = this.getControl(CURRENT_PROGRESS);
        currentProgressControl.setText(String.valueOf(progress) + "%");
        bar.setPercent(progress);
        bar.start();
        // These keys are read back from the page cache on later requests; removeCache clears all
        // but batchNolist, which the stop logic in beforeClosed and click still needs.
        pageCache.put("batchNolist", batchNoListStr);
        pageCache.put("entityName", entityName);
        pageCache.put("statusFieldName", statusFieldName);
        pageCache.put("handlingStatusList", handlingStatusListStr);
        pageCache.put("filterFieldName", filterFieldName);

        // 开始请求后台处理任务
        String rimProgressTaskTime = ImcConfigUtil.getValue("rim_deduction", "rim_progress_task_time");
        // Fallback used when the config value is missing or not a whole number, since Long.valueOf
        // throws NumberFormatException for both null and non-numeric text.
        Long runTime = 600000L;
        try {
            runTime = Long.valueOf(rimProgressTaskTime);
        } catch (NumberFormatException numberFormatException) {
            LOGGER.info("类型转换异常");
        }
        // The task gets the page id so it can reach this page's cache, which is where getProgress
        // and onProgress read the finish flag and counts.
        RimProgressTask rimProgressTask = new RimProgressTask(RequestContext.get(), this.getView().getPageId(), runTime);
        threadPool.execute(rimProgressTask);
    }

    private boolean checkParam(Map<String, Object> customParams) {
        if (MapUtils.isEmpty(customParams)) {
            return false;
        }
        // Each required name must map to a non-null value; the first miss returns false.
        for (String fieldName : RimProgressConstant.mustHaveParam) {
            if (customParams.containsKey(fieldName) && !Objects.isNull(customParams.get(fieldName))) {
                continue;
            }
            return false;
        }
        return true;
    }


    /**
     * Called on each poll of the progress bar. When the estimate reaches 100, the summary counts
     * come from the totalNum, successNum and failNum page-cache keys, and these may be null if
     * nothing wrote them. The bar is then stopped and the job's cache keys are cleared.
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        ProgressBar bar = this.getControl(CTRL_PRO_KEY);
        int progress = getProgress();
        LOGGER.info("progress" + progress);
        if (progress >= 100) {
            Label label = this.getControl(SUM_TIP);
            IPageCache pageCache = this.getView().getPageCache();
            String totalNum = pageCache.get("totalNum");
            String successNum = pageCache.get("successNum");
            String failNum = pageCache.get("failNum");
            label.setText(String.format(ResManager.loadKDString("共%1$s份发票勾选结束，勾选成功%2$s份，勾选失败%3$s份", "RimProcessPlugin_1","imc-rim-formplugin",new Object[0]), totalNum, successNum, failNum));
            evt.setProgress(100);
            bar.stop();
            this.removeCache();
        } else {
            evt.setProgress(progress);
        }
        // The label shows the raw estimate, which at completion is exactly 100 because getProgress
        // returns 100 in that case.
        Label currentProgressControl = this.getControl(CURRENT_PROGRESS);
        currentProgressControl.setText(String.valueOf(progress) + "%");
    }

    private void removeCache() {
        this.getView().getPageCache().remove(START_TIME);
        this.getView().getPageCache().remove(FINISH_FLAG);
        this.getView().getPageCache().remove("entityName");
        this.getView().getPageCache().remove("statusFieldName");
        this.getView().getPageCache().remove("handlingStatusList");
        this.getView().getPageCache().remove("filterFieldName");
    }

    /**
     * Returns 100 when the finish flag is "1" or when the start time is gone, for example after
     * removeCache, so later polls stay at 100.
     */
    private int getProgress() {
        String finishFlag = this.getView().getPageCache().get(FINISH_FLAG);
        if("1".equals(finishFlag)){
            return 100;
        }
        String startTime = this.getView().getPageCache().get(START_TIME);
        if (StringUtils.isBlank(startTime)) {
            return 100;
        } else {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDateTime startDate = LocalDateTime.parse(startTime, formatter);
            LocalDateTime now = LocalDateTime.now();
            return calculateProgress(startDate, now);
        }
    }

    /**
     * Maps elapsed time linearly onto 0 to 90 over four minutes and then holds at 90, so only the
     * finish flag can push the bar to 100. For example, 120 s gives 120/240 × 90 = 45, 239 s gives
     * 89.625, truncated to 89, and 240 s or more gives 90.
     */
    public static int calculateProgress(LocalDateTime startDate, LocalDateTime endDate) {
        // 计算时间差
        Duration duration = Duration.between(startDate, endDate);
        long fourMinutesInSeconds = 4 * 60; // 4分钟的秒数
        // getSeconds drops the fractional part, so progress moves in whole-second steps.
        long elapsedSeconds = duration.getSeconds();

        // 判断是否超过 4 分钟
        if (elapsedSeconds >= fourMinutesInSeconds) {
            return 90;
        }

        // 计算进度比例
        double progressPercent = (double) elapsedSeconds / fourMinutesInSeconds;

        // 返回进度，最大为 90
        return (int) (progressPercent * 90);
    }

    /**
     * Only the first batch number in the array is used as the stop key. The flag is written only
     * when none exists, so repeated calls do not extend an existing flag's 60-unit lifetime.
     */
    public void stopRimTaskByBatchNo(String batchNoListStr) {
        if (StringUtils.isNotBlank(batchNoListStr)) {
            JSONArray batchNos = JSONArray.parseArray(batchNoListStr);
            if (CollectionUtils.isNotEmpty(batchNos)) {
                String batchNo = batchNos.getString(0);
                // 放一个60秒的取消缓存
                if (StringUtils.isBlank(CacheHelper.get("progressStopFlag" + batchNo))) {
                    CacheHelper.put("progressStopFlag" + batchNo, "1", 60);
                }

            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        // After showLogPage has removed batchNolist, this lookup is blank and nothing more is
        // flagged.
        String batchNoListStr = this.getView().getPageCache().get("batchNolist");
        // 直接操作此关闭页面的操作停用任务
        stopRimTaskByBatchNo(batchNoListStr);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();

        // The stop flag is set before the key is checked, so a click on any control registered
        // here stops the task.
        String batchNoListStr = this.getView().getPageCache().get("batchNolist");
        stopRimTaskByBatchNo(batchNoListStr);
        // 查看日志
        if(StringUtils.equals(VIEW_LOG, control.getKey())){
            this.showLogPage(control.getKey());
        }
    }

    /**
     * 查看日志
     *
     * @param itemKey
     */
    private void showLogPage(String itemKey) {
        // batchNolist is removed before closing so that the beforeClosed handler triggered by
        // close finds nothing. The parent receives viewLog "1", the clicked key and the batch
        // numbers as a JSON array. The page closes even when the list is blank.
        String batchNoListStr = this.getView().getPageCache().get("batchNolist");
        this.getView().getPageCache().remove("batchNolist");
        if (StringUtils.isNotBlank(batchNoListStr)) {
            JSONArray jsonArray = JSON.parseArray(batchNoListStr);
            JSONObject resultObject = new JSONObject();
            resultObject.put("viewLog", "1");
            resultObject.put("itemKey", itemKey);
            resultObject.put("batchNolist", jsonArray);
            this.getView().returnDataToParent(resultObject);
            this.removeCache();
        }
        this.getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Sets a page-level stopFlag whenever a child form closed from this page returns.
        this.getView().getPageCache().put("stopFlag","1");
    }
}
