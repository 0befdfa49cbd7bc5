/*
 * Chooses a keyword detector from a system parameter and holds the text preparation both detectors
 * share. The NLP provider gets the remote implementation, and every other value gets the local
 * matcher. Implementations first call handleWhiteList to replace whitelist words with markers.
 * They then call notNecessaryDetect to skip any text that is nothing but markers.
 */
package kd.data.idi.engine.ai.service;

import java.util.List;
import java.util.Locale;

import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.sysparam.KeyWordProviderEnum;
import kd.data.idi.util.SystemParamHelper;

/**
 * 敏感词检测，按系统参数选择算法的提供方
 */
public interface IKeywordDetect {

    /**
     * Matches runs of whitespace; the code removes them from whitelist entries, keywords and, in
     * the local matcher, the text.
     */
    String regex = "\\s+";


    static IKeywordDetect getInstance(){
        String keyWordProvider = SystemParamHelper.getParam(SystemParamHelper.KEY_WORD_PROVIDER);
        KeyWordProviderEnum keyWordProviderEnum = KeyWordProviderEnum.convert(keyWordProvider);
        // NLP 走AI服务，其余走本地精确匹配
        if( keyWordProviderEnum == KeyWordProviderEnum.NLP){
            return new KeywordDetectImpl();
        }
        return new PreciseKeywordDetectImpl();
    }

    List<String> detect(String text, String modelId, List<String> keywords, List<String> whitelists);

    /**
     * 将文本中的白名单词替换为 @@@
     */
    default String handleWhiteList(String text, List<String> whitelists) {
        if(StringUtils.isEmpty(text) || CollectionUtils.isEmpty(whitelists)){
            return text;
        }
        // The returned text is lowercased even when no entry matches, so detection works on
        // lowercase text from here on.
        String tempStr = text.toLowerCase(Locale.ENGLISH);
        for (String whitelist : whitelists) {
            // Entries lose their whitespace but the text keeps it, so an entry "Foo Bar" only
            // replaces "foobar" in the text. A blank entry replaces nothing.
            String newWhitelist = whitelist.toLowerCase(Locale.ENGLISH).replaceAll(regex, "");
            if (newWhitelist.isEmpty()) {
                continue;
            }
            // Example: text "Hello World" with whitelist ["world"] becomes "hello @@@".
            tempStr = tempStr.replace(newWhitelist, "@@@");
        }
        return tempStr;
    }

    /**
     * 文本只剩白名单替换符时无需检测
     */
    default boolean notNecessaryDetect(String text) {
        // An empty string does not match because at least one '@' is required. Text that already
        // consisted only of '@' characters is also skipped.
        return text.matches("^@+$");
    }

}
