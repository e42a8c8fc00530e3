/*
 * Handles the progress-window button. operate only defers to the base service, and closedCallBack
 * reacts when a child form closes. If the returned JSON has viewLog set to "1" and carries batch
 * numbers, it opens a list of log records filtered to those batch numbers in a new main tab.
 * Afterwards it refreshes the current view.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * @description: 查看日志
 */
public class RimProgressOperateService extends InvoiceOperateService {

    private static Log LOGGER = LogFactory.getLog(RimProgressOperateService.class);

    public RimProgressOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        super.operate();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null) {
            // Any non-null return data must be a fastjson JSONObject carrying viewLog and, when
            // logs are wanted, a batchNolist array.
            JSONObject jsonObject = (JSONObject) returnData;
            String viewLog = jsonObject.getString("viewLog");
            if ("1".equals(viewLog)) {
                JSONArray jsonArray = jsonObject.getJSONArray("batchNolist");
                // A missing or empty batch list returns here, which also skips the refresh at the
                // end.
                if (CollectionUtils.isEmpty(jsonArray)) {
                    LOGGER.info("不存在批次号数据，不跳转到log日志");
                    return;
                }
                ListShowParameter showParameter = new ListShowParameter();
                List<QFilter> filters = Lists.newArrayList();
                // The log list shows only records whose batch_no is one of the returned batch
                // numbers.
                QFilter filter = new QFilter("batch_no", "in",jsonArray);
                filters.add(filter);
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                listFilterParameter.setQFilters(filters);
                showParameter.setListFilterParameter(listFilterParameter);
                showParameter.setFormId("bos_list");
                showParameter.setBillFormId("rim_select_log_layout2");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // Closing the log list calls back into the same plugin under the same action id.
                CloseCallBack closeCallBack = new CloseCallBack(plugin, closedCallBackEvent.getActionId());
                showParameter.setCloseCallBack(closeCallBack);
                plugin.getView().showForm(showParameter);
            }
        }
        // Refresh runs when there is no return data, when viewLog is not "1", and after the log
        // list is opened; only the empty-batch case skips it.
        plugin.getView().invokeOperation("refresh");
    }
}
