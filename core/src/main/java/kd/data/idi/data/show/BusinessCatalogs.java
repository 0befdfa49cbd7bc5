/*
 * Maps the business-information catalog keywords stored in a news configuration to a localized
 * caption and to a field name of Company. convertFromKeyWord turns a keyword into its constant,
 * and newsCatalogChange builds on it to return the field name. Both return null whenever the
 * keyword is null or unknown.
 */
package kd.data.idi.data.show;

import kd.data.idi.constant.MultiLangEnumBridge;

/**
 * 新闻决策项的工商信息目录：目录关键字、显示名称和企业信息（Company）中对应的字段名
 */
public enum BusinessCatalogs {
    LEGAL_PERSON("legal_person", new MultiLangEnumBridge("法定代表人", "BusinessCatalogs_0", "data-idi-core"), "legalPerson"),
    REGISTERED_CAPITAL("registered_capital", new MultiLangEnumBridge("注册资本", "BusinessCatalogs_1", "data-idi-core"), "registeredCapital"),
    ESTABLISH_DATE("establish_date", new MultiLangEnumBridge("成立日期", "BusinessCatalogs_2", "data-idi-core"), "establishDate"),
    OPERATING_STATUS("operating_status", new MultiLangEnumBridge("经营状态", "BusinessCatalogs_3", "data-idi-core"), "operatingStatus"),
    CREDIT_CODE("credit_code", new MultiLangEnumBridge("统一社会信用代码", "BusinessCatalogs_4", "data-idi-core"), "creditCode"),
    REGISTERED_ADDRESS("registered_address", new MultiLangEnumBridge("注册地址", "BusinessCatalogs_5", "data-idi-core"), "registeredAddress");

    /**
     * 目录关键字（新闻配置中保存的值）
     */
    private String keyWord;

    private MultiLangEnumBridge bridge;

    /**
     * Company 中声明的 String 字段名
     */
    private String companyField;

    /**
     * Each constant fixes all three values here, and the fields are never reassigned afterwards.
     */
    BusinessCatalogs(String keyWord, MultiLangEnumBridge bridge, String companyField) {
        this.keyWord = keyWord;
        this.bridge = bridge;
        this.companyField = companyField;
    }

    /**
     * 显示名称，按当前语言加载
     */
    public String getCaption() {
        // Not cached: each call asks the bridge again instead of keeping the first result.
        return bridge.loadKDString();
    }

    /**
     * 根据目录关键字取目录
     *
     * @param keyWord 目录关键字
     * @return 匹配的目录，未匹配时为null
     */
    public static BusinessCatalogs convertFromKeyWord(String keyWord) {
        // Matching is exact and case sensitive, over all constants in declaration order. For
        // example, "credit_code" returns CREDIT_CODE, while "Credit_Code" or " credit_code"
        // returns null.
        if (keyWord != null) {
            for (BusinessCatalogs e : values()) {
                if (keyWord.equals(e.keyWord)) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * 目录关键字转为 Company 的字段名
     *
     * @param keyWord 目录关键字
     * @return 字段名，未匹配时为null
     */
    public static String newsCatalogChange(String keyWord) {
        BusinessCatalogs catalog = convertFromKeyWord(keyWord);
        // Example: "registered_capital" resolves to REGISTERED_CAPITAL and comes back as
        // "registeredCapital".
        return catalog == null ? null : catalog.companyField;
    }
}
