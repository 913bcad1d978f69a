// Replacement of the SIT base library (kd.sit.sitbp): stores a workbook in the stand-in's file
// store (system property kd.files.dir, default target/files); the URL is the file's path.
package kd.sit.sitbp.business.helper.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Workbook;

public class ExcelHelper {
    public static String storeFile(Workbook wb, String fileName) throws IOException {
        File dir = new File(System.getProperty("kd.files.dir", "target/files"), UUID.randomUUID().toString());
        if (!dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
        return file.getPath();
    }
}
