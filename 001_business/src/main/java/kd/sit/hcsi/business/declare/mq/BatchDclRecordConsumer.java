/*
 * Consumes one batch message that carries cacheKey, dclRecordId and batchId. The record's DTO is
 * read from the app cache of cacheKey under the record ID. The batch of file IDs comes from the
 * same cache under batchId. For each file in the batch without an entry in the record's list yet,
 * a new entry is created from the file's current version. The batch size is then added to the
 * shared progress entry under a distributed lock.
 */
package kd.sit.hcsi.business.declare.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.sit.hcsi.business.declare.dto.DclRecordDTO;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;

/**
 * <p>申报名单记录分批生成消息消费：为申报记录写入本批中名单尚无的社保档案（未申报），已有名单保留，并累计进度</p>
 */
public class BatchDclRecordConsumer implements MessageConsumer {
    private static final Log LOG = LogFactory.getLog(BatchDclRecordConsumer.class);

    @Override
    public void onMessage(Object message, String messageId) {
        JSONObject param = (JSONObject) message;
        String cacheKey = param.getString("cacheKey");
        Long dclRecordId = param.getLong("dclRecordId");
        ISITAppCache appCache = SITAppCache.get(cacheKey);
        DclRecordDTO dclRecordDTO = appCache.get(String.valueOf(dclRecordId), DclRecordDTO.class);
        // The batch is stored as a Base64 string of a serialized List of file IDs.
        List<Long> fileBoIds = SerializationUtils.deSerializeFromBase64(appCache.get(param.getString("batchId"), String.class));
        // When the DTO or the batch is missing, the message ends here and adds nothing to
        // progress.
        if (dclRecordDTO == null || fileBoIds == null) {
            LOG.info("BatchDclRecordConsumer.onMessage: batch {} of cacheKey {} not in cache", param.get("batchId"), cacheKey);
            return;
        }
        // An empty batch skips the queries and the save but still goes through the progress step,
        // adding zero.
        if (!fileBoIds.isEmpty()) {
            savePersons(dclRecordDTO, fileBoIds);
        }
        // 本批档案计入进度
        String progressKey = String.format(Locale.ROOT, "DclRecordProgress_%s", cacheKey);
        // One lock per cacheKey serializes the read-add-write of the shared progress entry across
        // consumers of the same run. Without it, concurrent batches could overwrite each other's
        // counts.
        try (DLock lock = DLock.create("hcsi_batchdclrecord_" + cacheKey)) {
            lock.lock();
            CalTaskProgressInfoDTO progressInfo = appCache.get(progressKey, CalTaskProgressInfoDTO.class);
            if (progressInfo != null) {
                // Adds the whole batch size, including files that were already listed or have no
                // current version. For example, a batch of 200 with 20 already listed saves 180
                // entries but adds 200.
                progressInfo.setSuccess(progressInfo.getSuccess() + fileBoIds.size());
                appCache.put(progressKey, progressInfo);
            }
        }
    }

    private static void savePersons(DclRecordDTO dclRecordDTO, List<Long> fileBoIds) {
        // Finds the files in this batch that already have an entry in this record's list.
        QFilter personFilter = new QFilter("dclrecord", "=", dclRecordDTO.getDclRecordId());
        personFilter.and("sinsurfile", "in", fileBoIds);
        Set<Long> listedBoIds = DclRecordHelper.queryDclPersonsByQFilter("sinsurfile.id", personFilter, null).stream()
                .map(personDy -> personDy.getLong("sinsurfile.id")).collect(Collectors.toSet());
        QFilter fileFilter = new QFilter("boid", "in", fileBoIds);
        // Only the current version of each file is read. Its id becomes the version link and its
        // boid the file link.
        fileFilter.and("iscurrentversion", "=", "1");
        List<DynamicObject> personDys = new ArrayList<>(fileBoIds.size());
        for (DynamicObject fileDy : DclRecordHelper.SINSUR_FILE_HELPER.queryOriginalCollection("id,boid", fileFilter.toArray())) {
            // Skipping listed files means a redelivered batch adds no duplicate entries.
            if (listedBoIds.contains(fileDy.getLong("boid"))) {
                continue;
            }
            DynamicObject personDy = DclRecordHelper.DCL_PERSON_HELPER.generateEmptyDynamicObject();
            // Each new entry gets its billno from the hcsi_dclperson code rule.
            personDy.set("billno", CodeRuleServiceHelper.getNumber("hcsi_dclperson", personDy, null));
            personDy.set("dclrecord_id", dclRecordDTO.getDclRecordId());
            // New entries start with declaration status "C".
            personDy.set("dclstatus", "C");
            personDy.set("sinsurfile_id", fileDy.getLong("boid"));
            personDy.set("sinsurfilev_id", fileDy.getLong("id"));
            personDy.set("sinsurperiod_id", dclRecordDTO.getPeriodId());
            personDy.set("insuredcompany_id", dclRecordDTO.getCompanyId());
            personDys.add(personDy);
        }
        // Called even when nothing is new, with an empty array.
        DclRecordHelper.DCL_PERSON_HELPER.save(personDys.toArray(new DynamicObject[0]));
        LOG.info("BatchDclRecordConsumer.savePersons: dclRecordId is {}, {} of {} files added", dclRecordDTO.getDclRecordId(),
                personDys.size(), fileBoIds.size());
    }
}
