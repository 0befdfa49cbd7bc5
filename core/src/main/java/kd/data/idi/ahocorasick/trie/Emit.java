/*
 * Pairs a matched keyword with the inclusive span it covers. Trie.parseText creates one Emit per
 * occurrence, so end - start + 1 always equals the keyword's length.
 */
package kd.data.idi.ahocorasick.trie;

import kd.data.idi.ahocorasick.interval.Interval;

/**
 * 一次命中：关键词及其在文本中的起止位置
 */
public class Emit extends Interval {

    private final String keyword;

    public Emit(int start, int end, String keyword) {
        super(start, end);
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}
