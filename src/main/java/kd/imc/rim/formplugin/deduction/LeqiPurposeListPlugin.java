/*
 * Adds the rim_leqi_purpose list's toolbar and operation actions. Three actions are handled:
 * adding invoices, resetting handle status, and processing pending records. "addinvoice" opens a
 * dialog, and its returned parameters become a query filter passed to DeductStatisticsService.
 * "reset" sets the selected records' handle_status back to "0". After a successful "try_handle",
 * each selected record in status "0" becomes a LeqiPurposeServiceTask on a shared three-thread
 * pool. Reset, processing and a non-empty add each end by clearing the selection and reloading
 * billlistap.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.invoice.download.LeqiPurposeServiceTask;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.ViewUtil;

public class LeqiPurposeListPlugin extends AbstractListPlugin {

    private static final String ADD_INVOICE = "addinvoice";
    private static final String CACHE_START_KEY = "LeqiPurposeListPlugin-startFlag";
    private static final int QUERY_SIZE=500;
    private static final int THREADPOOL_SIZE = 3;
    /**
     * Static, so one three-thread pool is shared by every instance of this plugin rather than
     * created per list view.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("LeqiPurposeListPluginTask", THREADPOOL_SIZE);

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (ADD_INVOICE.equals(itemKey)) {
            ViewUtil.openDialog(this, null, "rim_leqi_add_invoice", ADD_INVOICE);
        } else if ("reset".equals(itemKey)) {
            //重置处理状态
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择发票数据再操作", "LeqiPurposeListPlugin_1", "imc-rim-formplugin"));
                return;
            }
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            // Only handle_status and modifytime are loaded. Rows already at "0" are skipped and
            // keep their modifytime, and each changed row is saved on its own.
            DynamicObject[] objects = BusinessDataServiceHelper.load("rim_leqi_purpose", "handle_status,modifytime", qFilter.toArray());
            for (DynamicObject object : objects) {
                if ("0".equals(object.getString("handle_status"))) {
                    continue;
                }
                object.set("handle_status", "0");
                object.set("modifytime",new Date());
                ImcSaveServiceHelper.save(object);
            }
            getView().showSuccessNotification(ResManager.loadKDString("操作完成。", "LeqiPurposeListPlugin_4", "imc-rim-formplugin"));
            refresh();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // A missing or failed operation result stops here, so nothing is submitted.
        if (afterDoOperationEventArgs.getOperationResult() == null || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("try_handle".equals(operateKey)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择发票数据再操作", "LeqiPurposeListPlugin_1", "imc-rim-formplugin"));
                return;
            }
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            // A read-only query is enough because the task receives only the id; rows not in
            // status "0" are not submitted.
            DynamicObjectCollection objects = QueryServiceHelper.query("rim_leqi_purpose", "id,handle_status,modifytime", qFilter.toArray());
            RequestContext requestContext = RequestContext.get();
            int index=0;
            List<Future<Boolean>> futureList = new ArrayList<>(8);
            for (DynamicObject object : objects) {
                if (!"0".equals(object.getString("handle_status"))) {
                    continue;
                }
                // Each task gets the RequestContext captured on this thread, since the work runs
                // on pool threads.
                LeqiPurposeServiceTask task = new LeqiPurposeServiceTask(requestContext,object.get("id"));
                futureList.add(threadPool.submit(task));
                index++;
                CommonUtils.futureWait(futureList,THREADPOOL_SIZE,index);
            }
            // The success notice and refresh come only after this final wait returns.
            CommonUtils.futureWait(futureList,THREADPOOL_SIZE,THREADPOOL_SIZE);
            getView().showSuccessNotification(ResManager.loadKDString("操作完成，请查看列表处理状态。", "LeqiPurposeListPlugin_0", "imc-rim-formplugin"));
            refresh();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (ADD_INVOICE.equals(actionId)) {
            // Empty return data, as from a closed dialog, adds nothing and shows no message;
            // otherwise the data is turned into a JSONObject by a JSON round trip, whatever its
            // runtime type.
            if (!ObjectUtils.isEmpty(returnData)) {
                JSONObject addInvoiceParam = JSONObject.parseObject(JSONObject.toJSONString(returnData));
                int size = addInvoice(addInvoiceParam);
                getView().showSuccessNotification(String.format(ResManager.loadKDString("操作成功，添加了%1$s张发票", "LeqiPurposeListPlugin_2", "imc-rim-formplugin"), size));
            }
        }
    }

    /**
     * Builds a filter from the dialog parameters and returns how many invoices
     * DeductStatisticsService added; empty parameters return 0 without a query.
     */
    private int addInvoice(JSONObject addInvoiceParam) {
        if (ObjectUtils.isEmpty(addInvoiceParam)) {
            return 0;
        }
        Long orgId = addInvoiceParam.getLong("orgId");
        QFilter filter = new QFilter("org", "=", orgId);
        String invoiceNo = addInvoiceParam.getString("invoiceNo");
        String invoiceCode = addInvoiceParam.getString("invoiceCode");
        // The invoice code is filtered only when a number is given; a null code becomes "", so it
        // then matches only empty codes.
        if (StringUtils.isNotEmpty(invoiceNo)) {
            filter.and("invoice_no", "=", invoiceNo.trim());
            filter.and("invoice_code", "=", StringUtils.trimToEmpty(invoiceCode));
        }
        Date startDate = addInvoiceParam.getDate("startDate");
        if (startDate != null) {
            filter.and("invoice_date", ">=", startDate);
        }
        Date endDate = addInvoiceParam.getDate("endDate");
        if (endDate != null) {
            // The end date is made inclusive: for an end day D the filter is invoice_date < D+1,
            // which keeps every time on day D.
            endDate = DateUtils.addDay(endDate, 1);
            filter.and("invoice_date", "<", endDate);
        }
        filter.and("invoice_type", "in", InputInvoiceTypeEnum.getDeductionAllTypes());
        String taxno = addInvoiceParam.getString("taxno");
        if (StringUtils.isNotEmpty(taxno)) {
            filter.and("buyer_tax_no", "=", taxno);
        }
        Date taxperiod = addInvoiceParam.getDate("taxperiod");
        // With a tax period, only invoices of that period with authenticate_flag 1, 2 or 3 match;
        // without one, only flag "0" invoices match.
        if (taxperiod != null) {
            filter.and("tax_period", "=", taxperiod);
            filter.and("authenticate_flag", "in", new String[] { "1", "2", "3" });
        } else {
            filter.and("authenticate_flag", "=", "0");
        }
        int num = DeductStatisticsService.addInvoiceToLqPurposeList(filter, orgId, "");
        // The list is reloaded only when at least one invoice was added.
        if (num > 0) {
            refresh();
        }
        return num;
    }

    private void refresh() {
        BillList billlist = this.getControl("billlistap");
        // Selection is cleared first so rows chosen before the reload don't stay selected.
        billlist.clearSelection();
        billlist.refresh();
    }

}
