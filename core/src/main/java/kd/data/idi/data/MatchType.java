/*
 * Lists the schema check types, and each one pairs a stored type key with a localized display name
 * and an enabled flag. The lookups scan values() one by one. convertFromMatchType matches the key
 * exactly, containsType ignores case, and isCheckType builds on containsType to decide whether a
 * key is a check type.
 */
package kd.data.idi.data;

import kd.data.idi.constant.MultiLangEnumBridge;

/**
 * 匹配方案类型
 **/
public enum MatchType {
    LINKUP_BILL("linkup_bill", new MultiLangEnumBridge("单据检查", "IDIMatchType_linkup_bill", "data-idi-core"), true),
    NEWS("news", new MultiLangEnumBridge("新闻类", "IDIMatchType_news", "data-idi-core"), true),
    ALARM("alarm", new MultiLangEnumBridge("事件重复", "IDIMatchType_alarm", "data-idi-core"), true),
    GENERALLEDGER("general_ledger", new MultiLangEnumBridge("账表查询类", "IDIMatchType_general_ledger", "data-idi-core"), true),
    FUTURE("future", new MultiLangEnumBridge("未来计划展示", "IDIMatchType_future", "data-idi-core"), true),
    KEYWORD("keyword", new MultiLangEnumBridge("敏感词检测", "IDIMatchType_keyword", "data-idi-core"), true),
    INVOICE("invoice", new MultiLangEnumBridge("票据检查", "IDIMatchType_invoice", "data-idi-core"), true),
    /**
     * This is one of the two constants whose enabled flag is false; the other is FASINDEX.
     */
    BUDGET("budget", new MultiLangEnumBridge("预算查询", "IDIMatchType_budget", "data-idi-core"), false),
    LOGISTICSINFORMATION("logistics_information", new MultiLangEnumBridge("物流信息查询", "IDIMatchType_logistics_information", "data-idi-core"), true),
    BILLFLOW("billflow", new MultiLangEnumBridge("上下游关键单据节点", "IDIMatchType_billflow", "data-idi-core"), true),
    STATISTICS("statistics", new MultiLangEnumBridge("数据统计及展示", "IDIMatchType_statistics", "data-idi-core"), true),
    FASINDEX("fasindex", new MultiLangEnumBridge("指标查询", "IDIMatchType_fasindex", "data-idi-core"), false),
    ATTACHMENT("attachment", new MultiLangEnumBridge("附件检查", "IDIMatchType_attachment", "data-idi-core"), true),
    AIATTACHMENT("aiattachment", new MultiLangEnumBridge("AI附件检查", "IDIMatchType_aiattachment", "data-idi-core"), true);
    private String type;
    private MultiLangEnumBridge bridge;

    private boolean enable;

    private MatchType(String type, MultiLangEnumBridge bridge, boolean enable) {
        this.type = type;
        this.bridge = bridge;
        this.enable = enable;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns whatever the bridge loads on each call, because nothing is cached in the enum.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * 根据类型转化为方案类型
     *
     * @param type 类型标识
     * @return 匹配的方案类型，未匹配时为null
     */
    public static MatchType convertFromMatchType(String type) {
        // The match is exact and case-sensitive: "news" returns NEWS, while "NEWS" and null both
        // return null.
        if (type != null) {
            for (MatchType e : values()) {
                if (type.equals(e.type)) {
                    return e;
                }
            }
        }
        return null;
    }

    public static boolean containsType(String type) {
        if (type != null) {
            for (MatchType e : values()) {
                // This check ignores case, unlike convertFromMatchType, so "NEWS" counts as
                // present here even though converting it gives null.
                if (type.equalsIgnoreCase(e.type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 用于判断是不是检查类型的审核方案，未知类型也视为检查类型
     */
    public static boolean isCheckType(String type) {
        if (type != null) {
            // Keys that are not in the enum, such as "custom", count as check types and return
            // true at once.
            if(!containsType(type)) {
                return true;
            }
            // Known keys are then compared case-sensitively. "keyword" gives true and "news" gives
            // false, while "KEYWORD" passes containsType but matches none of these, so it also
            // gives false.
            return LINKUP_BILL.getType().equals(type) || KEYWORD.getType().equals(type) || ALARM.getType().equals(type)
                    || INVOICE.getType().equals(type) || ATTACHMENT.getType().equals(type)
                    ||AIATTACHMENT.getType().equals(type);
        }
        // Null does not count as a check type.
        return false;
    }
}
