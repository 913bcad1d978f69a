// Stand-in for the host platform: the file service; a file's url is its path.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;

public interface FileService {
    InputStream getInputStream(String url) throws IOException;
}
