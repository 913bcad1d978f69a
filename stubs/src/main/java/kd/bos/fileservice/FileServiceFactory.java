// Stand-in for the host platform: the attachment file service. Files are kept under target/files
// (system property kd.files.dir); a url is the file's path, relative ones under that folder.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;

public class FileServiceFactory {
    private static final FileService ATTACHMENTS = url -> new FileInputStream(file(url));

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }

    /** The file a url names: the path itself, or else the path under the files folder. */
    public static File file(String url) {
        File f = new File(url);
        return f.isAbsolute() || f.exists() ? f : new File(System.getProperty("kd.files.dir", "target/files"), url);
    }
}
