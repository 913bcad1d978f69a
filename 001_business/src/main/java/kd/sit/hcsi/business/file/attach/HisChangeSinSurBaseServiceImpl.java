/*
 * Builds history-change insurance base records from bases that were already validated and
 * enriched, and saves them in one transaction. parseDynamicObject collects person index and
 * welfare type ids and loads attribute settings, insurance items and each person index's existing
 * bases. It then hands off to dealSinSurFileBaseData, which turns each base into a DynamicObject
 * in hisChangeSinSurBases and lists the file bases kept. doInvokeOp passes that batch to
 * SinSurFileStdServiceHelper.hisChangeSinSurBase. It then maps any failed record back to its file
 * base through the primary key set during the build.
 */
package kd.sit.hcsi.business.file.attach;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddAttributeEvent;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;

public class HisChangeSinSurBaseServiceImpl extends HisChangeSinSurBaseAbstract {

    private static final Log LOGGER = LogFactory.getLog(HisChangeSinSurBaseServiceImpl.class);

    /**
     * The records to save: filled by dealSinSurFileBaseData and sent as one batch in doInvokeOp.
     */
    private List<DynamicObject> hisChangeSinSurBases = Lists.newArrayListWithCapacity(10);

    /**
     * Existing bases per person index id, loaded in parseDynamicObject and passed to the
     * repeat-insurance check.
     */
    private Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases;

    /**
     * Every base must already carry its file, welfare type and file base version from the earlier
     * step, because these are read here without a null check.
     */
    @Override
    protected void parseDynamicObject(List<SinSurFileBase> sinSurFileBases) {
        long startTime = System.currentTimeMillis();

        List<SinSurFileBase> successSinSurFileBases = new ArrayList<>(sinSurFileBases.size());
        //组装数据
        Set<Long> welfareTypeIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> personIndexIds = Sets.newHashSetWithExpectedSize(sinSurFileBases.size());
        for (SinSurFileBase sinSurFileBase : sinSurFileBases) {
            for (SinSurBase sinSurBase : sinSurFileBase.getSinSurBases()) {
                DynamicObject sinSurFile = sinSurBase.getSinSurFile();
                personIndexIds.add(sinSurFile.getLong("personindexid"));
                // The base's welfare type object is added to the inherited welfareTypes
                // collection.
                welfareTypes.add(sinSurBase.getWelfareType());
                welfareTypeIds.add(sinSurBase.getWelfareTypeId());
            }
        }

        welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        //属性项目
        insuranceItemMap = SinSurFileStdImportServiceHelper.queryInsuranceItem(welfareTypeIds);
        //人员已办理加保的档案
        personIndexSinSurBases = SinSurFileStdImportServiceHelper.queryPersonIndexSinSurBases(personIndexIds, new ArrayList<>(welfareTypeIds));
        // Must follow the lookups above, since the build reads personIndexSinSurBases.
        dealSinSurFileBaseData(sinSurFileBases, successSinSurFileBases);
        this.successSinSurFileBases = successSinSurFileBases;
        long endTime = System.currentTimeMillis();
        LOGGER.info("parseDynamicObject success cost time :{}", (endTime - startTime));
    }

    @Override
    protected void doInvokeOp() {
        // TX.required gives the transaction the save runs in. The commit comes only after the
        // result has been mapped, any exception marks rollback and is rethrown to the caller, and
        // close runs in every case.
        TXHandle txHandle = TX.required();
        try {
            dealOperationResult(successSinSurFileBases, SinSurFileStdServiceHelper.hisChangeSinSurBase(hisChangeSinSurBases));
            txHandle.commit();
        } catch (Exception exception) {
            LOGGER.error("executeOp error, msg: ", exception);
            txHandle.markRollback();
            throw exception;
        } finally {
            txHandle.close();
        }
    }

