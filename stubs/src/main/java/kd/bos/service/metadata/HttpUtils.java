// Stand-in for the host platform: the log of the platform's service layer.
package kd.bos.service.metadata;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HttpUtils {
    public static final Log logger = LogFactory.getLog(HttpUtils.class);
}
