package kd.data.idi.engine.ai.service;

import java.util.List;

/**
 * 文本相似计算
 */
public interface ISimilarService {

    /**
     * 返回 textList 中与 text 相似的文本的下标
     */
    List<Integer> textSimilar(String text, List<String> textList);
}
