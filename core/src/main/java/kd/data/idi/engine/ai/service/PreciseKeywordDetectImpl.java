/*
 * Detects keywords locally with an Aho-Corasick trie. The text is lowercased and stripped of
 * whitespace, whitelist entries are masked, and each emit from the trie adds its keyword to the
 * result. Tries are cached per model id in a static concurrent map that all instances share. Only
 * a call with rebuild set stores a trie. A lookup that misses builds a fresh trie on every call
 * and leaves it out of the cache.
 */
package kd.data.idi.engine.ai.service;

import com.cronutils.utils.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.util.StringUtils;
import kd.data.idi.ahocorasick.trie.Emit;
import kd.data.idi.ahocorasick.trie.Trie;

/**
 * 敏感词检测-基于AC自动机的本地精确匹配实现
 */

public class PreciseKeywordDetectImpl implements IKeywordDetect {

    private static Map<String, Trie> modelMap = new ConcurrentHashMap<>();

    @Override
    public List<String> detect(String text, String modelId, List<String> keywords, List<String> whitelists) {
        if(StringUtils.isEmpty(text)) {
            return new ArrayList<>(1);
        }
        // Whitespace is removed before whitelisting, so the entry "foo bar" matches text "foo
        // bar" here, and the keyword "foobar" matches it too.
        text = trimIllegalChar(text);
        String secondText = handleWhiteList(text, whitelists);
        if(notNecessaryDetect(secondText)) {
            return new ArrayList<>(1);
        }
        // Runs after the early returns, so empty text or marker-only text returns an empty list
        // even when keywords is empty; otherwise an empty list throws.
        Preconditions.checkArgument(keywords != null && keywords.size() > 0, "keywords is Empty");
        // With rebuild false, a cached trie for modelId wins and the keywords passed in are
        // ignored.
        Trie trie = createModel(modelId, keywords, false);
        Collection<Emit> emits = trie.parseText(secondText.toLowerCase());
        List<String> result = new ArrayList<>(emits.size());
        if (!emits.isEmpty()) {
            // Each emit adds one entry, so a keyword reported more than once appears more than
            // once.
            for (Emit emit : emits) {
                result.add(emit.getKeyword());
            }
        }
        return result;
    }

    /**
     * The loop copies each char unchanged, so the result is just the lowercased text with all
     * whitespace removed.
     */
    public static String trimIllegalChar(String text) {
        text = text.toLowerCase(Locale.ENGLISH).replaceAll(regex, "");
        StringBuilder sb = new StringBuilder(text.length());
        char[] characters = text.toCharArray();
        for (char ch : characters) {
            sb.append(ch);
        }
        return sb.toString();
    }

    public static Trie createModel(String modelId, List<String> keywords, boolean rebuild){
        Trie trie;
        if(rebuild) {
            trie = createModel(keywords);
            // Replaces any trie already cached under modelId.
            modelMap.put(modelId, trie);
        } else {
            trie = modelMap.get(modelId);
            if(trie == null) {
                trie = createModel(keywords);
            }
        }
        return trie;
    }

    private static Trie createModel(List<String> keywords) {
        Trie trie = new Trie(false);
        for (String keyword : keywords) {
            // Keywords get the same lowercase and whitespace stripping as the text, so they line
            // up with the prepared input.
            String newKeyword = keyword.toLowerCase(Locale.ENGLISH).replaceAll(regex, "");
            trie.addKeyword(newKeyword);
        }
        return trie;
    }
}
