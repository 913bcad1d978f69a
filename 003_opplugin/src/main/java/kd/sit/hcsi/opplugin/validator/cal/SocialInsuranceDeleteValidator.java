/*
 * Blocks deleting a social insurance calculation task whose personcount is above zero, and shows
 * the task number in the error.
 */
package kd.sit.hcsi.opplugin.validator.cal;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

//社保计算任务删除校验
public class SocialInsuranceDeleteValidator extends AbstractValidator {

	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntities = this.getDataEntities();

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject taskDy = dataEntity.getDataEntity();
			int personCount = taskDy.getInt("personcount");
			// 存在人数，返回错误
			if (personCount > 0) {
				String number = taskDy.getString("number");
				// {0}：存在社保明细的社保计算任务无法删除。
				String msg = ResManager.loadKDString("{0}：存在社保明细的社保计算任务无法删除。",
						"SocialInsuranceDeleteValidator_0", "sit-hcsi-opplugin");
				// The {0} placeholder in the message is replaced by the task number.
				String format = MessageFormat.format(msg, number);
				this.addErrorMessage(dataEntity, format);
			}
		}
	}
}
