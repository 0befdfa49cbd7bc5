/*
 * Decides whether a newly computed decision result differs from the previous one, returning true
 * when it does. convertObject compares the two match types, then hands off to a comparator for
 * that type: linked bills and both attachment types use handleLinkupBill, invoices use
 * handleInvoice, and types that MatchType does not list use handleCustomDecision. Alarm and
 * keyword results are compared by status and show text. Each comparator counts differing list
 * sizes, or results on one side only, as a difference, falls back to the results' own status and
 * text when both lists are empty, and otherwise needs each new item to find an equal old item.
 */
package kd.data.idi.dataconverter;

import java.util.List;

import kd.bos.util.CollectionUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;

/**
 * 决策结果差异比较器
 */
public class IDIDecisionResultDataConvert implements IIDIDataConverter<DecisionResult, Boolean, DecisionResult> {
    /**
     * A missing decision on either side reports no difference, and a listed match type without a
     * branch below also reports none.
     */
    @Override
    public Boolean convertObject(DecisionResult newValue, DecisionResult oldValue) {
        Decision newDecision = newValue.getDecision();
        Decision oldDecision = oldValue.getDecision();
        if (newDecision == null || oldDecision == null) {
            return false;
        }
        String newMatchType = newDecision.getMatchType();
        String oldMatchType = oldDecision.getMatchType();
        // A change of match type always counts as a difference, whatever the result lists hold.
        if (!newMatchType.equals(oldMatchType)) {
            return true;
        }
        // Both types are equal here, so branching on the new type covers both sides.
        if (MatchType.LINKUP_BILL.getType().equalsIgnoreCase(newMatchType)) {
            // 关联比较
            return handleLinkupBill(newValue, newValue.getLinkUpBillResults(), oldValue, oldValue.getLinkUpBillResults());
        } else if (MatchType.INVOICE.getType().equalsIgnoreCase(newMatchType)) {
            // 发票比较
            return handleInvoice(newValue, newValue.getInvoiceImageRuleResults(), oldValue, oldValue.getInvoiceImageRuleResults());
        } else if (MatchType.ALARM.getType().equalsIgnoreCase(newMatchType)
                || MatchType.KEYWORD.getType().equalsIgnoreCase(newMatchType)) {
            // 内置决策
            return !newValue.getStatus().equals(oldValue.getStatus()) ||
                    !newValue.getShowText().equals(oldValue.getShowText());
        } else if (MatchType.ATTACHMENT.getType().equalsIgnoreCase(newMatchType)
                || MatchType.AIATTACHMENT.getType().equalsIgnoreCase(newMatchType)) {
            // 附件
            return handleLinkupBill(newValue, newValue.getAttachmentResults(), oldValue, oldValue.getAttachmentResults());
        } else {
            // Types that MatchType does not list are treated as custom decisions and compared
            // through their API result items.
            if (!MatchType.containsType(newMatchType)) {
                // 自定义决策
                return this.handleCustomDecision(newValue, newValue.getApiDecisionResultItems(), oldValue, oldValue.getApiDecisionResultItems());
            }
        }
        
        return false;
    }
    
    /**
     * 处理关联单据差异比较
     */
    private boolean handleLinkupBill(DecisionResult newDecisionResult, List<LinkUpBillResult> newLinkUpBillResults,
                                     DecisionResult oldDecisionResult, List<LinkUpBillResult> oldLinkUpBillResults) {
        // The check runs one way and ignores how often an item occurs: each new item needs some
        // old item with the same pass flag, status and show text, and one old item may match
        // several new ones. For example, new [A, A] against old [A, B] has equal sizes, and both
        // new items find A, so no difference is reported.
        if (CollectionUtils.isNotEmpty(newLinkUpBillResults) && CollectionUtils.isNotEmpty(oldLinkUpBillResults)) {
            if (newLinkUpBillResults.size() != oldLinkUpBillResults.size()) {
                return true;
            }
            for (LinkUpBillResult newLinkUpBillResult : newLinkUpBillResults) {
                LinkUpBillResult sameResult = null;
                for (LinkUpBillResult oldLinkUpBillResult : oldLinkUpBillResults) {
                    if (newLinkUpBillResult.isPass() == oldLinkUpBillResult.isPass() &&
                            newLinkUpBillResult.getStatus().equals(oldLinkUpBillResult.getStatus()) &&
                            newLinkUpBillResult.getShowText().equals(oldLinkUpBillResult.getShowText())) {
                        sameResult = oldLinkUpBillResult;
                        break;
                    }
                }
                if (sameResult == null) {
                    return true;
                }
            }
            return false;
        } else if (CollectionUtils.isEmpty(newLinkUpBillResults) && CollectionUtils.isEmpty(oldLinkUpBillResults)) {
            int newMatchRule = newDecisionResult.getMatchRule();
            int oldMatchRule = oldDecisionResult.getMatchRule();
            // When both sides matched the same rule index and it is above -1, that index picks a
            // rule from each decision's rule list, and the two rules' pass flags are compared.
            if (newMatchRule == oldMatchRule && newMatchRule > -1) {
                DecisionRule newDecisionRule = newDecisionResult.getDecision().getRules().get(newMatchRule);
                DecisionRule oldDecisionRule = oldDecisionResult.getDecision().getRules().get(newMatchRule);
                // (!a) == b holds exactly when the two pass flags differ, so a changed pass flag
                // on the matched rule counts as a difference.
                if (!newDecisionRule.isPass() == oldDecisionRule.isPass()) {
                    return true;
                }
            }
            return !newDecisionResult.getStatus().equals(oldDecisionResult.getStatus())
                    || !newDecisionResult.getShowText().equals(oldDecisionResult.getShowText());
        }
        // Reached only when one side has results and the other has none, which counts as a
        // difference.
        return true;
    }
    
