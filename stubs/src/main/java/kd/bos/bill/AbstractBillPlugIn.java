// Stand-in for the host platform: the base of bill page plug-ins (the form plug-in's events).
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
