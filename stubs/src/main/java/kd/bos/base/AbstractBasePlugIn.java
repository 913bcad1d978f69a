// Stand-in for the host platform: the base of basedata page plug-ins (the bill plug-in's events).
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
