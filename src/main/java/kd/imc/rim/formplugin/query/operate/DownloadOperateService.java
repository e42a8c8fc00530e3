/*
 * Runs the invoice download action in two steps. operate checks the permission and the selection,
 * then opens rim_filetype_selected as a dialog under action id type. When that dialog returns
 * data, closedCallBack passes its downOriginalTypes and the list's current selection to
 * InvoiceFileDownloadService, which builds and downloads the zip.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.downloadcenter.InvoiceFileDownloadService;

import org.apache.commons.collections.CollectionUtils;

/** download_invoice: the file types chosen in a dialog, of the selected invoices. */
public class DownloadOperateService extends InvoiceOperateService {

    public DownloadOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // The permission item checked is this service's type.
        if (!checkPermission()) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("无“发票主表”的“发票下载”权限，请联系管理员。",
                    "DownloadOperateService_0", "imc-rim-formplugin"));
            return;
        }
        ListSelectedRowCollection selected = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selected)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DownloadOperateService_1",
                    "imc-rim-formplugin"), 2000);
            return;
        }
        // More than 2000 selected rows are refused; exactly 2000 is allowed.
        if (selected.size() > 2000) {
            plugin.getView().showTipNotification(ResManager.loadKDString("选择超过2000", "DownloadOperateService_2",
                    "imc-rim-formplugin"));
            return;
        }
        // type serves as the action id, and closedCallBack compares the returned action id against
        // it.
        ViewUtil.openDialog(plugin, null, "rim_filetype_selected", type);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Null return data means the dialog closed without a choice, so nothing is downloaded.
        if (type.equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // The selection is read again at close time, so the rows selected now are the ones
            // downloaded, not those checked in operate.
            InvoiceFileDownloadService.downloadFile(plugin, type,
                    ((IListView) plugin.getView()).getSelectedRows().getPrimaryKeyValues(),
                    (String) data.get("downOriginalTypes"));
        }
    }
}
