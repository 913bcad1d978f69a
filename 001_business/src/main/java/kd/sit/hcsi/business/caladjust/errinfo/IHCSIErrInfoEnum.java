/*
 * Contract for HCSI error entries: plain, argument-formatted and locale-string messages, plus the
 * error code.
 */
package kd.sit.hcsi.business.caladjust.errinfo;

import kd.bos.dataentity.entity.LocaleString;

/**
 * HCSI 错误提示码接口
 */
public interface IHCSIErrInfoEnum {

    String getErrInfo();

    String getErrInfo(Object... objects);

    LocaleString getErrInfoLocaleString();

    String getErrCode();
}
