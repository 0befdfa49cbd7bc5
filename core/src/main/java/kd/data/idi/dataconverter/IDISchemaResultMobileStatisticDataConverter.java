/*
 * Counts outcome statuses across every area's decisions into a map with five integer counters:
 * total, success, error, warn and exception. A decision counts only if its match type is
 * attachment, link-up bill, invoice, alarm, keyword or an unknown type. For such a decision, only
 * the first non-empty list among link-up bill results, API items, invoice image rule results and
 * attachment results is counted, one count per element. When all four lists are empty, the
 * decision's own status is counted once. The statistic helper reads, increments and writes back
 * the counters in the shared map.
 */
package kd.data.idi.dataconverter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.CollectionUtils;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;

public class IDISchemaResultMobileStatisticDataConverter extends IDISchemaResultDataConvert  {

    @Override
    public Map<String, Object> convertObject(SchemaResult result, Schema schema) {

        // Every key is seeded with 0, because statistic unboxes each value with a cast and would
        // fail on a missing key.
        Map<String, Object> statisticMap = new HashMap<>(10);
        statisticMap.put("total", 0);
        statisticMap.put("success", 0);
        statisticMap.put("error", 0);
        statisticMap.put("warn", 0);
        statisticMap.put("exception", 0);

        if (CollectionUtils.isNotEmpty(result.getAreaResults())) {
            List<AreaResult> areaResults = result.getAreaResults();
            for (AreaResult areaResult : areaResults) {
                List<DecisionResult> decisionResults = areaResult.getDecisionResults();
                if (CollectionUtils.isNotEmpty(decisionResults)) {
                    for (DecisionResult decisionResult : decisionResults) {
                        if (decisionResult == null) {
                            continue;
                        }
                        Decision decision = decisionResult.getDecision();
                        if (decision == null) {
                            continue;
                        }
                        String matchType = decision.getMatchType();
                        // Other known match types are skipped entirely and add nothing, not even
                        // to the total.
                        if (MatchType.ATTACHMENT.getType().equalsIgnoreCase(matchType) || MatchType.LINKUP_BILL.getType().equalsIgnoreCase(matchType)
                                || MatchType.INVOICE.getType().equalsIgnoreCase(matchType)
                                || MatchType.ALARM.getType().equalsIgnoreCase(matchType) || MatchType.KEYWORD.getType().equalsIgnoreCase(matchType)
                                || (!MatchType.containsType(matchType))) {

                            // The branches are checked in order and each ends with continue. A
                            // decision with both link-up bill results and API items counts only
                            // the link-up bill results, and its own status is not counted.
                            if (CollectionUtils.isNotEmpty(decisionResult.getLinkUpBillResults())) { // 关联单据
                                List<LinkUpBillResult> linkUpBillResults = decisionResult.getLinkUpBillResults();
                                for (LinkUpBillResult linkUpBillResult : linkUpBillResults) {
                                    if (linkUpBillResult == null) {
                                        continue;
                                    }
                                    String status = linkUpBillResult.getStatus();
                                    statistic(status, statisticMap);
                                }
                                continue;
                            }else if(CollectionUtils.isNotEmpty(decisionResult.getApiDecisionResultItems())) { // 自定义 api
                                List<ApiDecisionResultItem> apiDecisionResultItemList = decisionResult.getApiDecisionResultItems();
                                for (ApiDecisionResultItem apiDecisionResultItem : apiDecisionResultItemList) {
                                    if (apiDecisionResultItem == null) {
                                        continue;
                                    }
                                    String status = apiDecisionResultItem.getStatus();
                                    statistic(status, statisticMap);
                                }
                                continue;

                            } else if(CollectionUtils.isNotEmpty(decisionResult.getInvoiceImageRuleResults())) { //发票图片规则
                                List<InvoiceImageRuleResult> invoiceImageRuleResults = decisionResult.getInvoiceImageRuleResults();
                                for (InvoiceImageRuleResult invoiceImageRuleResult : invoiceImageRuleResults) {
                                    if (invoiceImageRuleResult == null) {
                                        continue;
                                    }
                                    String status = invoiceImageRuleResult.getStatus();
                                    statistic(status, statisticMap);
                                }
                                continue;
                            }else if(CollectionUtils.isNotEmpty(decisionResult.getAttachmentResults())) { // 附件
                                List<LinkUpBillResult> attachmentResults = decisionResult.getAttachmentResults();
                                for (LinkUpBillResult attachmentResult : attachmentResults) {
                                    if (attachmentResult == null) {
                                        continue;
                                    }
                                    String status = attachmentResult.getStatus();
                                    statistic(status, statisticMap);
                                }
                                continue;
                            }

                            // Reached only when all four sub-result lists are null or empty.
                            String status = decisionResult.getStatus();
                            statistic(status, statisticMap);
                        }
                    }
                }
            }
        }

        return statisticMap;
    }

    private void statistic(String status, Map<String, Object> statisticMap) {
        // The values were stored as Integer by this class, so the casts hold as long as no other
        // code writes to the map.
        int total = (Integer) statisticMap.get("total");
        int success = (Integer) statisticMap.get("success");
        int error = (Integer) statisticMap.get("error");
        int warn = (Integer) statisticMap.get("warn");
        int exception = (Integer) statisticMap.get("exception");


        // Total grows for every call, whatever the status. For example, statuses "normal",
        // "alarming" and an unrecognised one give total 3, success 1, error 1, warn 0 and
        // exception 0.
        total++;
        // A null status counts like an unrecognised one. "warnning" is matched exactly as spelled.
        switch (status == null ? "" : status) {
            case "normal":
            case "green":
                success++;
                break;
            case "warnning":
                warn++;
                break;
            case "alarming":
                error++;
                break;
            case "none":
                exception++;
                break;
            default:
                break;
        }

        // Integers are immutable, so the new values must be put back for the increments to show in
        // the map.
        statisticMap.put("total", total);
        statisticMap.put("success", success);
        statisticMap.put("error", error);
        statisticMap.put("warn", warn);
        statisticMap.put("exception", exception);
    }

}
