/*
 * Declares the string keys used by social-insurance declaration code: dotted field paths, label
 * keys, button codes and rule instruction codes. The private constructor keeps the class from
 * being instantiated.
 */
package kd.sit.hcsi.business.declare.constants;

/**
 * <p>社保申报常量类</p>
 *
 */
public class DclConstants {
    /**
     * Dotted path that goes from the employee through the person to the name.
     */
    public static final String EMPLOYEE_PERSON_NAME = "employee.person.name";
    public static final String PERIOD = "period";
    public static final String PERIOD_TYPE = "periodtype";

    public static final String INSURED_COMPANY = "insuredcompany";
    public static final String SINSUR_DC_RECORDID = "sinsurdclrecordId";
    /**
     * 申报记录名称标签
     */
    public static final String LB_DCL_RECORD_NAME_VAL = "dcl_record_name_val";
    /**
     * 所属单位标签
     */
    public static final String LB_INSURED_COMPANY_NAME_VAL = "insured_company_name_val";
    /**
     * 社保参保期间标签
     */
    public static final String LB_SINSUR_PERIOD_VAL = "sinsur_period_val";
    /**
     * 申报类型标签
     */
    public static final String LB_MODIFY_TYPE_VAL = "modify_type_val";

    /**
     * INSUR_TYPE_NAME below is the dotted path "insurtype.name", not a key built from this
     * property name.
     */
    public static final String INSUR_TYPE_PROP = "insurtypeprop";
    public static final String INSUR_TYPE_NAME = "insurtype.name";
    /**
     * 申报记录ID
     */
    public static final String DCL_RECORD_ID = "dclRecordId";

    /***申报记录视图中用于生成申报明细的按钮***/
    public static final String GENERATE_RECORD_FOR_DCL_RECORD_VIEW = "1";

    /***申报人员视图中用于生成申报明细的按钮***/
    public static final String GENERATE_RECORD_FOR_DCL_PERSON_VIEW = "2";

    /***申报规则基础资料***/
    public static final String KEY_DCL_RULE = "sinsurdclrule";

    /***申报口径***/
    public static final String KEY_INSTRUCTIONS = "instructions";

    /** 申报口径*/
    public final static String KEY_INSTRUCTIONS_TXT = "instructionstxt";

    /***申报口径-默认***/
    public static final String DCL_RULE_INSTRUCTIONS_DEFAULT = "0";

    /**
     * Instruction codes are the strings "a11" and "b11", which sit beside the default "0"; they
     * are distinct values to compare against.
     */
    public static final String DCL_RULE_INSTRUCTIONS_ADD_ONE_INSUR_TYPE = "a11";
    public static final String DCL_RULE_INSTRUCTIONS_DCS_ONE_INSUR_TYPE = "b11";

    /***申报规则基础字段-辅助资料***/
    public static final String MUL_BASE_DATA_ID = "fbasedataid.id";
    /**
     * Pairs with MUL_BASE_DATA_ID: both read a sub-field of the same "fbasedataid" reference.
     */
    public static final String MUL_BASE_DATA_NAME = "fbasedataid.name";

    /**
     * Private and empty, because the class only holds static constants.
     */
    private DclConstants(){
    }

}
