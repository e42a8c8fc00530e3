/*
 * List plugin for invoice file records (entity rim_invoice_file). A hyperlink on a column whose
 * field name ends in "url" opens an attachment preview of the stored address instead of the list's
 * default navigation. The "createimage" item regenerates PDF and snapshot images for the selected
 * rows. For each row, an OFD file, when present, is converted to PDF first and the snapshot is
 * taken from the resulting PDF; otherwise the snapshot comes straight from an existing PDF.
 * Changed records are saved one at a time, and an exception on any row stops processing of the
 * rows after it.
 */
package kd.imc.rim.formplugin.collector;

import java.io.InputStream;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.file.FileConvertService;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.lang3.StringUtils;

public class InvoiceFileListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject event) {
    }

    /**
     * Fires for list hyperlink clicks; fields whose name does not end in "url" keep the platform's
     * default handling.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        //下载地址都是以url结尾，先通过字段名信息获取对应的下载地址
        if (fieldName.endsWith("url")) {
            //取消列表平台跳转，改为打开附件预览地址
            args.setCancel(true);
            BillList billList = this.getControl("billlistap");
            ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
            // The key comes from the row focused at click time, and the query reads only the
            // clicked column, whose value is the address to preview.
            Object pk = currentSelectedRowInfo.getPrimaryKeyValue();
            //查询获取文件地址
            DynamicObject object = QueryServiceHelper.queryOne("rim_invoice_file",
                    fieldName, new QFilter[]{new QFilter("id", "=", pk)});
            this.getView().openUrl(UrlServiceUtils.getAttachmentPreviewUrl(object.getString(fieldName)));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("createimage".equals(evt.getItemKey())) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection collection = billList.getSelectedRows();
            Object[] pkValues = collection.getPrimaryKeyValues();
            // With nothing selected, a tip is shown for 4000 ms and no records are loaded.
            if (pkValues.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u9009\u62e9\u6587\u4ef6", "InvoiceFileListPlugin_0", "imc-rim-formplugin"), 4000);
                return;
            }
            //生成snapShot的前提是ofd_url和pdf_url中有一个有值
            DynamicObject[] fileCollection = BusinessDataServiceHelper.load("rim_invoice_file", "id,pdf_url,ofd_url,image_url,snapshot_url",
                    new QFilter[]{new QFilter("id", "in", pkValues)});
            FileConvertService fileConvertService = new FileConvertService();
            for (DynamicObject obj : fileCollection) {
                // needUpdate marks whether this row changed and must be saved, and each row is
                // saved on its own.
                boolean needUpdate = false;
                // trimToEmpty turns null into an empty string, so the emptiness checks treat null,
                // empty and blank-only values alike.
                String pdfUrl = StringUtils.trimToEmpty(obj.getString("pdf_url"));
                String ofdUrl = StringUtils.trimToEmpty(obj.getString("ofd_url"));
                String snapshotUrl = StringUtils.trimToEmpty(obj.getString("snapshot_url"));
                try {
                    if (!StringUtils.isEmpty(ofdUrl)) {
                        // OFD branch: the stored file is read through the attachment service,
                        // decoded, and turned into bytes, which the conversion below uses.
                        try (InputStream fileInputStream = UrlServiceUtils
                                .getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(ofdUrl))) {
                            byte[] fileContent = FileUtils.getByte(fileInputStream);
                            // With an existing PDF address, the conversion is given a file name
                            // built from the MD5 hex of that address plus ".pdf", and pdf_url is
                            // replaced only on a non-empty result. This branch does not set
                            // needUpdate, so the row is saved only if the snapshot step succeeds.
                            if (!StringUtils.isEmpty(pdfUrl)) {
                                String convertedPdfUrl = FileConvertUtils.ofd2pdf(fileContent,
                                        MD5.md5Hex(pdfUrl) + ".pdf", pdfUrl);
                                // The address is replaced only when conversion returns a
                                // result.
                                if (StringUtils.isNotEmpty(convertedPdfUrl)) {
                                    obj.set("pdf_url", convertedPdfUrl);
                                }
                            } else {
                                // When there is no PDF yet, the converted address is stored even
                                // if it is empty, and the row is marked for saving.
                                String pdfNewUrl = FileConvertUtils.ofd2pdf(fileContent);
                                obj.set("pdf_url", pdfNewUrl);
                                needUpdate = true;
                            }
                            //这里加载新地址
                            pdfUrl = obj.getString("pdf_url");
                            if (StringUtils.isNotEmpty(pdfUrl)) {
                                // The snapshot path is the "snap" invoice directory plus the MD5
                                // hex of the PDF address plus ".jpg", so the same PDF address
                                // always maps to the same image path.
                                String path = FileUploadUtils.getInvoiceDir("snap") + MD5.md5Hex(pdfUrl) + ".jpg";
                                String image = fileConvertService.pdf2imageByte(FileUtils.getAttachmentByte(pdfUrl), path);
                                if (StringUtils.isNotEmpty(image)) {
                                    obj.set("snapshot_url", image);
                                    // snapshot_url and image_url both receive the same generated
                                    // image address.
                                    obj.set("image_url", image);
                                    needUpdate = true;
                                }
                            }
                        }
                    } else {
                        // Without an OFD, a snapshot is made only from an existing PDF. Rows with
                        // neither file are left unchanged but still get the success tip.
                        if (!StringUtils.isEmpty(pdfUrl)) {
                            String path = FileUploadUtils.getInvoiceDir("snap") + MD5.md5Hex(pdfUrl) + ".jpg";
                            snapshotUrl = fileConvertService.pdf2imageByte(FileUtils.getAttachmentByte(pdfUrl), path);
                            if (StringUtils.isNotEmpty(snapshotUrl)) {
                                obj.set("snapshot_url", snapshotUrl);
                                obj.set("image_url", snapshotUrl);
                                needUpdate = true;
                            }
                        }
                    }
                    if (needUpdate) {
                        SaveServiceHelper.save(new DynamicObject[]{obj});
                    }
                } catch (Exception ex) {
                    // Any exception is wrapped in a KDBizException, which ends the loop; rows
                    // saved before this one stay saved.
                    throw new KDBizException(ex,
                            new ErrorCode(ResManager.loadKDString("\u751f\u6210\u5feb\u7167\u5931\u8d25", "InvoiceFileListPlugin_2", "imc-rim-formplugin"),
                                    ResManager.loadKDString("\u751f\u6210\u5feb\u7167\u5931\u8d25", "InvoiceFileListPlugin_2", "imc-rim-formplugin")));
                }
                // The tip is shown inside the loop, once for each row that completes.
                this.getView().showTipNotification(ResManager.loadKDString("\u64cd\u4f5c\u6210\u529f", "InvoiceFileListPlugin_4", "imc-rim-formplugin"), 4000);
            }
        }
    }
}
