package kd.imc.rim.common.utils;

import java.io.InputStream;
import java.util.Date;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

public class FileUploadUtils {
    /** The folder of that kind of invoice file for today, e.g. /rim/snap/20240101/. */
    public static String getInvoiceDir(String kind) {
        // The date part is today's, so files stored on different days go to different folders.
        return "/rim/" + kind + "/" + DateUtils.format(new Date(), "yyyyMMdd") + "/";
    }

    /** Stores the stream at path under that name; returns the stored path. */
    public static String upload(String path, String name, InputStream in) {
        // The returned path is the one to keep and read back later, not the path passed in.
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, in));
    }
}
