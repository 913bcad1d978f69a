// Stand-in for the host platform: the request's user context (one fixed user and org).
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {
    public static final long USER_ID = 1L;
    public static final long ORG_ID = 100000L;
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext copyAndSet(RequestContext context) {
        CURRENT.set(context == null ? new RequestContext() : context);
        return CURRENT.get();
    }

    public long getCurrUserId() {
        return USER_ID;
    }

    public String getUserId() {
        return String.valueOf(USER_ID);
    }

    public long getOrgId() {
        return ORG_ID;
    }

    /**
     * Fixed here; the platform's getLang gives the language of the current request's user.
     */
    public String getLang() {
        return "zh_CN";
    }
}
