/*
 * Turns declaration parameters into guidance text taken from the instructions combo on the
 * entryentity of hcsi_sinsurdclrule. getInstructionsCombo builds a combo key from the operation
 * type, the has-insurance flag and the number of insurance types. getInstructions supplies the
 * combo values with their localized texts, and getInstructionsTxt fills the chosen text with the
 * insurance type names.
 */
package kd.sit.hcsi.business.declare.helper;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;

public class DclRuleHelper {
    private DclRuleHelper() {
    }

    /**
     * 从申报策略表-指引文字，获取申报指引文字
     *
     * @param modifyType   申报操作类型
     * @param hasInsurType 有无社保类型
     * @param insurTypeMul 险种列表
     * @return 申报指引文字
     */
    public static String getInstructionsTxt(String modifyType, String hasInsurType, List<DynamicObject> insurTypeMul) {
        // A null list counts as zero insurance types.
        if (insurTypeMul == null) {
            insurTypeMul = Collections.emptyList();
        }
        String instructionsCombo = DclRuleHelper.getInstructionsCombo(modifyType, hasInsurType, insurTypeMul.size());
        LocaleString localeString = DclRuleHelper.getInstructions().get(instructionsCombo);
        // A "0" key, or a key with no text, gives null.
        if ("0".equals(instructionsCombo) || localeString == null) {
            return null;
        }
        String instructionsTxt = null;
        List<String> insurTypeNames = insurTypeMul.stream().map(insurType -> insurType.getString("fbasedataid.name"))
                .collect(Collectors.toList());
        String localeValue = localeString.getLocaleValue();
        // For keys a11 and b11, the text has two placeholders that both receive the single
        // insurance type name; with any other number of names the result stays null.
        if (!"a11".equals(instructionsCombo) && !"b11".equals(instructionsCombo)) {
            // Other keys get all names, joined with the separator from COMMON_CHINA_COMMA, in {0}.
            // With no names, the raw text is returned unformatted.
            String insurTypeNameStr = String.join(HCSIErrInfoEnum.COMMON_CHINA_COMMA.getErrInfo(), insurTypeNames);
            if (insurTypeNameStr.length() > 0) {
                instructionsTxt = MessageFormat.format(localeValue, insurTypeNameStr);
            } else {
                instructionsTxt = localeValue;
            }
        } else if (insurTypeNames.size() == 1) {
            instructionsTxt = MessageFormat.format(localeValue, insurTypeNames.get(0), insurTypeNames.get(0));
        }
        return instructionsTxt;
    }

    public static String getInstructionsCombo(String modifyType, String hasInsurType, int insurTypeSize) {
        if (modifyType == null || hasInsurType == null) {
            return "0";
        }
        // The key is modifyType, then hasInsurType, then the type count (n for more than one),
        // lowercased. For example, "A", "1" and 3 types give "a1n", while 1 type gives "a11".
        String instructionsComboVal = modifyType + hasInsurType + (insurTypeSize > 1 ? "n" : insurTypeSize);
        instructionsComboVal = instructionsComboVal.toLowerCase(Locale.ROOT);
        // Keys that are not among the combo values fall back to "0", which getInstructionsTxt
        // treats as no text.
        if (!getInstructions().containsKey(instructionsComboVal)) {
            instructionsComboVal = "0";
        }
        return instructionsComboVal;
    }

    /**
     * 获取申报策略表-指引文字
     */
    public static Map<String, LocaleString> getInstructions() {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hcsi_sinsurdclrule");
        EntryType entryEntity = (EntryType) mainType.getAllEntities().get("entryentity");
        ComboProp instructionsProp = (ComboProp) entryEntity.getProperties().get("instructions");
        // A missing instructions property or item list yields an empty map. Items with a null
        // value are skipped, and duplicate values keep the first name.
        if (instructionsProp == null || instructionsProp.getComboItems() == null) {
            return new HashMap<>(0);
        }
        return instructionsProp.getComboItems().stream()
                .filter(comboItem -> comboItem.getValue() != null)
                .collect(Collectors.toMap(ValueMapItem::getValue, ValueMapItem::getName,
                        (oldVal, newVal) -> oldVal));
    }
}
