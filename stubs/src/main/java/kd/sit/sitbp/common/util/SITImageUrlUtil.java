// Replacement of the SIT base library (kd.sit.sitbp): the full address of a stored image. Images
// live in the stand-in's file store (system property kd.files.dir, default target/files).
package kd.sit.sitbp.common.util;

public class SITImageUrlUtil {
    public static String getImageFullUrl(String relativeUrl) {
        if (relativeUrl == null || relativeUrl.startsWith("http://") || relativeUrl.startsWith("https://")) {
            return relativeUrl;
        }
        String root = System.getProperty("kd.files.dir", "target/files");
        return root + (relativeUrl.startsWith("/") ? "" : "/") + relativeUrl;
    }
}
