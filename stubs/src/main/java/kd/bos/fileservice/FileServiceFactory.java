// Stand-in for the host platform's file service factory (kd.bos); not the platform's code.
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService FILES = new FileService();

    public static FileService getAttachmentFileService() {
        return FILES;
    }
}
