/*
 * Form for entering an overseas invoice by hand. Clicking "save_btn" runs enterOverseaInvoice,
 * which first builds a JSON map from the form fields and any businessParam passed by the opener
 * (getValueObj). It then adds the first uploaded attachment and its file and snapshot details
 * (putOverseaInvoiceFile) and saves through the InvoiceSaveService for the overseas type. On
 * success, the enriched data and the new main id are returned to the parent form and the form
 * closes. A failure during file handling or saving is logged and leaves the form open with a tip.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.recognitionnew.task.FileUploadAndSignTask;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * 海外发票手工录入
 */
public class OverseaInvoiceCollectEnterPlugin extends AbstractFormPlugin {

    /**
     * 日志
     */
    private static Log logger = LogFactory.getLog(OverseaInvoiceCollectEnterPlugin.class);

    /**
     * 保存按钮
     */
    private static final String submitButton = "save_btn";

    /**
     * 注册
     */
    @Override
    public void registerListener(EventObject event) {
        // Registers this plugin as the save button's click listener so that click receives its
        // events.
        Button submitbutton = getControl(submitButton);
        submitbutton.addClickListener(this);
    }

    /**
     * 事件
     */
    @Override
    public void click(EventObject evt) {
        Control control =(Control)evt.getSource();
        if(submitButton.equals(control.getKey())) {
            enterOverseaInvoice();
        }
    }

