package kd.data.idi.data.sysparam;

/**
 * 敏感词检测提供方（系统参数 keywordprovider）
 */
public enum KeyWordProviderEnum {

    /** 智能财务AI服务 */
    NLP,

    /** 本地精确匹配（默认） */
    IDI;

    /**
     * 参数值转为提供方；未设置或无法识别时为默认的 IDI
     */
    public static KeyWordProviderEnum convert(String paramValue) {
        for (KeyWordProviderEnum provider : values()) {
            if (provider.name().equals(paramValue)) {
                return provider;
            }
        }
        return IDI;
    }
}
