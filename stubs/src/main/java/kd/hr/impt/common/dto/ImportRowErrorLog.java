// Stand-in for the host platform: the errors of one imported row.
package kd.hr.impt.common.dto;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImportRowErrorLog {
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public List<String> getMessages() {
        return messages;
    }
}
