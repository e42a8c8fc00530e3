/*
 * Builds the file URLs for one uploaded invoice file. PDF and OFD files get a JPG snapshot of the
 * first page, rendered from the PDF (for OFD, the PDF converted from it) and stored in the snap
 * invoice directory under the file hash. Image files reuse the uploaded path for both the image
 * and the snapshot.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import java.util.concurrent.Callable;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.imc.rim.common.invoice.file.FileConvertService;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

/** The file fields of an uploaded invoice file by type ("1" pdf, "4" ofd, else image): pdfUrl, ofdUrl, imageUrl, snapshotUrl. */
public class FileUploadAndSignTask implements Callable<JSONObject> {
    private final String path;
    private final byte[] content;
    private final String fileType;
    private final String fileHash;

    public FileUploadAndSignTask(String path, byte[] content, String fileName, String fileType, String fileHash,
            boolean needSign, String source, RequestContext context) {
        this.path = path;
        this.content = content;
        this.fileType = fileType;
        this.fileHash = fileHash;
    }

    @Override
    public JSONObject call() throws Exception {
        JSONObject result = new JSONObject();
        String image = path;
        if ("1".equals(fileType) || "4".equals(fileType)) {
            // For OFD, the content is converted to a PDF whose location becomes pdfUrl; for PDF,
            // the uploaded path already is that location.
            String pdfUrl = "1".equals(fileType) ? path : FileConvertUtils.ofd2pdf(content);
            result.put("pdfUrl", pdfUrl);
            result.put("ofdUrl", "4".equals(fileType) ? path : null);
            // The PDF bytes are fetched back from pdfUrl rather than taken from content, since for
            // OFD the content is not a PDF.
            image = new FileConvertService().pdf2imageByte(FileUtils.getAttachmentByte(pdfUrl),
                    FileUploadUtils.getInvoiceDir("snap") + fileHash + ".jpg");
        }
        // Both keys get the same value: the snapshot for PDF or OFD, the original path otherwise.
        result.put("imageUrl", image);
        result.put("snapshotUrl", image);
        return result;
    }
}
