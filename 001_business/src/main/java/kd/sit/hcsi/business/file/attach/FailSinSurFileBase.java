/*
 * Holds one failure: the SinSurFileBase that could not be processed, a message and an int code.
 * The constructor assigns all three, and the class offers only getters to read them back, with no
 * setters.
 */
package kd.sit.hcsi.business.file.attach;

/**
 * @Description 社保档案解析失败结果：失败的数据、失败原因及错误码
 */
public class FailSinSurFileBase {

    private SinSurFileBase sinSurFileBase;

    private String errorMsg;

    private int errorCode;

    public FailSinSurFileBase(SinSurFileBase sinSurFileBase, String errorMsg, int errorCode) {
        this.sinSurFileBase = sinSurFileBase;
        this.errorMsg = errorMsg;
        this.errorCode = errorCode;
    }

    public SinSurFileBase getSinSurFileBase() {
        return sinSurFileBase;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