    /**
     * 处理发票差异比较
     */
    private boolean handleInvoice(DecisionResult newDecisionResult, List<InvoiceImageRuleResult> newInvoiceImageRuleResults,
                                  DecisionResult oldDecisionResult, List<InvoiceImageRuleResult> oldInvoiceImageRuleResults) {
        if (CollectionUtils.isNotEmpty(newInvoiceImageRuleResults) && CollectionUtils.isNotEmpty(oldInvoiceImageRuleResults)) {
            // 发票信息判断
            if (newInvoiceImageRuleResults.size() != oldInvoiceImageRuleResults.size()) {
                return true;
            }
            for (InvoiceImageRuleResult newInvoiceImageRuleResult : newInvoiceImageRuleResults) {
                InvoiceImageRuleResult sameResult = null;
                // A new rule number starting with A0 must find an old item with the same rule
                // number. Any other new item may match any old item whose rule number starts with
                // C00, without the numbers being compared: new B1 matches old C001 when pass flag,
                // status and text agree.
                boolean fixCheck = newInvoiceImageRuleResult.getRuleNo().startsWith("A0");
                for (InvoiceImageRuleResult oldInvoiceImageRuleResult : oldInvoiceImageRuleResults) {
                    if (fixCheck) {
                        if (newInvoiceImageRuleResult.getRuleNo().equals(oldInvoiceImageRuleResult.getRuleNo()) &&
                                newInvoiceImageRuleResult.isPass() == oldInvoiceImageRuleResult.isPass() &&
                                newInvoiceImageRuleResult.getStatus().equals(oldInvoiceImageRuleResult.getStatus()) &&
                                newInvoiceImageRuleResult.getText().equals(oldInvoiceImageRuleResult.getText())) {
                            sameResult = oldInvoiceImageRuleResult;
                            break;
                        }
                    } else {
                        if (oldInvoiceImageRuleResult.getRuleNo().startsWith("C00") &&
                                newInvoiceImageRuleResult.isPass() == oldInvoiceImageRuleResult.isPass() &&
                                newInvoiceImageRuleResult.getStatus().equals(oldInvoiceImageRuleResult.getStatus()) &&
                                newInvoiceImageRuleResult.getText().equals(oldInvoiceImageRuleResult.getText())) {
                            sameResult = oldInvoiceImageRuleResult;
                            break;
                        }
                    }
                }
                if (sameResult == null) {
                    return true;
                }
            }
            return false;
        } else if (CollectionUtils.isEmpty(newInvoiceImageRuleResults) && CollectionUtils.isEmpty(oldInvoiceImageRuleResults)) {
            // 发票决策判断
            return !newDecisionResult.getStatus().equals(oldDecisionResult.getStatus())
                    || !newDecisionResult.getShowText().equals(oldDecisionResult.getShowText());
        }
        // Results on one side only count as a difference, as in handleLinkupBill.
        return true;
    }
    
    /**
     * 处理自定义决策比较
     */
    private boolean handleCustomDecision(DecisionResult newDecisionResult, List<ApiDecisionResultItem> newApiDecisionResultItemList,
                                         DecisionResult oldDecisionResult, List<ApiDecisionResultItem> oldApiDecisionResultItemList) {
        if (CollectionUtils.isNotEmpty(newApiDecisionResultItemList) && CollectionUtils.isNotEmpty(oldApiDecisionResultItemList)) {
            // 自定义决策判断
            if (newApiDecisionResultItemList.size() != oldApiDecisionResultItemList.size()) {
                return true;
            }
            // Custom items are matched on status and show text only, using the same one-way rule
            // as handleLinkupBill.
            for (ApiDecisionResultItem newApiDecisionResultItem : newApiDecisionResultItemList) {
                ApiDecisionResultItem sameResult = null;
                for (ApiDecisionResultItem oldApiDecisionResultItem : oldApiDecisionResultItemList) {
                    if (newApiDecisionResultItem.getStatus().equals(oldApiDecisionResultItem.getStatus()) &&
                            newApiDecisionResultItem.getShowText().equals(oldApiDecisionResultItem.getShowText())) {
                        sameResult = oldApiDecisionResultItem;
                        break;
                    }
                }
                if (sameResult == null) {
                    return true;
                }
            }
            return false;
        } else if (CollectionUtils.isEmpty(newApiDecisionResultItemList) && CollectionUtils.isEmpty(oldApiDecisionResultItemList)) {
            // 自定义决策判断
            return !newDecisionResult.getStatus().equals(oldDecisionResult.getStatus())
                    || !newDecisionResult.getShowText().equals(oldDecisionResult.getShowText());
        }
        // Reached only when one side has items and the other has none.
        return true;
    }
}
