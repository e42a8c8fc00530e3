// Stand-in for the host platform's file service (kd.bos); files in a folder on disk, not the platform's code.
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.KDBizException;

/** Path "/a/b.pdf" is file a/b.pdf under folder rim.files.dir (system property; default target/files). */
public class FileService {

    private static File file(String path) {
        return new File(System.getProperty("rim.files.dir", "target/files"), path.replaceFirst("^/+", ""));
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path).toPath());
        } catch (IOException e) {
            throw new KDBizException("file not found: " + path);
        }
    }

    /** Stores the item's stream under its path and returns that path. */
    public String upload(FileItem item) {
        File target = file(item.getPath());
        try {
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(item.getInputStream(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }
}
