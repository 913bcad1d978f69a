// Stand-in for the host platform: the errors of an HR import run, by sheet and start row; a row
// with an error is left out of the submit operation.
package kd.hr.impt.common.dto;

import java.util.concurrent.ConcurrentHashMap;

public class ImportLog {
    private final ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> getRowErrors() {
        return rowErrors;
    }

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String msg) {
        rowErrors.computeIfAbsent(sheetName, s -> new ConcurrentHashMap<>())
                .computeIfAbsent(startIndex, i -> new ImportRowErrorLog()).getMessages().add(msg);
    }
}
