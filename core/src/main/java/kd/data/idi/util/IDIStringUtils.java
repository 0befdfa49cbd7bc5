/*
 * Builds the dotted names by which attachment template fields are addressed.
 */
package kd.data.idi.util;

/**
 * 字符串工具：附件模板字段在规则脚本及虚拟实体中的名称为 模板编码.字段全编码
 */
public class IDIStringUtils {

    /**
     * 模板字段名称的前缀
     */
    public static String templatePrefix(String templateNumber) {
        return templateNumber + '.';
    }

    /**
     * 模板字段的名称：模板编码.字段全编码（表格列为 模板编码.表格编码.列编码）
     */
    public static String buildTemplateField(String templateNumber, String fieldFullName) {
        // For template T1 and field tbl.col the result is T1.tbl.col.
        return templatePrefix(templateNumber) + fieldFullName;
    }
}
