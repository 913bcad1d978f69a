// Stand-in for the host platform: the language of the request.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return valueOf(RequestContext.get().getLang());
    }
}
