/*
 * Rewrites a condition script so that references to multilingual bill fields read their
 * current-language text. processLocaleField gets the script's references from
 * ScriptUtils.references. It walks the actual bill values with isLocaleField and appends
 * .localeValue after each reference whose final field holds a LocaleString.
 */
package kd.data.idi.engine;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 处理脚本中的多语言字段：多语言字段的值为LocaleString，脚本中比较的是其当前语言的文本，
 * 引用改写为"引用.localeValue"，如 bill.description 改为 bill.description.localeValue
 */
public class ScriptLocaleFieldHandler {

    private static final String LOCALE_VALUE = ".localeValue";

    /**
     * 翻译脚本中的多语言字段引用
     *
     * @param script 脚本
     * @param billTypes 脚本中可以引用的单据类型
     * @param bill 单据，按其取值判断字段是否为多语言字段
     * @return 翻译后的脚本，脚本为空时返回空字符串
     */
    public String processLocaleField(String script, String[] billTypes, DynamicObject bill) {
        if (script == null || script.trim().isEmpty()) {
            return "";
        }
        if (bill == null || billTypes == null) {
            return script;
        }
        String billType = bill.getDynamicObjectType().getName();
        boolean referable = false;
        for (String formId : billTypes) {
            referable |= billType.equals(formId);
        }
        if (!referable) {
            return script;
        }
        StringBuilder result = new StringBuilder(script);
        List<ScriptUtils.Reference> references = ScriptUtils.references(script);
        // Suffixes are inserted from the last reference backwards, so earlier offsets stay valid.
        // reference.end lies after the whole chain, including any [row], so bill.entry[0].desc
        // becomes bill.entry[0].desc.localeValue.
        for (int i = references.size() - 1; i >= 0; i--) {
            ScriptUtils.Reference reference = references.get(i);
            // Method-call chains are skipped, as are single names and references rooted at another
            // bill type.
            if (!reference.call && reference.size() > 1 && billType.equals(reference.names.get(0))
                    && isLocaleField(bill, reference.names, 1)) {
                result.insert(reference.end, LOCALE_VALUE);
            }
        }
        return result.toString();
    }

    /**
     * 路径上的字段是否存放LocaleString，分录字段看第一个有值的行
     */
    private boolean isLocaleField(DynamicObject obj, List<String> names, int index) {
        // The walk starts at index 1 because names[0] is the bill type itself.
        String name = names.get(index);
        if (obj.getDynamicObjectType().getProperty(name) == null) {
            return false;
        }
        Object value = obj.get(name);
        if (index == names.size() - 1) {
            return value instanceof LocaleString;
        }
        if (value instanceof DynamicObjectCollection) {
            // For an entry, the answer comes from the first row whose next field is non-null. An
            // empty entry, or one where that field is null on every row, counts as not
            // multilingual.
            for (DynamicObject row : (DynamicObjectCollection) value) {
                if (row.get(names.get(index + 1)) != null) {
                    return isLocaleField(row, names, index + 1);
                }
            }
            return false;
        }
        return value instanceof DynamicObject && isLocaleField((DynamicObject) value, names, index + 1);
    }
}
