// Stand-in for the host platform: urls of attachments (a file's full url is its absolute path).
package kd.bos.url;

import kd.bos.fileservice.FileServiceFactory;

public class UrlService {
    public static String getAttachmentFullUrl(String url) {
        return FileServiceFactory.file(url).getAbsolutePath();
    }
}
