/*
 * Regenerates the person list of one declaration record. It fetches the file ids to include,
 * splits them into batches written to a fresh app cache region, records floating progress for the
 * page, and then publishes one message per batch. Any RuntimeException clears that cache region
 * and is rethrown as a business error.
 */
package kd.sit.hcsi.business.declare.service.type;

import java.util.List;
import java.util.UUID;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.constants.DclConstants;
import kd.sit.hcsi.business.declare.dto.DclRecordDTO;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;

/**
 * <p>申报名单视图：更新当前申报记录的名单</p>
 */
public class DclPersonViewRecordType implements IDclRecordType {
    private static final Log LOG = LogFactory.getLog(DclPersonViewRecordType.class);

    private final String pageId;

    private final DclRecordDTO dclRecordDTO;

    public DclPersonViewRecordType(String pageId, DclRecordDTO dclRecordDTO) {
        this.pageId = pageId;
        this.dclRecordDTO = dclRecordDTO;
    }

    @Override
    public void generateRecord() {
        // 每次更新使用新的缓存区域，批次数据、申报记录参数和进度都放在该区域中
        String cacheKey = UUID.randomUUID().toString();
        // A random key per call keeps concurrent updates from sharing cache entries.
        ISITAppCache appCache = SITAppCache.get(cacheKey);
        Long dclRecordId = dclRecordDTO.getDclRecordId();
        try {
            List<Long> fileBoIds = DclRecordHelper.getFileBoIds(dclRecordDTO,
                    DclConstants.GENERATE_RECORD_FOR_DCL_PERSON_VIEW);
            List<String> batchIds = DclRecordHelper.splitDataAndWriteCache(appCache, dclRecordDTO, fileBoIds);
            // Progress totals are 1 record and the file count, and they are written before any
            // message goes out.
            DclRecordHelper.writeFloatingProgress(pageId, cacheKey, 1, fileBoIds.size(), false);
            DclRecordHelper.publishMsgByPublisher(cacheKey, batchIds, dclRecordId);
        } catch (RuntimeException exception) {
            LOG.error("DclPersonViewRecordType.generateRecord: dclRecordId is " + dclRecordId + ", error info is ",
                    exception);
            // Clearing before the rethrow drops every batch already written under this key.
            appCache.clear();
            throw new KDBizException(HCSIErrInfoEnum.DCL_PERSON_UPDATE_ERROR.getErrInfo());
        }
    }
}
