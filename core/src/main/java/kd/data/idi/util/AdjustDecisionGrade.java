/*
 * Recomputes a score-mode schema's total after appeal adjustments and picks the bill control of
 * the grade that total reaches. The factory seeds decisionScoreMap from the stored item results,
 * starts from DecisionResult.HUNDRED and, for each finished decision, asks a processor matched to
 * the decision's type for an adjusted point, using the AdjustMergeBillControl it was given.
 * calTotal stores a non-null point in the map and subtracts the gap between the decision's mark
 * and the point held for that item. The rounded total is then matched against the schema's grades,
 * highest threshold first.
 */
package kd.data.idi.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.BillControlTypeEnum;
import kd.data.idi.data.CheckLimitResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.GradeItem;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;

/**
 * 根据调整结果重新计算评分方案的总分及管控
 */
public class AdjustDecisionGrade {


    /**
     * Type of the bill control on the matched grade; it stays null when no grade matches or the
     * matched grade has no bill control.
     */
    private String adjsutScoreControl;
    /**
     * <h2>决策项调整后的得分点map</h2>
     * <p>
     * key:决策项id,value:调整后的得分点
     */
    private Map<String, BigDecimal> decisionScoreMap = new HashMap<>(10);

    /**
     * Each row maps its "itemid" to its "deduction" value, and a later row with the same item id
     * overwrites an earlier one. A null or empty collection leaves the map empty.
     */
    private AdjustDecisionGrade(Collection<DynamicObject> itemResultCols) {
        if (CollectionUtils.isNotEmpty(itemResultCols)) {
            for (DynamicObject itemResult : itemResultCols) {
                decisionScoreMap.put(itemResult.getString("itemid"), itemResult.getBigDecimal("deduction"));
            }
        }
    }

