/*
 * Creates and updates import log records of the "hcsi_surbaseimportlog" entity. create builds a
 * new record marked with bill status "C" and import status "1", stamps creator and creation time,
 * saves it and returns the generated primary key. logAll takes that key later, reloads the same
 * record, writes the result data, total and failed counts, and stamps modifier and modification
 * time. create must therefore run first, and its returned key must be kept until logAll is called.
 */
package kd.sit.hcsi.business.file;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * 参保信息导入记录信息表save帮助类
 * 
 * @Classname : HcsiSinsurBaseImportLogHelper.java
 */
public class HcsiSinsurBaseImportLogHelper {
	/**
	 * 新增保存
	 * 
	 * @param billno
	 * @param name
	 * @return
	 */
	public static Object create(final String billno, final String name) {
		final DynamicObjectType objType = EntityMetadataCache.getDataEntityType("hcsi_surbaseimportlog");
		DynamicObject dyn = (DynamicObject) objType.createInstance();
		dyn.set("billno", billno);
		dyn.set("name", name);
		dyn.set("billstatus", "C");
		dyn.set("importstatus", "1");
		dyn.set("creator", RequestContext.get().getCurrUserId());
		dyn.set("createtime", new Date());
		// save returns the persisted objects in an array; element 0 is the one just saved, so its
		// primary key assigned during saving can be returned.
		dyn = (DynamicObject) BusinessDataWriter.save((IDataEntityType) objType, new Object[] { dyn })[0];
		return dyn.getPkValue();
	}

	/**
	 * 全处理方式
	 * 
	 * @param pkId
	 * @param data
	 * @param total
	 * @param failed
	 */
	public static void logAll(final Object pkId, final String data, final int total, final int failed) {
		final DynamicObjectType objType = EntityMetadataCache.getDataEntityType("hcsi_surbaseimportlog");
		// pkId must be a key produced by create, since the record is loaded and then changed
		// rather than created here.
		DynamicObject dyn = BusinessDataReader.loadSingle(pkId, objType);
		dyn.set("DATA", data);
		dyn.set("importstatus", "1");
		dyn.set("total", total);
		dyn.set("failed", failed);
		dyn.set("modifytime", new Date());
		// modifier records the current user on every call; creator keeps the user set at creation.
		dyn.set("modifier", RequestContext.get().getCurrUserId());
		BusinessDataWriter.save((IDataEntityType) objType, new Object[] { dyn});
	}

}