    /**
     * 添加文件及快照信息
     */
    private void putOverseaInvoiceFile(JSONObject invoiceData){
        // Only the first attachment in the panel is used. With an empty panel or an empty entry,
        // no file fields are added and the invoice is saved without a file.
        AttachmentPanel panel = this.getControl("attachmentpanelap");
        List<Map<String, Object>> fileInfos = panel.getAttachmentData();
        if(!CollectionUtils.isEmpty(fileInfos)) {
            Map<String, Object> file =  fileInfos.get(0);
            if(!file.isEmpty()){
                String url = (String)file.get("url");
                String name = (String)file.get("name");
                // A file with any other extension is skipped without a message, and the invoice is
                // still saved without file fields.
                if(FileUtils.checkFileType(name,new String[]{"pdf","ofd","jpg","png","jpeg"})){
                    String fileType = FileUtils.getFileType(name);
                    // The panel's url is a temp-cache key. Its content is uploaded to the invoice
                    // directory under the MD5 hex of that url followed by the file name.
                    TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                    try(InputStream inputStream = tempFileCache.getInputStream(url)){
                        String path = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("invoice") + MD5.md5Hex(url) + name, name, inputStream);
                        invoiceData.put("fileType", fileType);
                        // These values are defaults; keys from the sign task result below can
                        // overwrite them.
                        invoiceData.put("originalState", "0");
                        invoiceData.put("fileName", name);
                        // The uploaded file is read back through the attachment service and
                        // decoded, so the bytes match what was stored.
                        try (InputStream fileInputStream = UrlServiceUtils
                                .getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(path))) {
                            byte[] fileContent = FileUtils.getByte(fileInputStream);
                            // 读取不到文件内容时按图片处理，直接使用文件地址
                            if (fileContent == null) {
                                invoiceData.put("fileType", "2");
                                invoiceData.put("imageUrl", path);
                                invoiceData.put("snapshotUrl", path);
                                // Returning here skips the upload-and-sign task, so fileHash is
                                // not set in this case.
                                return;
                            }
                            // The task is run on the current thread by calling call() directly,
                            // using the current RequestContext and the SHA-256 of the content.
                            FileUploadAndSignTask fileUploadAndSignTask = new FileUploadAndSignTask(path, fileContent, name, fileType, FileConvertUtils.getSHA256(fileContent), false, "1", RequestContext.get());

                            JSONObject fileDetail = fileUploadAndSignTask.call();
                            invoiceData.putAll(fileDetail);
                            // fileHash is put after putAll, so it wins over any same-named key in
                            // the task result.
                            invoiceData.put("fileHash", FileConvertUtils.getSHA256(fileContent));
                        }
                    }catch (Exception ex){
                        logger.info("\u6d77\u5916\u53d1\u7968\u624b\u5de5\u5f55\u5165-\u5feb\u7167\u751f\u6210\u5931\u8d25\uff1a{}", ex);
                        // Only the message is kept. enterOverseaInvoice catches this exception, so
                        // the save is not attempted.
                        throw new KDBizException(ex.getMessage());
                    }
                }
            }
        }
    }

    private void enterOverseaInvoice() {
        JSONObject invoiceData = getValueObj();

        // The service is looked up by the overseas type code as a string; if none is found,
        // customParams stays empty and the failure tip is shown.
        InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode() + "");
        // customParams is filled only after a save completes without an exception, and its
        // emptiness is the success test used below.
        Map<String, Object> customParams = new HashMap<>(1);
        if (invoiceSaveService != null) {
            List<Long> invoiceIds = new ArrayList<>(8);
            try {
                // File handling runs before the save so that the file fields are saved with the
                // invoice data.
                this.putOverseaInvoiceFile(invoiceData);

                InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceData);
                // The serial number from getValueObj is replaced by the one the save returns, and
                // invoice_info is added alongside it.
                invoiceData.put("serialNo", saveResult.getSerialNo());
                invoiceData.put("invoice_info", saveResult.getInvoiceInfo());
                // The main id is cast to Long, so the list always holds exactly one id.
                invoiceIds.add((Long) saveResult.getMainId());

                customParams.put("invoice", invoiceData);
                customParams.put("invoiceIds", invoiceIds);
            } catch (Exception ex) {
                logger.info("\u6d77\u5916\u53d1\u7968\u624b\u5de5\u5f55\u5165\u4fdd\u5b58\u5931\u8d25:{}", ex);
            }
        }
        if (customParams.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5904\u7406\u5931\u8d25", "InvSignByExpensePlugin_110", "imc-rim-formplugin"));
        } else {
            // The parent receives a map with "invoice" and "invoiceIds", then this form closes.
            this.getView().returnDataToParent(customParams);
            this.getView().close();
        }
    }

    private JSONObject getValueObj(){

        JSONObject invoiceData = new JSONObject();

        String invoiceNo = (String)this.getModel().getValue("invoiceno");

        // Both dates are formatted as yyyyMMdd, and stay an empty string when the field value is
        // not a Date.
        String invoiceDate = "";
        Object invoiceDateValue = this.getModel().getValue("invoicedate");
        if(invoiceDateValue instanceof Date){
            invoiceDate = DateUtils.format((Date)invoiceDateValue, "yyyyMMdd");
        }

        // Amounts are passed on as BigDecimal exactly as read, and may be null.
        BigDecimal totalAmount = (BigDecimal) this.getModel().getValue("totalamount");
        BigDecimal totalTaxAmount = (BigDecimal) this.getModel().getValue("totaltaxamount");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");

        String buyerName = (String)this.getModel().getValue("buyer_name");
        String salerName = (String)this.getModel().getValue("saler_name");

        String dueDate = "";
        Object dueDateValue = this.getModel().getValue("due_date");
        if(dueDateValue instanceof Date){
            dueDate = DateUtils.format((Date)dueDateValue, "yyyyMMdd");
        }

        invoiceData.put("invoiceType", InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode());
        invoiceData.put("invoiceNo", invoiceNo);
        invoiceData.put("invoiceDate", invoiceDate);

        invoiceData.put("totalAmount", totalAmount);
        invoiceData.put("totalTaxAmount", totalTaxAmount);
        // The currency base-data object is dereferenced directly; its name and primary key are
        // both copied.
        invoiceData.put("currencyName", currency.getString("name"));
        invoiceData.put("currencyId", currency.getPkValue());

        invoiceData.put("buyerName", buyerName);
        invoiceData.put("salerName", salerName);
        invoiceData.put("dueDate", dueDate);
        JSONObject businessParam = null;

        // The opener's businessParam is parsed as JSON and merged after the form values, so its
        // keys override same-named form fields.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(customParams.get("businessParam") != null) {
            businessParam = JSON.parseObject(customParams.get("businessParam").toString());
            invoiceData.putAll(businessParam);
        }
        // A fresh serial number is set last on each call, overriding any serialNo supplied by
        // businessParam.
        invoiceData.put("serialNo", UUID.randomUUID());
        return invoiceData;
    }
}
