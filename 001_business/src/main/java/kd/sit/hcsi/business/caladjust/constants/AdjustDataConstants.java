/*
 * Holds the string keys, format templates and column sets shared by the social-insurance
 * adjust-data code, and the private constructor keeps the class from being instantiated. Several
 * keys are derived by appending ".id" to a base key, so SOC_INSURANCE_FILE_ID evaluates to
 * "sinsurfile.id" and follows any change to its base. The cache-key templates carry %s or %d
 * placeholders and are meant for String.format, where the arguments must match the placeholder
 * order: "curSearchText_%d_%s" takes a number first and then a string. The three column sets are
 * LinkedHashSet instances, so iterating them returns the names in the order listed.
 */
package kd.sit.hcsi.business.caladjust.constants;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 调整数据模块常量
 */
public class AdjustDataConstants {

    /**
     * 社保基数档案
     */
    public final static String SOC_INSURANCE_FILE = "sinsurfile";

    /**
     * 社保基数档案id
     */
    public final static String SOC_INSURANCE_FILE_ID = SOC_INSURANCE_FILE + ".id";

    /**
     * 社保基数档案版本
     */
    public final static String SOC_INSURANCE_FILE_V = "sinsurfilev";

    /**
     * 社保基数档案版本id
     */
    public final static String SOC_INSURANCE_FILE_VID = SOC_INSURANCE_FILE_V + ".id";

    /**
     * 社保基数核算任务
     */
    public final static String SOC_INSURANCE_TASK = "sinsurtask";

    /**
     * 基础资料字段：人员姓名
     */
    public final static String EMP_NAME = "namedb";

    /**
     * 基础资料字段：人员工号
     */
    public final static String EMP_NUMBER_DB = "empnumberdb";

    /**
     * Key string "itemInfoMap"; it keeps its camel case and does not follow the lower-case field
     * names used elsewhere in this class.
     */
    public final static String ITEM_INFO_MAP = "itemInfoMap";


    /**
     * 依赖于社保引擎计算结果的调整数据
     */
    public final static List<String> ADJUST_DATA_SRC = Arrays.asList("C", "R");

    /**
     * The value "isImportAdjustData" differs from the constant's name, so code that looks the key
     * up by its literal must use this value, not the name.
     */
    public final static String IS_IMPORTING_ADJUST_DATA = "isImportAdjustData";

    public final static String IMPORT_TASK_RUN_BACK = "importTaskRunBack";

    /**
     * Length bound of 200 for memo text; nothing in this class checks it, so callers must apply it
     * themselves.
     */
    public static final int MEMO_MAX_LENGTH = 200;


    /**
     * Same value as MEMO below ("memo"), so both constants name one field, just as AMOUNT_VALUE
     * and CAL_PERSON_AMOUNT_VALUE both resolve to "amountvalue".
     */
    public static final String KEY_MEMO = "memo";

    /**
     * 社保基数核算任务id
     */
    public final static String SOC_INSURANCE_TASK_ID = "sinsurtask.id";

    /**
     * 雇员
     */
    public final static String EMPLOYEE = "employee";

    /**
     * 人员工号
     */
    public final static String EMP_NUMBER = "empnumber";

    /**
     * 摘要
     */
    public final static String MEMO = "memo";

    /**
     * 参保期间
     */
    public final static String SOC_INSURANCE_PERIOD = "sinsurperiod";

    /**
     * 参保期间id
     */
    public final static String SOC_INSURANCE_PERIOD_ID = SOC_INSURANCE_PERIOD + ".id";

    /**
     * 社保基数核算任务-所属单位
     */
    public final static String INSURED_COMPANY = "welfarepayer";

    /**
     * 社保基数核算任务-所属单位id
     */
    public final static String INSURED_COMPANY_ID = INSURED_COMPANY + ".id";

    /**
     * 险种
     */
    public static final String INSURANCE_ITEM = "insuranceitem";

    /**
     * 险种id
     */
    public static final String INSURANCE_ITEM_ID = INSURANCE_ITEM + ".id";

    /**
     * 参保标准版本
     */
    public static final String INSURANCE_STANDARD = "sinsurstdv";

    /**
     * 参保标准版本id
     */
    public static final String INSURANCE_STANDARD_VID = INSURANCE_STANDARD + ".id";

    /**
     * 险种-调整前
     */
    public static final String INSURANCE_ITEM_OLD_VALUE = "oldvalue";

    /**
     * 险种-调整后
     */
    public static final String INSURANCE_ITEM_NEW_VALUE = "newvalue";

