package kd.sit.hcsi.formplugin.web.file.attach;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 导入表单界面插件
 *
 */
public class SinSurBaseImportingPlugin extends AbstractFormPlugin{

}
