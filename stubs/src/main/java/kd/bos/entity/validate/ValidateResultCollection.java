// Stand-in for the host platform: the messages the validators of an operation gave.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.stream().noneMatch(e -> e.getLevel() != ErrorLevel.Warning);
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    public void add(OperateErrorInfo info) {
        errors.add(info);
    }
}