    /**
     * 险种名称
     */
    public static final String INSURANCE_ITEM_NAME = INSURANCE_ITEM + ".name";

    /**
     * 费金额字段
     */
    public static final String CAL_PERSON_AMOUNT_VALUE = "amountvalue";

    /**
     * 费数字段
     */
    public static final String CAL_PERSON_MUN_VALUE = "numvalue";

    /**
     * 动态字段
     */
    public static final String DYNAMIC_COLUMN = "dynamic_column";

    /**
     * 字段类型
     */
    public static final String FIELD_TYPE = "fieldType";

    /**
     * 字段精度
     */
    public static final String FIELD_ACCURACY = "accuracy";

    /**
     * 社保基数档案
     */
    public static final String INSURANCE_FILE_ENTITY_ID = "2K22E9PIVX=P";

    /**
     * 所属单位
     */
    public static final String INSURED_COMPANY_ENTITY_ID = "2AN0YETBHEYQ";

    /**
     * 参保期间
     */
    public static final String INSURED_PERIOD_ENTITY_ID = "2AN9J579NS6B";

    /**
     * 调整后的数据的缓存键
     */
    public static final String ADJUST_DATA_CACHE_KEY = "adjust_data_cache_key";

    /**
     * 影响标准/影响险种
     */
    public static final String ROUND_TYPE = "roundtype";

    /**
     * 影响标准
     */
    public static final String ROUND_TYPE_STD = "_1";

    /**
     * 影响险种
     */
    public static final String ROUND_TYPE_ITEM = "_2";


    /**
     * 缓存key
     */
    public static final String VIEW_ADJUST_DATA_CACHE_KEY = "viewadjustdata_%s";


    /**
     * 批量调整数据键值对缓存的键
     */
    public static final String VIEW_ADJUST_DATA_SEARCH_CACHE_KEY = "curSearchText_%d_%s";


    /**
     * 批量调整数据键值对缓存的键
     */
    public static final String VIEW_ADJUST_DATA_COUNT_CACHE_KEY = "viewadjustdatacount_%d_%s";


    /**
     * 批量调整数据键值对缓存的键
     */
    public static final String VIEW_ADJUST_DATA_ITEM_CACHE_KEY = "adjustdataitem_%d_%s";


    /**
     * 批量调整数据键值对缓存的键
     */
    public static final String VIEW_ADJUST_DATA_FILEID_CACHE_KEY = "adjustdatafileid_%d_%s";

    /**
     * OPERATOR_ID below is written as the literal "operator.id" rather than built from OPERATOR,
     * so renaming this key does not update it.
     */
    public static final String OPERATOR = "operator";

    public static final String OPERATOR_ID = "operator.id";

    public static final String OPERATE_TIME = "operatetime";


    public static final String IS_NULL = "isnull";
    /**
     * 金额字段
     */
    public static final String AMOUNT_VALUE = "amountvalue";

    /**
     * Five comma-separated tokens with no spaces, so splitting on "," yields "new", "edit",
     * "view", "submit" and "audit" exactly.
     */
    public static final String LOCK_STRING = "new,edit,view,submit,audit";

    //从调整数据生成的新计算任务
    public static final String PAGEFROM_ADJUSTPAGE = "adjustPage";

    //从调整数据生成的新计算任务的父级页面的id，用于取数
    public static final String PARENT_PAGE_ID = "parentPageId";

    /**
     * 固定列
     * <p>
     * 1.社保基数档案 hcsi_sinsurfile
     * 2.人员 hrpi_employee
     * 3.人员姓名 name
     * 4.人员工号 empnumber
     * 5.参保标准 sitbs_sinsurstd
     * 6.摘要 memo
     */
    public static final Set<String> FIXED_COLUMN_SET = new LinkedHashSet<>(Arrays.asList("hcsi_sinsurfile", "hrpi_employee", "name", "empnumber", "sitbs_sinsurstd", "memo"));

    /**
     * 固定基础资料列
     * <p>
     * 1.社保基数档案 hcsi_sinsurfile
     * 2.参保标准 sitbs_sinsurstd
     */
    public static final Set<String> FIXED_BASE_FILE_SET = new LinkedHashSet<>(Arrays.asList("hcsi_sinsurfile", "sitbs_sinsurstd"));


    /**
     * 冻结列
     * <p>
     * 1.人员编码
     * 2.人员姓名
     * 3.人员工号
     */
    public static final Set<String> FREEZE_COLUMN_SET = new LinkedHashSet<>(Arrays.asList("number", "name", "empnumber"));


    /**
     * Private and empty, because the class only holds static constants.
     */
    private AdjustDataConstants() {

    }

}