    /**
     * Does nothing when there is no result or the save succeeded. Otherwise each base's primary
     * key is mapped to its file base. Every error or validation message from the operation is then
     * recorded, with the EXCEPTION code, on the file base that sent the failing record.
     */
    protected void dealOperationResult(List<SinSurFileBase> sinSurFileBases, OperationResult operationResult) {
        if (operationResult == null || operationResult.isSuccess()) {
            return;
        }
        Map<Object, SinSurFileBase> paramsMap = Maps.newHashMapWithExpectedSize(16);
        for (SinSurFileBase sinSurFileBase : sinSurFileBases) {
            for (SinSurBase sinSurBase : sinSurFileBase.getSinSurBases()) {
                paramsMap.put(sinSurBase.getPkValue(), sinSurFileBase);
            }
        }
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            SinSurFileBase sinSurFileBase = paramsMap.get(iOperateInfo.getPkValue());
            setErrorSinSurFileBaseResult(sinSurFileBase, iOperateInfo.getMessage(),
                    SinSurBaseErrorResultEnum.EXCEPTION.getErrorCode());
        }
    }

    private void dealSinSurFileBaseData(List<SinSurFileBase> sinSurFileBases,
                                        List<SinSurFileBase> successSinSurFileBases) {
        //id
        int sinSurBaseCount = 0, sinSurBaseEntCount = 0;
        // Counting first lets all base ids and all item entry ids be fetched with one genLongIds
        // call each. For example, two bases with 2 and 3 items give 2 base ids and 5 entry ids.
        for (SinSurFileBase sinSurFileBase : sinSurFileBases) {
            for (SinSurBase sinSurBase : sinSurFileBase.getSinSurBases()) {
                sinSurBaseCount += 1;
                sinSurBaseEntCount += sinSurBase.getInsuranceItemEntries().size();
            }
        }
        long[] sinSurBaseEntIds = DB.genLongIds("t_hcsi_sinsurbaseent", sinSurBaseEntCount);
        long[] sinSurBaseIds = DB.genLongIds("hcsi_sinsurbase", sinSurBaseCount);
        int sinSurBaseIdIndex = 0, sinSurBaseEntIdIndex = 0;
        loop:
        for (SinSurFileBase sinSurFileBase : sinSurFileBases) {
            // Where this file base's records start, so that all of them can be removed if one of
            // its bases fails the attribute event.
            int hisChangeStartIndex = hisChangeSinSurBases.size();
            for (SinSurBase sinSurBase : sinSurFileBase.getSinSurBases()) {
                DynamicObject sinSurFile = sinSurBase.getSinSurFile();
                DynamicObject welfareType = sinSurBase.getWelfareType();
                //参保档案版本
                DynamicObject sinSurFileBaseVersion = sinSurBase.getSinSurFileBaseVersion();
                // bsled is copied from the base's file base version and is also passed to the
                // repeat-insurance check below.
                sinSurBase.setBsled(sinSurFileBaseVersion.getDate("bsled"));
                if (sinSurBase.isInsured()) {
                    //校验人员是否已有有效的参保
                    DynamicObject insuredSinSurBaseFile = SinSurFileStdServiceHelper.validateWelfareTypeInsuredFile(sinSurBase.getBsed(),
                            sinSurFile, personIndexSinSurBases,
                            welfareType.getLong("id"), sinSurBase.getBsled());
                    // A returned file is reported as REPEAT_INSURED with the file number, the
                    // welfare type name and that file's number. The continue skips only this base,
                    // and the file base is still added to the kept list after its bases are
                    // processed.
                    if (insuredSinSurBaseFile != null) {
                        setErrorSinSurFileBaseResult(sinSurFileBase,
                                SinSurBaseErrorResultEnum.REPEAT_INSURED,
                                sinSurFile.getString("number"), welfareType.getString("name"),insuredSinSurBaseFile.getString("number"));
                        continue;
                    }
                }

                //生成单据id
                sinSurBase.setPkValue(sinSurBaseIds[sinSurBaseIdIndex]);
                sinSurBase.setBoId(sinSurFileBaseVersion.getLong("boid"));
                sinSurBase.setSinSurFileStd(sinSurFileBaseVersion.getDynamicObject("sinsurfilestd"));
                sinSurBaseIdIndex += 1;
                // Ids are taken only by bases that get past the insured check, so base ids are
                // used in order and any left at the end of the array stay unused. The entry index
                // moves on by this base's item count.
                sinSurBaseEntIdIndex = setItemEntityBoId(sinSurBaseEntIds, sinSurBaseEntIdIndex, sinSurBase);
                //生成实体
                try {
                    DynamicObject sinSurBaseDynamicObject = generateSinSurBaseDynamicObjects(sinSurBase);
                    SinSurFileBaseAddAttributeEvent sinSurFileBaseAddAttributeEvent = new SinSurFileBaseAddAttributeEvent(sinSurBaseDynamicObject, sinSurBase.getAttribute());
                    SinSurFileStdServiceHelper.addImportAttribute(sinSurFileBaseAddAttributeEvent);
                    // When the event reports failure, the error is recorded and every record
                    // already added for this file base is removed from hisChangeSinSurBases.
                    // continue loop then moves to the next file base without adding this one to
                    // the kept list.
                    if (!sinSurFileBaseAddAttributeEvent.isStatus()) {
                        setErrorSinSurFileBaseResult(sinSurFileBase,
                                SinSurBaseErrorResultEnum.EXT_PARAMS_EXCEPTION,
                                sinSurFile.getString("number"), sinSurFileBaseAddAttributeEvent.getMessage());
                        hisChangeSinSurBases.subList(hisChangeStartIndex, hisChangeSinSurBases.size()).clear();
                        continue loop;
                    }
                    hisChangeSinSurBases.add(sinSurBaseDynamicObject);
                } catch (Exception exception) {
                    // An exception records its message on the file base, and no record is added
                    // for this base. Processing goes on with the next base, and the file base is
                    // still kept.
                    setErrorSinSurFileBaseResult(sinSurFileBase, exception.getMessage(),
                            SinSurBaseErrorResultEnum.EXCEPTION.getErrorCode());
                }
            }
            successSinSurFileBases.add(sinSurFileBase);
        }
    }

    /**
     * Every item of the base takes its own id from the ids, starting at the index. The returned index
     * is the input index plus the number of items.
     */
    private int setItemEntityBoId(long[] sinSurBaseEntIds, int sinSurBaseEntIdIndex, SinSurBase sinSurBase) {
        // The id array was sized from these same item lists, so the index stays within bounds as
        // long as the lists do not change between the counting and this call.
        for (InsuranceItemEntry insuranceItemEntry : sinSurBase.getInsuranceItemEntries()) {
            insuranceItemEntry.setEntryBoId(sinSurBaseEntIds[sinSurBaseEntIdIndex]);
            sinSurBaseEntIdIndex += 1;
        }
        return sinSurBaseEntIdIndex;
    }
}