    /**
     * 创建AdjustDecisionGrade结果
     *
     * @param schemaResult            结构执行结果
     * @param itemResultCols          决策项执行结果数据
     * @param adjustMergeBillControl  调整后的单据结果
     * @param needAiAttachmentResult  是否需要合并智能质检结果
     * @return
     */
    public static AdjustDecisionGrade createAdjustDecisionGrade(SchemaResult schemaResult, Collection<DynamicObject> itemResultCols, AdjustMergeBillControl adjustMergeBillControl, boolean needAiAttachmentResult) {
        // Only score-mode schemas are recomputed; any other mode, or a missing schema, gives null.
        Schema schema = schemaResult.getSchema();
        if (schema == null || !AnalysisMode.SCORE.getType().equals(schema.getAnalysisMode())) {
            return null;
        }
        // Without adjustment data there is nothing to recompute, so the caller gets null rather
        // than an unchanged grade.
        if (adjustMergeBillControl == null) {
            return null;
        }
        AdjustDecisionGrade adjustDecisionGrade = new AdjustDecisionGrade(itemResultCols);
        // 基于决策项的调整，计算总分及管控
        List<AreaResult> areaResultList = schemaResult.getAreaResults();
        // Each decision lowers this running total by mark minus the point held for it; decisions
        // with no held point leave it unchanged.
        BigDecimal score = DecisionResult.HUNDRED;
        if (CollectionUtils.isNotEmpty(areaResultList)) {
            for (AreaResult areaResult : areaResultList) {
                if (areaResult == null) {
                    continue;
                }
                List<DecisionResult> deciisonResultList = areaResult.getDecisionResults();
                if (CollectionUtils.isEmpty(deciisonResultList)) {
                    continue;
                }
                for (DecisionResult decisionResult : deciisonResultList) {
                    if (decisionResult == null) {
                        continue;
                    }
                    Decision decision = decisionResult.getDecision();
                    // Decisions still running, or results without a decision, take no part in the
                    // total.
                    if ("running".equals(decisionResult.getStatus()) || decision == null) {
                        continue;
                    }
                    String matchType = decision.getMatchType();
                    String itemId = decision.getPk();
                    int mark = decision.getMark();
                    MatchType matchTypeEnum = MatchType.convertFromMatchType(matchType);
                    // A match type that MatchType does not recognise is scored from the status of
                    // its API result items.
                    if (matchTypeEnum == null) {
                        // 自定义策略类型
                        BigDecimal current = processCustomDecisionResult(decisionResult, adjustMergeBillControl);
                        score = calTotal(adjustDecisionGrade, itemId, current, mark, score);
                        continue;
                    }
                    switch (matchTypeEnum) {
                        case LINKUP_BILL:
                            // 关联单据校验
                            BigDecimal link = processLinkupBill(decisionResult, adjustMergeBillControl);
                            score = calTotal(adjustDecisionGrade, itemId, link, mark, score);
                            break;
                        case INVOICE:
                            // 影像校验
                            BigDecimal invoice = processInvoice(decisionResult, adjustMergeBillControl);
                            score = calTotal(adjustDecisionGrade, itemId, invoice, mark, score);
                            break;
                        case KEYWORD:
                            // 违禁词校验
                            BigDecimal keyword = processKeyWordResult(decisionResult, adjustMergeBillControl);
                            score = calTotal(adjustDecisionGrade, itemId, keyword, mark, score);
                            break;
                        case ALARM:
                            // 预警校验
                            BigDecimal alarm = processAlarmResult(decisionResult, adjustMergeBillControl);
                            score = calTotal(adjustDecisionGrade, itemId, alarm, mark, score);
                            break;
                        case ATTACHMENT:
                            // 附件校验
                            BigDecimal att = processAttachmentResult(decisionResult, adjustMergeBillControl);
                            score = calTotal(adjustDecisionGrade, itemId, att, mark, score);
                            break;
                        case AIATTACHMENT:
                            // 需要合并智能质检结果时，按附件校验处理
                            if (needAiAttachmentResult) {
                                BigDecimal ai = processAttachmentResult(decisionResult, adjustMergeBillControl);
                                score = calTotal(adjustDecisionGrade, itemId, ai, mark, score);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // 根据总分计算等级
        List<GradeItem> gradeList = schema.getGrade();
        GradeItem matchItem = null;
        GradeItem defaultMatchItem = null;
        // 得分取整（采用四舍五入的方式）
        score = score.setScale(0, RoundingMode.HALF_UP);
        int scoreInt = score.intValue();
        if (gradeList != null) {
            // Sorts the schema's own grade list in place, highest grade first, so the first
            // "morethan" entry matched is the highest threshold the score reaches. With thresholds
            // 90 and 60 and a score of 75, the 60 entry is chosen.
            gradeList.sort((item1, item2) -> {
                if (item1.getGrade() < item2.getGrade()) {
                    return 1;
                } else if (item2.getGrade() == item1.getGrade()) {
                    return 0;
                } else {
                    return -1;
                }
            });
            for (GradeItem item : gradeList) {
                if ("morethan".equalsIgnoreCase(item.getCondition())) {
                    if (scoreInt >= item.getGrade()) {
                        matchItem = item;
                        break;
                    }
                } else if ("other".equalsIgnoreCase(item.getCondition())) {
                    if (defaultMatchItem == null) {
                        defaultMatchItem = item;
                    }
                }
            }
        }
        if (matchItem == null) {
            matchItem = defaultMatchItem;
        }
        if (matchItem != null) {
            adjustDecisionGrade.setAdjsutScoreControl(matchItem.getBillControl() != null ? matchItem.getBillControl().getType() : null);
        }
        return adjustDecisionGrade;
    }

    /**
     * With a mark of 10 and a held point of 6, 4 is subtracted from the total. When the processor
     * gives null but the map was seeded for this item, the seeded value is used instead.
     */
    private static BigDecimal calTotal(AdjustDecisionGrade adjustDecisionGrade, String itemId, BigDecimal adjustMark, int mark, BigDecimal score) {
        BigDecimal point = setPoint(adjustDecisionGrade, itemId, adjustMark);
        if (point != null) {
            // 从总分中扣除决策项满分与调整后得分点的差额
            BigDecimal deduction = new BigDecimal(mark).subtract(point);
            return score.subtract(deduction);
        }
        return score;
    }

    /**
     * 附件校验及智能质检结果的处理
     *
     * @param decisionResult
     * @param adjustMergeBillControl
     * @return
     */
    private static BigDecimal processAttachmentResult(DecisionResult decisionResult, AdjustMergeBillControl adjustMergeBillControl) {
        // Adjustments are looked up per rule by the rule's matchRule value, and any rule without
        // its own adjustment keeps its deduction.
        Decision decision = decisionResult.getDecision();
        int mark = decision.getMark();
        // Each rule's deduct percent is summed unless that rule was adjusted to the opposite
        // result. For example, rules at 20% and 30% with the second overturned give 20%. A zero
        // sum gives the full mark. Without rule results, the whole-item adjustment decides.
        List<LinkUpBillResult> attachmentResultList = decisionResult.getAttachmentResults();
        if (attachmentResultList != null && !attachmentResultList.isEmpty()) {
            BigDecimal finalDeductPercent = BigDecimal.ZERO;
            for (LinkUpBillResult attachmentResult : attachmentResultList) {
                Boolean adjustPass = adjustMergeBillControl.isPass(decisionResult.getDecision().getPk(), attachmentResult.getMatchRule());
                if (adjustPass != null) {
                    if (adjustPass != attachmentResult.isPass()) {
                        // 调整后的结果与原来不一致，则直接取消本次规则的扣分
                        continue;
                    }
                }
                finalDeductPercent = finalDeductPercent.add(attachmentResult.getDeductPercent());
            }
            if (finalDeductPercent.compareTo(BigDecimal.ZERO) != BigDecimal.ZERO.intValue()) {
                return calculate(mark, finalDeductPercent);
            }
        } else {
            return processNormalResult(decisionResult, adjustMergeBillControl);
        }
        return new BigDecimal(mark);
    }

    /**
     * Only an over-limit alarm counts as a failed result. Otherwise the status-based rule in
     * processNormalResult applies.
     */
    private static BigDecimal processAlarmResult(DecisionResult decisionResult, AdjustMergeBillControl adjustMergeBillControl) {
        if (decisionResult.getCheckLimitResult() == null || !decisionResult.getCheckLimitResult().isOverLimit()) {
            return processNormalResult(decisionResult, adjustMergeBillControl);
        }
        // An over-limit result is taken as failed, so only an adjustment to pass changes it, and
        // it yields the full mark. No adjustment, or one confirming failure, gives null, leaving
        // any seeded point in effect.
        Boolean adjustPass = adjustMergeBillControl.isPass(decisionResult.getDecision().getPk());
        boolean isPass = false;
        if (adjustPass != null) {
            if (adjustPass != isPass) {
                // 调整后的结果与原来不一致，则直接取消本次规则的扣分
                // 一致则不处理，兼容判定结果为通过的情况，所以只会处理判否的情况
                return new BigDecimal(decisionResult.getDecision().getMark());
            }
        }
        return null;
    }

    /**
     * Works like processAlarmResult, but a decision with no bill control is also scored by its
     * status even when over the limit.
     */
    private static BigDecimal processKeyWordResult(DecisionResult decisionResult, AdjustMergeBillControl adjustMergeBillControl) {
        CheckLimitResult checkLimitResult = decisionResult.getCheckLimitResult();
        BillControlTypeEnum billControlTypeEnum = decisionResult.getDecision().getBillControl();
        if (checkLimitResult == null || !checkLimitResult.isOverLimit() || billControlTypeEnum == BillControlTypeEnum.NOCONTROL) {
            return processNormalResult(decisionResult, adjustMergeBillControl);
        }
        Boolean adjustPass = adjustMergeBillControl.isPass(decisionResult.getDecision().getPk());
        boolean isPass = false;
        if (adjustPass != null) {
            if (adjustPass != isPass) {
                // 调整后的结果与原来不一致，则直接取消本次规则的扣分
                // 一致则不处理，兼容判定结果为通过的情况，所以只会处理判否的情况
                return new BigDecimal(decisionResult.getDecision().getMark());
            }
        }
        return null;
    }

    /**
     * Same summing as processLinkupBill, but null rule results are skipped and adjustments are
     * matched by each rule's rule number.
     */
    private static BigDecimal processInvoice(DecisionResult decisionResult, AdjustMergeBillControl adjustMergeBillControl) {
        List<InvoiceImageRuleResult> resultList = decisionResult.getInvoiceImageRuleResults();
        Decision decision = decisionResult.getDecision();
        int mark = decision.getMark();
        if (resultList != null && !resultList.isEmpty()) {
            BigDecimal finalDeductPercent = BigDecimal.ZERO;
            for (InvoiceImageRuleResult invoiceImageRuleResult : resultList) {
                if (invoiceImageRuleResult == null) {
                    continue;
                }
                Boolean adjustPass = adjustMergeBillControl.isPass(decisionResult.getDecision().getPk(), invoiceImageRuleResult.getRuleNo());
                if (adjustPass != null) {
                    if (adjustPass != invoiceImageRuleResult.isPass()) {
                        // 调整后的结果与原来不一致，则直接取消本次规则的扣分
                        continue;
                    }
                }
                finalDeductPercent = finalDeductPercent.add(invoiceImageRuleResult.getDeductPercent());
            }
            if (finalDeductPercent.compareTo(BigDecimal.ZERO) != BigDecimal.ZERO.intValue()) {
                return calculate(mark, finalDeductPercent);
            }
        } else {
            return processNormalResult(decisionResult, adjustMergeBillControl);
        }
        return new BigDecimal(mark);
    }

    /**
     * Returns what the map holds after the update, so a null point still yields a seeded value, or
     * null when the item was neither seeded nor adjusted.
     */
    private static BigDecimal setPoint(AdjustDecisionGrade adjustDecisionGrade, String itemId, BigDecimal point) {
        if (point != null) {
            adjustDecisionGrade.setDecisionPoint(itemId, point);
        }
        return adjustDecisionGrade.achieveAdjustScore(itemId);
    }

    /**
     * Each linked-bill rule's deduct percent counts unless its adjustment flips its result. A
     * non-zero sum is turned into points by calculate, a zero sum gives the full mark, and an
     * empty rule list falls back to processNormalResult.
     */
    private static BigDecimal processLinkupBill(DecisionResult decisionResult, AdjustMergeBillControl adjustMergeBillControl) {
        Decision decision = decisionResult.getDecision();
        int mark = decision.getMark();
        List<LinkUpBillResult> linkUpBillResultList = decisionResult.getLinkUpBillResults();
        if (linkUpBillResultList != null && !linkUpBillResultList.isEmpty()) {
            BigDecimal finalDeductPercent = BigDecimal.ZERO;
            for (LinkUpBillResult linkUpBillResult : linkUpBillResultList) {
                Boolean adjustPass = adjustMergeBillControl.isPass(decisionResult.getDecision().getPk(), linkUpBillResult.getMatchRule());
                if (adjustPass != null) {
                    if (adjustPass != linkUpBillResult.isPass()) {
                        // 调整后的结果与原来不一致，则直接取消本次规则的扣分
                        continue;
                    }
                }
                finalDeductPercent = finalDeductPercent.add(linkUpBillResult.getDeductPercent());
            }
            if (finalDeductPercent.compareTo(BigDecimal.ZERO) != BigDecimal.ZERO.intValue()) {
                return calculate(mark, finalDeductPercent);
            }
        } else {
            return processNormalResult(decisionResult, adjustMergeBillControl);
        }
        return new BigDecimal(mark);
    }

    /**
     * Statuses "green", "empty" and "normal" count as passed. An adjustment that flips the result
     * gives the full mark; no adjustment, or one agreeing with the result, gives null.
     */
    private static BigDecimal processNormalResult(DecisionResult decisionResult, AdjustMergeBillControl adjustMergeBillControl) {
        Decision decision = decisionResult.getDecision();
        int mark = decision.getMark();
        boolean isPass = "green".equals(decisionResult.getStatus()) || "empty".equals(decisionResult.getStatus()) || "normal".equals(decisionResult.getStatus());
        Boolean adjustPass = adjustMergeBillControl.isPass(decisionResult.getDecision().getPk());
        if (adjustPass != null) {
            if (adjustPass != isPass) {
                // 调整后的结果与原来不一致，则将决策项的得分点设置为满分，不再扣分
                // 一致则不处理，兼容判定结果为通过的情况，所以只会处理判否的情况
                return new BigDecimal(mark);
            }
        }
        return null;
    }

    /**
     * Deduction is proportional: a mark of 10 with 30 percent gives 10 - 10 * 30 / 100 = 7. A
     * percent above one hundred gives zero rather than a negative point.
     */
    private static BigDecimal calculate(int decisionScore, BigDecimal deductPercent) {
        BigDecimal decisionScoreBig = new BigDecimal(decisionScore, DecisionResult.DECIMAL4);
        if (deductPercent.compareTo(DecisionResult.HUNDRED) > 0) {
            return BigDecimal.ZERO;
        } else {
            return decisionScoreBig.subtract(decisionScoreBig.multiply(deductPercent, DecisionResult.DECIMAL4).divide(DecisionResult.HUNDRED, DecisionResult.DECIMAL4));
        }
    }

    /**
     * The result counts as passed only when there is at least one API result item and every item
     * is "green"; an empty list counts as failed.
     */
    private static BigDecimal processCustomDecisionResult(DecisionResult decisionResult, AdjustMergeBillControl adjustMergeBillControl) {
        boolean isPass = true;
        if (CollectionUtils.isNotEmpty(decisionResult.getApiDecisionResultItems())) {
            for (ApiDecisionResultItem resultItem : decisionResult.getApiDecisionResultItems()) {
                if (!"green".equals(resultItem.getStatus())) {
                    isPass = false;
                }
            }
        } else {
            isPass = false;
        }
        Decision decision = decisionResult.getDecision();
        String itemId = decision.getPk();
        // Only the whole-item adjustment is consulted, since custom results carry no per-rule
        // entries.
        Boolean adjustPass = adjustMergeBillControl.isPass(itemId);
        if (adjustPass != null) {
            if (adjustPass != isPass) {
                // 调整后的结果与原来不一致，则将决策项的得分点设置为满分，不再扣分
                // 一致则不处理，兼容判定结果为通过的情况，所以只会处理判否的情况
                return new BigDecimal(decision.getMark());
            }
        }
        return null;

    }


    public String getAdjsutScoreControl() {
        return adjsutScoreControl;
    }

    public void setAdjsutScoreControl(String adjsutScoreControl) {
        this.adjsutScoreControl = adjsutScoreControl;
    }

    /**
     * Returns the live map, so changes by the caller affect later lookups.
     */
    public Map<String, BigDecimal> getDecisionScoreMap() {
        return decisionScoreMap;
    }

    public void setDecisionScoreMap(Map<String, BigDecimal> decisionScoreMap) {
        this.decisionScoreMap = decisionScoreMap;
    }

    public void setDecisionPoint(String itemId, BigDecimal score) {
        this.decisionScoreMap.put(itemId, score);
    }

    /**
     * Null when the item was neither seeded from stored results nor given an adjusted point.
     */
    public BigDecimal achieveAdjustScore(String itemId) {
        return this.decisionScoreMap.get(itemId);
    }

    @Override
    public String toString() {
        return "AdjustDecisionGrade{" +
                "adjsutScoreControl='" + adjsutScoreControl + '\'' +
                ", decisionScoreMap=" + decisionScoreMap +
                '}';
    }
}
