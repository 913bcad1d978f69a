// Stand-in for the host platform: the base of HR basedata page plug-ins (the basedata plug-in's events).
package kd.hr.hbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;

public abstract class HRDataBaseEdit extends AbstractBasePlugIn {
}
