/*
 * Generates person lists for several newly created declaration records in one run. For each record
 * it fetches the file ids and writes the record's batches into a single shared cache region. It
 * then sets progress once with the record count and the total file count, and only after that
 * publishes messages record by record. On a RuntimeException the whole region is cleared and a
 * business error replaces the original exception.
 */
package kd.sit.hcsi.business.declare.service.type;

import java.util.ArrayList;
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
 * <p>申报记录视图：为新增的申报记录生成名单</p>
 */
public class DclRecordViewRecordType implements IDclRecordType {
    private static final Log LOG = LogFactory.getLog(DclRecordViewRecordType.class);

    private final String pageId;

    private final List<DclRecordDTO> dclRecordDTOs;

    public DclRecordViewRecordType(String pageId, List<DclRecordDTO> dclRecordDTOs) {
        this.pageId = pageId;
        this.dclRecordDTOs = dclRecordDTOs;
    }

    @Override
    public void generateRecord() {
        // 本次生成的全部申报记录共用一个缓存区域，进度按记录数和档案总数计
        String cacheKey = UUID.randomUUID().toString();
        ISITAppCache appCache = SITAppCache.get(cacheKey);
        try {
            // Batch ids are kept per record in the same order as dclRecordDTOs, so the publish
            // loop can pair list i with record i.
            List<List<String>> batchIdsOfRecords = new ArrayList<>(dclRecordDTOs.size());
            int totalFileSize = 0;
            for (DclRecordDTO dclRecordDTO : dclRecordDTOs) {
                List<Long> fileBoIds = DclRecordHelper.getFileBoIds(dclRecordDTO,
                        DclConstants.GENERATE_RECORD_FOR_DCL_RECORD_VIEW);
                batchIdsOfRecords.add(DclRecordHelper.splitDataAndWriteCache(appCache, dclRecordDTO, fileBoIds));
                totalFileSize += fileBoIds.size();
            }
            // Example: records with 30 and 20 files give progress totals of 2 and 50. No message
            // is published until the batches of all records are cached.
            DclRecordHelper.writeFloatingProgress(pageId, cacheKey, dclRecordDTOs.size(), totalFileSize, true);
            for (int i = 0; i < dclRecordDTOs.size(); i++) {
                DclRecordHelper.publishMsgByPublisher(cacheKey, batchIdsOfRecords.get(i), dclRecordDTOs.get(i).getDclRecordId());
            }
        } catch (RuntimeException exception) {
            LOG.error("DclRecordViewRecordType.generateRecord: error info is ", exception);
            appCache.clear();
            throw new KDBizException(HCSIErrInfoEnum.DCL_RECORD_ADD_ERROR.getErrInfo());
        }
    }
}
