/*
 * Drives the HR import of social insurance adjustment data (补发/补扣/金额设定) into hcsi_calperson
 * through the import framework's hooks. The start page stores extra parameters, and later hooks
 * read taskId and parentPageId from the ext param map. Header creation adds dynamic insurance item
 * columns, and template validation skips those item fields and rejects duplicate columns. Context
 * init sets a per-list-page flag in an app cache keyed by parentPageId plus "isImportAdjustData".
 * That flag, and the task mutex, are handled again in releaseMutexLock, which runs on a
 * duplicate-column failure or when the import completes.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.imported;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.caladjust.service.AdjustDataService;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.hcsi.common.vo.InsuranceItemVo;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;

/**
* 人员补发/补扣/金额设定页面数据导入插件
 *
 */
public class SInsurAdjustDataHRImportPlugin implements HRImportPlugin {

	private static final Log log = LogFactory.getLog(SInsurAdjustDataHRImportPlugin.class);

	/**
	 * The same operation key fetches the start-page ext params and is passed to
	 * MutexServiceHelper.releaseForce when the lock is freed.
	 */
	private static final String ADJUST_DATA_OP_KEY = SocialOperationEnum.OP_IMPORT_ADJUSTDATA.getOperationKey();

	@Override
	public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
		Map<String, Object> extParamMap = AdjustDataService.getExtParams(args.getPageId(), ADJUST_DATA_OP_KEY);
		// Ext params are only set when the map is non-empty, and are passed as one Base64 string
		// of the serialized map.
		if (!extParamMap.isEmpty()) {
			String extParams = SerializationUtils.serializeToBase64(extParamMap);
			args.setExtParams(extParams);
		}
	}

	@Override
	public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
		Map<String, InsuranceItemVo> itemInfoMap = AdjustDataService.getSInsuranceItemDys(args);
		// With no insurance items, the headers are left as they are: no dynamic columns are added
		// and no column is shifted.
		if (itemInfoMap.isEmpty()) {
			return;
		}
		List<ExportHeaderWriterFormat> headerWriterFormats = args.getHeaderWriterFormats();
		headerWriterFormats.forEach(header -> {
			Map<String, Map<String, Object>> properties = header.getProperties();
			List<String> fields = header.getFields();
			AdjustDataService.createExcelDynamicColumn(itemInfoMap, fields, properties);
			// 根据itemInfoMap创建动态列
			if(!CollectionUtils.isEmpty(header.getNext())){
				// The shift is a fixed 2 for each following group, whatever the number of items; a
				// group starting at column 5 moves to column 7.
				header.getNext().forEach(exportHeaderWriterFormat ->{
					// 调整分组属性列的位置
					exportHeaderWriterFormat.setStartColNumber(exportHeaderWriterFormat.getStartColNumber() + 2);
				});
			}
		});
	}

	@Override
	public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
		// These item keys are excluded from template validation for hcsi_calperson.
		Set<String> ignoreValidateFields = AdjustDataService.getItemInfoMap(null).keySet();
		Map<String, List<String>> ignoreValidateMap = new HashMap<>(1);
		ignoreValidateMap.put("hcsi_calperson", new ArrayList<>(ignoreValidateFields));
		args.setIgnoreValidateMap(ignoreValidateMap);
	}

	@Override
	public void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
		// 校验导入模板中是否存在重复字段，存在则通过args.setErrorMsg返回错误信息
		Map<String, Collection<String>> entityFields = args.getEntityFields();
		// If the template has no hcsi_calperson entry, the list is empty and no error is raised.
		Collection<String> fields = entityFields.getOrDefault("hcsi_calperson", Collections.emptyList());
		Set<String> lastFields = new LinkedHashSet<>(fields.size());
        // add returns false for every repeat after the first, so [a, b, a, a] yields {a}, and the
        // LinkedHashSet collector keeps each name once in first-seen order.
        Set<String> repeatedFields = fields.stream().filter(field -> !lastFields.add(field)).collect(Collectors.toCollection(LinkedHashSet::new));
        String repeatedFieldStr = String.join(HCSIErrInfoEnum.COMMON_CHINA_COMMA.getErrInfo(), repeatedFields);
		// An empty joined string means there were no repeats.
		if(repeatedFieldStr.length() > 0){
			args.setErrorMsg(HCSIErrInfoEnum.ADJUST_DATA_IMPORT_FIELD_REPEATED.getErrInfo(repeatedFieldStr));
			// the import stops here: no longer running, so its page's close lets the lock go
			releaseMutexLock(args);
		}
	}

	@Override
	public void afterInitContext(AfterInitContextArgs args) {
		// 人员补发/补扣列表页的id
		String parentPageId = (String)AdjustDataService.getExtParamMap(args).get("parentPageId");
		// Without a parent page id, neither the cache flag nor the submit operation is set.
		if (parentPageId == null) {
			return;
		}
		try {
			// releaseMutexLock removes this flag. A cache failure is only logged, and the submit
			// operation is still set.
			ISITAppCache importAdjustDataCache = SITAppCache.get(parentPageId + "isImportAdjustData");
			importAdjustDataCache.put("isImportAdjustData", Boolean.TRUE);
		} catch (Exception ex) {
			log.error("SInsurAdjustDataHRImportPlugin.afterDoOperation: get importAdjustDataCache error and info is ", ex);
		}
		// 人员补发/补扣-事务后提交op
		args.setSubmitOP("donothing_import_adjust_data");
	}

	@Override
	public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
		// The same ext params are handed to the custom validator.
		Map<String, Object> extParamMap = AdjustDataService.getExtParamMap(args);
		// 忽略数据权限校验
		args.setValidator(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new IgnoreDataRulePermValidator());
		// 设置自定义校验
		args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR,new SInsurAdjustDataValidator(extParamMap));
	}

	@Override
	public void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
		// 根据taskId过滤
		Map<String, Object> extParamMap = AdjustDataService.getExtParamMap(args);
		Object taskId = extParamMap.get("taskId");
		// Only records of the task being imported are loaded for matching.
		QFilter filter = new QFilter("sinsurtask", "=", taskId);
		args.getCommonFilters().add(filter);
	}

	@Override
	public void afterImportComplete(AfterImportCompleteArgs args) {
		// 释放互斥锁
		releaseMutexLock(args);
		// The lock is released before the list is refreshed.
		String parentPageId = (String)AdjustDataService.getExtParamMap(args).get("parentPageId");
		IFormView calPersonListView = SessionManager.getCurrent().getViewNoPlugin(parentPageId);
		// 如果列表页面存在，则刷新数据
		if(calPersonListView != null){
			// The list view is fetched without plugins, and only its refresh operation is invoked.
			calPersonListView.invokeOperation("refresh");
		}
		log.info("SInsurAdjustDataHRImportPlugin.afterImportComplete: begin.");
	}

	/**
	 * 释放导入互斥锁
	 */
	private void releaseMutexLock(AbstractEventArgs args) {
		// Called both when the template has repeated fields and when the import completes.
		Map<String, Object> extParamMap = AdjustDataService.getExtParamMap(args);
		Object taskId = extParamMap.get("taskId");
		String parentPageId = (String)extParamMap.get("parentPageId");
		log.info("SInsurAdjustDataHRImportPlugin.releaseMutexLock: begin.");
		// Without parentPageId, neither the flag nor the mutex is touched.
		if(parentPageId != null){
			try {
				ISITAppCache importAdjustDataCache = SITAppCache.get(parentPageId + "isImportAdjustData");
				importAdjustDataCache.remove("isImportAdjustData");
				// The mutex is force-released only when this cache holds importTaskRunBack as
				// TRUE (the page closed while the import ran); otherwise the list's closedCallBack
				// releases it when the page closes.
				if(Boolean.TRUE.equals(importAdjustDataCache.get("importTaskRunBack", Boolean.class))){
					MutexServiceHelper.releaseForce("hcsi_sinsurtask", String.valueOf(taskId), ADJUST_DATA_OP_KEY);
					// Clearing also drops importTaskRunBack, so a later call finds it unset and
					// does not force-release again.
					importAdjustDataCache.clear();
					log.info("SInsurAdjustDataHRImportPlugin.releaseMutexLock: end.");
				}
			} catch (Exception ex) {
				// Errors are logged and not rethrown, so afterImportComplete still goes on to
				// refresh the list.
				log.error("SInsurAdjustDataHRImportPlugin.releaseMutexLock: releaseMutexLock error and info is ", ex);
			}
		}
	}
}
