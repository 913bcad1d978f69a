/*
 * Blocks deleting a social insurance file's calculation detail unless its calstatus is "0" or "1",
 * and reports the file's number in the error.
 */
package kd.sit.hcsi.opplugin.validator.cal;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.sitbp.common.util.SITStringUtils;

//社保档案数据删除校验
public class SocialInsuranceDeleteCalPersonValidator extends AbstractValidator {

	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntities = this.getDataEntities();

		for (ExtendedDataEntity detailExDy : dataEntities) {
			DynamicObject detailDy = detailExDy.getDataEntity();
			// 明细状态
			String calStatus = detailDy.getString("calstatus");
			// 社保档案单据编号
			String fileNumber = detailDy.getString("sinsurfilev.number");

			// Only "0" and "1" pass; any other value, null included, adds an error.
			if (!SITStringUtils.equals(calStatus, "0") && !SITStringUtils.equals(calStatus, "1")) {
				// 只能删除状态为已计算或计算失败的社保档案。
				String msg = ResManager.loadKDString("{0}：只能删除状态为已计算或计算失败的社保档案。",
						"SocialInsuranceDeleteCalPersonValidator_0", "sit-hcsi-opplugin");
				// MessageFormat puts the file number in place of {0}, so a file number of S001
				// gives a message that starts with S001.
				String format = MessageFormat.format(msg,
						fileNumber);
				this.addErrorMessage(detailExDy, format);
			}
		}
	}
}
