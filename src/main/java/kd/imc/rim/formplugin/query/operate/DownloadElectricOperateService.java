/*
 * Exports tax-bureau source files for selected electronic invoices in two steps. operate checks
 * permission, allows at most 2000 selected rows, loads them, and stops with a list of every
 * selected invoice that is not one of four electronic types; otherwise it opens the
 * rim_filetype_selected dialog under the action id type. closedCallBack handles that dialog when
 * it closes with data, reads the chosen downOriginalTypes, and passes the primary keys of the
 * list's current selection to InvoiceFileDownloadService.downloadFile.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.downloadcenter.InvoiceFileDownloadService;

import org.apache.commons.collections.CollectionUtils;

public class DownloadElectricOperateService extends DownloadOperateService {

    private static Log LOGGER = LogFactory.getLog(DownloadElectricOperateService.class);
    /**
     * Delegates to DownloadOperateService, which keeps type and plugin; plugin must be a list
     * plugin because both methods cast it to AbstractListPlugin.
     */
    public DownloadElectricOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    public void operate() {
        if(!checkPermission()){
            plugin.getView().showErrorNotification(ResManager.loadKDString("无“发票主表”的“发票下载”权限，请联系管理员。","DownloadElectricOperateService_4",
                    "imc-rim-formplugin",new Object[0]));
            return;
        }
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;

        ListSelectedRowCollection selectCollection = ((IListView)listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DownloadElectricOperateService_0",
                    "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        // The limit is checked before querying; exactly 2000 rows are still allowed.
        int size = selectCollection.size();
        if (size > 2000) {
            plugin.getView().showTipNotification(ResManager.loadKDString("选择超过2000", "DownloadElectricOperateService_1",
                    "imc-rim-formplugin", new Object[0]));
            return;
        }
        QFilter qFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice",
                "invoice_code,billno,invoice_no,invoice_type",
                new QFilter[]{qFilter});
        StringBuilder message = new StringBuilder();
        // Unlike a per-invoice skip, the loop collects every non-electronic invoice, so the user
        // sees all of them at once, and any single one blocks the whole export.
        for(DynamicObject invoice : collection) {
            long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
            String invoiceCode = invoice.getString("invoice_code");
            String invoiceNo = invoice.getString("invoice_no");

            String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
            if(!InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
            && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
            && !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)
            && !InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)){
                String msg = String.format(ResManager.loadKDString("发票：%1$s非数电发票，只支持导出数电发票文件。","DownloadElectricOperateService_2",
                        "imc-rim-formplugin",new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
        }
        // A non-empty message means at least one invoice failed the type check, so the dialog is
        // never opened.
        if(StringUtils.isNotEmpty(message.toString())){
            plugin.getView().showMessage(ResManager.loadKDString("导出税局数电源文件失败","DownloadElectricOperateService_3",
                            "imc-rim-formplugin",new Object[0]), message.toString(),
                    MessageTypes.Default);
            return;
        }
        // 打开文件类型选择界面
        ViewUtil.openDialog(plugin, null, "rim_filetype_selected", type);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Callbacks from other actions, or a close with null return data, do nothing.
        if(type.equals(actionId) && closedCallBackEvent.getReturnData() != null){
            // The return data must be a Map whose downOriginalTypes value is a String; any other
            // value type throws a ClassCastException on the cast.
            Map<String,Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
            String downOriginalTypes = (String)data.get("downOriginalTypes");
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            // The keys come from the list's selection as it is when the callback runs, not from
            // the rows checked in operate.
            ListSelectedRowCollection selectCollection = ((IListView)listPlugin.getView()).getSelectedRows();
            // 调用发票文件下载服务
            InvoiceFileDownloadService.downloadFile(plugin, type,
                    selectCollection.getPrimaryKeyValues(), downOriginalTypes);
        }
    }

}
