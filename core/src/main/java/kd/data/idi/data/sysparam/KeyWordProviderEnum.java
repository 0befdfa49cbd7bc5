/*
 * Turns the stored system parameter text into a keyword detection provider by matching constant
 * names case-insensitively, so "nlp", "Nlp" and "NLP" all yield NLP.
 */
package kd.data.idi.data.sysparam;

/**
 * 敏感词检测的提供方，系统参数keywordprovider保存常量名
 */
public enum KeyWordProviderEnum {
    // AI服务
    NLP,
    // 本地精确匹配
    IDI;

    /**
     * 根据参数值取提供方，忽略大小写；空值或未知值为IDI
     */
    public static KeyWordProviderEnum convert(String value) {
        if (value != null) {
            for (KeyWordProviderEnum e : values()) {
                if (e.name().equalsIgnoreCase(value)) {
                    return e;
                }
            }
        }
        return IDI;
    }
}
