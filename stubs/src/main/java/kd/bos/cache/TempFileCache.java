// Stand-in for the host platform's temporary file cache (kd.bos); files kept in memory by url, not the platform's code.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.compress.utils.IOUtils;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the bytes and returns the url to read them back; the timeout is not enforced. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + name;
        try {
            files.put(url, IOUtils.toByteArray(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    /** The file kept under that url, or null. */
    public InputStream getInputStream(String url) {
        byte[] bytes = files.get(url);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}
