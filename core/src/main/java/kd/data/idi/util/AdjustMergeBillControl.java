/*
 * Groups appeal adjustment rows by decision item id so the scoring code can ask whether a
 * decision, or one of its rules, was overturned. The factory builds one entry per row, marking it
 * passed only when the status is "1", and gives null for an empty or null collection, so callers
 * have to check for null. The three isPass overloads search the item's entries in row order and
 * return the first match, by the whole-item marker -2, by a rule index or by a rule number. Each
 * returns null when the item has no matching entry, which callers read as no adjustment.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.CollectionUtils;

/**
 * 申诉调整后的单据校验结果管理类
 * <p>
 * 校验结果的来源主要有以下几种方式：
 * <ul>
 *     <li>根据{@link AdjustControlResult#ruleNo}来</li>
 *     <li>根据{@link AdjustControlResult#ruleIndex}来</li>
 *     <li>根据整体调整（ruleIndex 为 -2）来</li>
 * </ul>
 */
public class AdjustMergeBillControl {
    // 调整后的信息
    private Map<String, List<AdjustControlResult>> adjustInfoMap;

    /**
     * Private so that instances come only from the factory, which never passes an empty map.
     */
    private AdjustMergeBillControl(Map<String, List<AdjustControlResult>> adjustInfoMap) {
        this.adjustInfoMap = adjustInfoMap;
    }

    public static AdjustMergeBillControl createAdjustMergeBillControl(Collection<DynamicObject> adjustDataClos) {
        if (CollectionUtils.isNotEmpty(adjustDataClos)) {
            Map<String, List<AdjustControlResult>> adjustInfoMap = new HashMap<>();
            for (DynamicObject adjustData : adjustDataClos) {
                String itemId = adjustData.getString("itemid");
                String ruleNo = adjustData.getString("ruleno");
                // The stored index always replaces the field default of -2, so a row counts as a
                // whole-item adjustment only when its own "ruleindex" is -2.
                int ruleIndex = adjustData.getInt("ruleindex");
                String status = adjustData.getString("status");
                // Rows for the same item are kept in input order, and each lookup returns the
                // first matching row.
                List<AdjustControlResult> adjustDetails = adjustInfoMap.computeIfAbsent(itemId, k -> new ArrayList<>(3));
                AdjustControlResult adjustControlResult = new AdjustControlResult();
                // Any status other than "1", including null, records the adjustment as not passed.
                adjustControlResult.isPass = "1".equals(status);
                adjustControlResult.ruleNo = ruleNo;
                adjustControlResult.ruleIndex = ruleIndex;
                adjustDetails.add(adjustControlResult);
            }
            return new AdjustMergeBillControl(adjustInfoMap);
        } else {
            return null;
        }
    }

    /**
     * 【ALL】判定逻辑
     *
     * @param itemId
     * @return <code>true</code>:表示调整后是通过的；<code>false</code>表示调整后是不通过的；<code>null</code>表示没有调整
     */
    public Boolean isPass(String itemId) {
        // Only entries whose rule index is -2 answer this question; per-rule entries are ignored.
        List<AdjustControlResult> adjustDetails = adjustInfoMap.get(itemId);
        Boolean result = null;
        if (CollectionUtils.isNotEmpty(adjustDetails)) {
            for (AdjustControlResult adjustDetail : adjustDetails) {
                // -2 表示整体调整
                if (adjustDetail.ruleIndex == -2) {
                    result = adjustDetail.isPass;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 基于明细序号的判定逻辑
     *
     * @param ruleIndex 规则的明细序号
     * @return
     */
    public Boolean isPass(String itemId, int ruleIndex) {
        // An entry with index -2 is found here too when -2 is passed, which makes this the same as
        // the whole-item check.
        List<AdjustControlResult> adjustDetails = adjustInfoMap.get(itemId);
        Boolean result = null;
        if (CollectionUtils.isNotEmpty(adjustDetails)) {
            for (AdjustControlResult adjustDetail : adjustDetails) {
                if (adjustDetail.ruleIndex == ruleIndex) {
                    result = adjustDetail.isPass;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 基于单据编号的判定逻辑
     *
     * @param itemId
     * @param ruleNo
     * @return
     */
    public Boolean isPass(String itemId, String ruleNo) {
        List<AdjustControlResult> adjustDetails = adjustInfoMap.get(itemId);
        Boolean result = null;
        if (CollectionUtils.isNotEmpty(adjustDetails)) {
            for (AdjustControlResult adjustDetail : adjustDetails) {
                // ruleNo must be non-null, and entries whose own rule number is null never match.
                if (ruleNo.equals(adjustDetail.ruleNo)) {
                    result = adjustDetail.isPass;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 调整的结果信息
     */
    private static class AdjustControlResult {
        // 是否通过
        public boolean isPass;
        // 规则的明细序号，-2 表示整体调整
        public int ruleIndex = -2;
        // 单据的编号
        public String ruleNo;

        /**
         * Used only for readable logging of a single adjustment.
         */
        @Override
        public String toString() {
            return "AdjustControlResult{" +
                    "isPass=" + isPass +
                    ", ruleIndex=" + ruleIndex +
                    ", ruleNo='" + ruleNo + '\'' +
                    '}';
        }
    }

}
