/*
 * Fills the computed "usetime" column of each import-log list row as the list packages its data.
 * The value is SitDateUtil.timeDifference of the row's create time and its modify time, which
 * serves as the finish time.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import java.util.Date;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sit.sitbp.common.util.SitDateUtil;

public class SinSurBaseImportLogListPlugin extends AbstractListPlugin {

    @Override
    public void packageData(PackageDataEvent event) {
        Date createTime = (Date)event.getRowData().getDate("createtime");
        Date finishTime = (Date)event.getRowData().getDate("modifytime");
        event.getRowData().set("usetime", SitDateUtil.timeDifference(createTime,finishTime));
    }
}
