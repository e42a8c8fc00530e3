package kd.imc.rim.common.utils.itextpdf;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlServiceUtils {
    /** The address that previews a stored file: /preview?path=<the file service path, url-encoded>. */
    public static String getAttachmentPreviewUrl(String path) {
        try {
            // Encoding keeps the path's characters from breaking the query string, e.g.
            // "/rim/pdf/a b.pdf" becomes "%2Frim%2Fpdf%2Fa+b.pdf".
            return "/preview?path=" + URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported on every Java platform.
            throw new IllegalStateException(e);
        }
    }

    /** Stored files are kept as they are, so the stream is returned unchanged. */
    public static InputStream getAttachmentDecodedStream(InputStream in) {
        return in;
    }
}
