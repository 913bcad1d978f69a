/*
 * Validates the close and cancel-close operations on social insurance calculation tasks, and the
 * operate key picks which check runs. Close first rejects tasks whose taskstatus is already "1".
 * It then loads the hcsi_calperson detail rows of the remaining tasks in one query. An open task
 * is rejected if any of its rows has a calstatus other than "2", or if it has no rows at all.
 * Cancel-close only rejects tasks whose taskstatus is not "1".
 */
package kd.sit.hcsi.opplugin.validator.cal;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 社保计算任务关闭操作校验
 *
 *
 */
public class SocialInsuranceCloseValidator extends AbstractValidator {

	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		// An operate key other than these two runs neither check, so no errors are added.
		if ("donothing_close".equals(this.getOperateKey())) {
			this.checkClose();
		} else if ("donothing_cancel".equals(this.getOperateKey())) {
			this.checkCancelClose();
		}
	}

	private void checkClose() {

		ExtendedDataEntity[] dataEntities = this.getDataEntities();

		// allTasks collects the open task ids, which are the only ones sent to the detail query.
		// closedTasks keeps the closed ids so the second loop can skip the empty-detail error for
		// them.
		Set<Long> allTasks = new HashSet<>(16);
		Set<Long> closedTasks = new HashSet<>(16);

		for (ExtendedDataEntity dataEntity : dataEntities) {
			String status = dataEntity.getDataEntity().getString("taskstatus");
			// 已关闭的任务直接返回错误
			if ("1".equals(status)) {
				this.addErrorMessage(dataEntity, String.format(Locale.ROOT,
						ResManager.loadKDString("%s：社保任务已关闭。", "SocialInsuranceCloseValidator_0", "sit-hcsi-opplugin"),
						dataEntity.getDataEntity().getString("number")));
				// 保留已关闭的任务，避免后面重复提示“明细数据为空不允许关闭”
				closedTasks.add(dataEntity.getDataEntity().getLong("id"));
				continue;
			}
			// The id of a task that is not closed is recorded only here, after the closed branch
			// has used continue.
			allTasks.add(dataEntity.getDataEntity().getLong("id"));
		}
		// 不存在未关闭的任务无需走后续校验
		if (allTasks.isEmpty()) {
			// When every selected task is already closed, each one has its error already and the
			// detail query is skipped.
			return;
		}
		// 查询明细数据
		HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("hcsi_calperson");
		QFilter detailFilter = new QFilter("sinsurtask.id", "in", allTasks);
		// A single batched query returns one row per detail record, so a task with three details
		// gives three rows that each carry that task id and a calstatus.
		DynamicObject[] detailDysArr = detailHelper.query("sinsurtask.id,calstatus", detailFilter.toArray());
		// 校验
		Set<Long> existUnAuditTask = Sets.newHashSetWithExpectedSize(16);
		// Every task with at least one row goes into existDetailTask. It also goes into
		// existUnAuditTask if any of its rows is not "2": for example, rows with status "2" and
		// "1" put the task in both sets.
		Set<Long> existDetailTask = Sets.newHashSetWithExpectedSize(16);
		for (DynamicObject detailDy : detailDysArr) {
			// 任务ID
			long taskId = detailDy.getLong("sinsurtask.id");
			String calStatus = detailDy.getString("calstatus");
			// 存在未审核状态的数据，该任务的ID加入到set中
			if (!"2".equals(calStatus)) {
				existUnAuditTask.add(taskId);
			}
			// 存在明细数据，加入任务ID
			existDetailTask.add(taskId);
		}
		// This loop covers all entities again. Closed tasks were never queried, so they can't be
		// in existUnAuditTask, and closedTasks stops the empty-detail message for them. An open
		// task gets at most one of the two errors, because a task with no rows can't have
		// unaudited rows.
		for (ExtendedDataEntity dataEntity : dataEntities) {
			long taskId = dataEntity.getDataEntity().getLong("id");
			// 存在未审核的数据，直接返回错误
			if (existUnAuditTask.contains(taskId)) {
				// 社保任务关闭失败，计算明细存在未审核的数据
				this.addErrorMessage(dataEntity, String.format(Locale.ROOT,
						ResManager.loadKDString("%s：所有核算记录都已审核的社保任务才能进行关闭操作。",
								"SocialInsuranceCloseValidator_1", "sit-hcsi-opplugin"),
						dataEntity.getDataEntity().getString("number")));
			}
			// 不存在明细数据且非已关闭的数据，直接返回错误
			if (!existDetailTask.contains(taskId) && !closedTasks.contains(taskId)) {
				// %s：社保明细数据为空不允许关闭。
				this.addErrorMessage(dataEntity, String.format(Locale.ROOT,
						ResManager.loadKDString("%s：社保明细数据为空不允许关闭。", "SocialInsuranceCloseValidator_2", "sit-hcsi-opplugin"),
						dataEntity.getDataEntity().getString("number")));
			}
		}
	}

	private void checkCancelClose() {

		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// 任务状态为未关闭时，返回错误
		for (ExtendedDataEntity dataEntity : dataEntities) {
			String status = dataEntity.getDataEntity().getString("taskstatus");
			// Any status other than "1", null included, is rejected, and the message is added at
			// Error level.
			if (!"1".equals(status)) {
				this.addMessage(dataEntity, String.format(Locale.ROOT,
								ResManager.loadKDString("%s：计算状态必须为已关闭才能撤销关闭。",
										"SocialInsuranceCloseValidator_3", "sit-hcsi-opplugin"),
								dataEntity.getDataEntity().getString("number")),
						ErrorLevel.Error);
			}
		}
	}
}
