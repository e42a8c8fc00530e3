/*
 * Submits download applications for tax-bureau source files of the invoices selected in a list
 * view. It checks permission and selection, loads the chosen rim_invoice rows, and puts each row
 * through a fixed chain of checks: already downloaded, electronic invoice type, invoice date
 * present, buyer tax number present, receiving channel, configured account. Each rejected invoice
 * adds one reason line to a shared message. Accepted invoices are grouped by buyer tax number into
 * JSON arrays and sent in one applyTaxFile call, and the outcome and the collected reasons are
 * then shown in the view.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.invoice.download.RpaFileDownApplyService;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;

public class DownTaxFileOperateService extends InvoiceOperateService {
    /**
     * Stores type and plugin in the inherited fields; operate later casts plugin to
     * AbstractListPlugin, so a plugin of any other kind fails there with a ClassCastException.
     */
    public DownTaxFileOperateService(String type, AbstractFormPlugin plugin) {
        super.type = type;
        super.plugin = plugin;
    }

    @Override
    public void operate() {
        // Permission is checked before anything is read from the view or the database.
        if(!checkPermission()){
            plugin.getView().showErrorNotification(ResManager.loadKDString("无“发票主表”的“下载税局源文件”权限，请联系管理员。","DownTaxFileOperateService_1",
                    "imc-rim-formplugin",new Object[0]));
            return;
        }
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView)listPlugin.getView()).getSelectedRows();

        // An empty selection shows a tip for 2000 ms and returns before any query runs.
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DownTaxFileOperateService_0",
                    "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }

        // Only rows that still exist come back, so collection.size() can be smaller than the
        // selection, and the summary counts use collection.size().
        QFilter idFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice",
                "id,invoice_code,invoice_no,invoice_date,buyer_tax_no,invoice_type,serial_no,buyer_name,saler_tax_no,saler_name,total_amount",
                new QFilter[]{idFilter});
        // All serial numbers go to one lookup, so the loop tests each invoice against the returned
        // set instead of querying once per invoice.
        Object[] serialNos = collection.stream().map(s -> s.getString("serial_no")).toArray();
        Set<String> downloadedTaxFileNos = InvoiceDownHelper.getDownloadedTaxFileNos(serialNos);
        // Key is the buyer tax number and value is the array of request objects for that buyer, so
        // each distinct buyer gets one entry in the single application.
        Map<String, JSONArray> applyFiles = new HashMap<>(8);
        StringBuilder message = new StringBuilder();
        // Counts the invoices added to applyFiles; the summary reports collection.size() minus
        // this value as failures.
        int successNum = 0;
        for(DynamicObject invoice : collection){
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
            String invoiceCode = invoice.getString("invoice_code");
            String invoiceNo = invoice.getString("invoice_no");
            String buyerTaxNo = invoice.getString("buyer_tax_no");
            String serialNo = invoice.getString("serial_no");
            Date invoiceDate = invoice.getDate("invoice_date");
            String buyerName = invoice.getString("buyer_name");
            String salerTaxNo = invoice.getString("saler_tax_no");
            String salerName = invoice.getString("saler_name");
            String totalAmount = DynamicObjectUtil.fieldToString(invoice.get("total_amount"));

            String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
            // The checks run in this order and each rejection appends its reason and continues, so
            // an invoice gets at most one reason: the first check it fails.
            if(downloadedTaxFileNos.contains(serialNo)){
                String msg = String.format(ResManager.loadKDString("发票：%1$s已经下载了税局文件，请勿重复申请。","DownTaxFileOperateService_7",
                        "imc-rim-formplugin",new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
                continue;
            }
            // Only these four types pass; a null type matches none of them and is rejected as
            // well.
            if(!InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                    && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
                    && !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)
                    && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)){
                String msg = String.format(ResManager.loadKDString("发票：%1$s非数电专票或数电普票，不支持下载税局文件。","DownTaxFileOperateService_2",
                        "imc-rim-formplugin",new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
                continue;
            }
            // 开票日期为空或不完整的发票不能申请下载
            if(invoiceDate == null || DateUtils.isTimeZero(invoiceDate)){
                String msg = String.format(ResManager.loadKDString("发票：%1$s开票日期不完整，请先从税局同步数据后重试。","DownTaxFileOperateService_3",
                        "imc-rim-formplugin",new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
                continue;
            }
            // 如果购方税号为空提示
            if(StringUtils.isEmpty(buyerTaxNo)){
                String msg = String.format(ResManager.loadKDString("发票：%1$s购方税号为空，请先重新采集发票后重试。","DownTaxFileOperateService_4",
                        "imc-rim-formplugin",new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
                continue;
            }
            // 校验收票通道
            String dkType = DeductionConstant.getDkType(buyerTaxNo);
            if (!"4".equals(dkType)) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s购方税号%2$s的收票通道非【新电子发票服务平台】，请先到“发票云-基础资料-企业管理-企业信息”配置收票通道。","DownTaxFileOperateService_5",
                        "imc-rim-formplugin",new Object[0]), codeGroup, buyerTaxNo);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
                continue;
            }
            String allEaccount = AllEleAuthUtil.getAllEaccount(buyerTaxNo);
            // A null or empty account means the buyer tax number has no account configured, and
            // the invoice is skipped.
            if (StringUtils.isEmpty(allEaccount)) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s购方税号%2$s未配置数电账号，请先到“发票云-基础资料-企业管理-数电配置”配置收票账号。","DownTaxFileOperateService_6",
                        "imc-rim-formplugin",new Object[0]), codeGroup, buyerTaxNo);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
                continue;
            }
            // The first invoice of a buyer gets a new array, which the put below stores; later
            // invoices of that buyer add to the stored array, so putting it again changes nothing.
            JSONArray invoices = applyFiles.getOrDefault(buyerTaxNo, new JSONArray());
            JSONObject json = new JSONObject();
            json.put("invoiceNo", invoiceNo);
            json.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
            Set<Integer> fileTypeSet = new HashSet<>(1);
            // Every request asks for the single file type -1.
            fileTypeSet.add(-1);
            json.put("fileTypes", fileTypeSet);
            // The date goes into the request with its time of day included.
            json.put("invoiceDate", DateUtils.format(invoiceDate, "yyyy-MM-dd HH:mm:ss"));
            json.put("buyerTaxNo", buyerTaxNo);
            json.put("buyerName", buyerName);
            json.put("salerTaxNo", salerTaxNo);
            json.put("salerName", salerName);
            json.put("totalAmount", totalAmount);
            invoices.add(json);
            applyFiles.put(buyerTaxNo, invoices);
            successNum++;
        }

        String msg = message.toString();
        // applyTaxFile runs only when at least one invoice passed every check, and one call
        // carries the invoices of all buyers.
        if(!ObjectUtils.isEmpty(applyFiles)){
            RpaFileDownApplyService rpaFileDownApplyService = new RpaFileDownApplyService();
            JSONObject rtn = rpaFileDownApplyService.applyTaxFile(applyFiles);
            // On failure only the service's description is shown and the method returns, so the
            // collected per-invoice reasons are not displayed.
            if(!ResultContant.isSuccess(rtn)){
                plugin.getView().showErrorNotification(String.format(ResManager
                        .loadKDString("操作失败:%1$s", "DownTaxFileOperateService_10",
                                "imc-rim-formplugin", new Object[0]), rtn.getString("description")));
                return;
            }

            // With some rejections the counts go in the title and the reasons in the detail; for
            // example 5 loaded rows with 3 accepted give total 5, success 3, failed 2.
            if(StringUtils.isNotEmpty(msg)){
                plugin.getView().showMessage(
                        String.format(ResManager.loadKDString("共%1$s条，下载税局源文件申请成功%2$s条，下载记录请到“发票归集管理-数据同步日志查询”列表中查看。申请失败%3$s条","DownTaxFileOperateService_12",
                                "imc-rim-formplugin",new Object[0]),
                                collection.size(), successNum, collection.size() - successNum),
                        msg,
                        MessageTypes.Default);
            }else {
                // 操作成功，下载记录请到“发票归集管理-数据同步日志查询”列表中查看
                plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功，下载记录请到“发票归集管理-数据同步日志查询”列表中查看",
                        "DownTaxFileOperateService_11",
                        "imc-rim-formplugin",
                        new Object[]{}));

            }
        }else{
            // No invoice passed, so the message shows 0 successes out of collection.size()
            // together with every collected reason.
            ViewUtil.showMessage(
                    plugin,
                    ResManager.loadKDString("下载税局源文件","DownTaxFileOperateService_8",
                            "imc-rim-formplugin", new Object[]{}),
                    msg,
                    0,
                    collection.size()
            );
        }
    }
}
