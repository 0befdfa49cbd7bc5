/*
 * Produces BaseHighLight items that tell the bill form which fields, entry rows, sub-entry rows
 * and attachment panels to mark. One method turns sensitive-word hits, already grouped by field
 * path and row, into highlights. The other derives fields from the variables a rule script uses
 * and adds one highlight per attachment panel. Both append to the caller's list and never clear
 * it.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.data.idi.model.BaseHighLight;
import kd.data.idi.engine.ScriptFormIdHandler;

/**
 * 构建单据高亮：决策项结果对应的单据字段、分录行和附件面板
 */
public class HighLightBuilder {

    /**
     * 敏感词检测的高亮：表头字段，分录字段的行，子分录字段在各分录行下的子分录行
     *
     * @param headFields 表头字段
     * @param entryFields 分录名 -> 分录字段路径（entry.field）
     * @param subEntryFields 分录名 -> 子分录名 -> 子分录字段路径（entry.subentry.field）
     * @param entryRows 分录字段路径 -> 行号
     * @param subEntryRows 子分录字段路径 -> 分录行号 -> 子分录行号
     * @param highLightList 加入高亮
     * @param entityType 单据元数据
     */
    public void buildKeywordHighLight(List<String> headFields, Map<String, List<String>> entryFields,
            Map<String, Map<String, List<String>>> subEntryFields, Map<String, List<Integer>> entryRows,
            Map<String, Map<Integer, List<Integer>>> subEntryRows, List<BaseHighLight> highLightList,
            MainEntityType entityType) {
        // Head fields are keyed by the bill's own entity name, carry no rows, and use parent row
        // -1.
        for (String field : headFields) {
            highLightList.add(create(entityType.getName(), field, null, -1, null));
        }
        for (Map.Entry<String, List<String>> entry : entryFields.entrySet()) {
            for (String path : entry.getValue()) {
                List<Integer> rows = entryRows.get(path);
                // Entry fields with no recorded rows are skipped, so only fields that actually hit
                // produce a highlight. The row list is copied so that later changes to the input
                // do not leak in.
                if (rows != null && !rows.isEmpty()) {
                    // lastName reduces "entry.field" to "field", the field's key within the entry.
                    highLightList.add(create(entry.getKey(), lastName(path), new ArrayList<>(rows), -1, null));
                }
            }
        }
        // The outer entry name is not used. Each sub-entry path yields one highlight per entry
        // row, with that row as the parent: rows {0: [1, 2], 3: [0]} give two highlights, with
        // parent rows 0 and 3.
        for (Map<String, List<String>> subEntries : subEntryFields.values()) {
            for (Map.Entry<String, List<String>> subEntry : subEntries.entrySet()) {
                for (String path : subEntry.getValue()) {
                    Map<Integer, List<Integer>> rowsByEntryRow = subEntryRows.get(path);
                    if (rowsByEntryRow == null) {
                        continue;
                    }
                    for (Map.Entry<Integer, List<Integer>> rows : rowsByEntryRow.entrySet()) {
                        highLightList.add(create(subEntry.getKey(), lastName(path), new ArrayList<>(rows.getValue()),
                                rows.getKey(), null));
                    }
                }
            }
        }
    }

    /**
     * 附件检查规则的高亮：规则脚本引用的单据字段（分录字段限于给定的行）及附件面板
     *
     * @param ruleIndex 命中规则的序号，只检查附件是否存在时为Integer.MAX_VALUE
     * @param ruleScript 规则脚本，可为空
     * @param entityName 单据类型
     * @param entityType 单据元数据
     * @param entryRows 分录字段高亮的行，为null时为全部行
     * @param highLightList 加入高亮
     * @param attachmentPanelKeys 附件面板，为空时高亮全部附件面板
     */
    public void buildAttachmentHighLight(int ruleIndex, String ruleScript, String entityName, MainEntityType entityType,
            List<Integer> entryRows, List<BaseHighLight> highLightList, String[] attachmentPanelKeys) {
        Set<String> fields = new LinkedHashSet<>();
        String prefix = entityName + ".";
        for (String variable : ScriptFormIdHandler.extractVariables(ruleScript, new String[]{entityName})) {
            if (variable.startsWith(prefix)) {
                // With entity name bill, "bill.amount" gives ["amount"] and "bill.entry.price"
                // gives ["entry", "price"]. Variables under any other prefix are ignored.
                String[] names = variable.substring(prefix.length()).split("\\.");
                // A two-part name counts as an entry field only when its first part is an entry
                // property of the bill. Otherwise only the first part is used, as a head field.
                boolean entry = names.length > 1 && entityType.getProperty(names[0]) instanceof EntryProp;
                // The set drops repeats, so a field used several times in the script gets only one
                // highlight.
                if (!fields.add(entry ? names[0] + "." + names[1] : names[0])) {
                    continue;
                }
                if (entry) {
                    List<Integer> rows = entryRows == null ? null : new ArrayList<>(entryRows);
                    highLightList.add(create(names[0], names[1], rows, -1, ruleIndex));
                } else {
                    highLightList.add(create(entityName, names[0], null, -1, ruleIndex));
                }
            }
        }
        if (attachmentPanelKeys == null || attachmentPanelKeys.length == 0) {
            // A single null panel key stands for all attachment panels, so at least one attachment
            // highlight is always added.
            attachmentPanelKeys = new String[]{null};
        }
        for (String panelKey : attachmentPanelKeys) {
            BaseHighLight highLight = create(null, panelKey, null, -1, ruleIndex);
            highLight.setAttachment(true);
            highLightList.add(highLight);
        }
    }

    private static String lastName(String path) {
        // A path with no dot is returned whole, because lastIndexOf gives -1.
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private static BaseHighLight create(String entityKey, String fieldKey, List<Integer> rows, int parentRow, Integer ruleIndex) {
        BaseHighLight highLight = new BaseHighLight();
        highLight.setEntityKey(entityKey);
        highLight.setFieldKey(fieldKey);
        highLight.setRowIndexes(rows);
        highLight.setParentRowIndex(parentRow);
        highLight.setRuleIndex(ruleIndex);
        return highLight;
    }
}
