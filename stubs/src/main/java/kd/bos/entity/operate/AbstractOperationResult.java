// Stand-in for the host platform: what an operation reports (ids that went through).
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractOperationResult {
    private List<Object> successPkIds = new ArrayList<>();

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
