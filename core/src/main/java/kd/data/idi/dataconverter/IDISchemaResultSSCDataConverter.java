/*
 * Turns a schema evaluation result into a flat map with an isPass flag, a list of failure texts,
 * the status, an optional score, a header description and a list of per-check rows. convertObject
 * walks the area results twice with the same filters. The first pass collects failure texts
 * through the string handlers, and the second pass builds rows through the row handlers. Each
 * decision is routed by its match type. Row status comes from getStatus or from each sub-result's
 * pass flag, and every row also carries the area title and the decision's bill-control type.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.BillControlTypeEnum;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.CardRowModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.TextItemModel;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

public class IDISchemaResultSSCDataConverter extends IDISchemaResultDataConvert {
    /**
     * Constants used as keys of the output map and as the row status values pass, nopass and
     * exception; alarming and none are the decision statuses the handlers test for.
     */
    private static final String SSC_ISPASS = "isPass";
    private static final String SSC_NOTDETECTEDITEM = "notDetectedItem";
    private static final String SSC_ALARMING = "alarming";
    private static final String SSC_NONE = "none";
    private static final String SSC_STATUS = "status";
    private static final String SSC_SCORE = "score";
    private static final String SSC_RESULT = "result";
    private static final String SSC_SHOWTEXT = "showText";
    private static final String SSC_PASS = "pass";
    private static final String SSC_NOPASS = "nopass";
    private static final String SSC_EXCEPTION = "exception";
    private static final String SSC_HEADDESC = "headDesc";
    private static final String SSC_AREANAME = "areaName";
    private static final String SSC_CONTROLSTATUS = "controlStatus";
    /**
     * When false, AI attachment decisions skip both attachment handlers and fall through to the
     * containsType check.
     */
    private boolean needAiAttachmentResult = false;

    /**
     * Leaves AI attachment handling off.
     */
    public IDISchemaResultSSCDataConverter() {
    }

    public IDISchemaResultSSCDataConverter(boolean needAiAttachmentResult) {
        this.needAiAttachmentResult = needAiAttachmentResult;
    }

    @Override
    public Map<String, Object> convertObject(SchemaResult dataSource, Schema rule) {
        // A LinkedHashMap keeps the key order isPass, notDetectedItem, status, score, headDesc,
        // result in the logged and returned output.
        Map<String, Object> result = new LinkedHashMap<>();
        // Starts as passed and is set to false only when a failure text is collected or the status
        // is neither succeed nor failed.
        result.put(SSC_ISPASS, Boolean.TRUE);
        List<String> notDetectedItems = new ArrayList<>();
        // The list is stored before it is filled, so texts added later appear in the map through
        // the same reference.
        result.put(SSC_NOTDETECTEDITEM, notDetectedItems);
        // succeed is matched in any case while failed must match exactly; any other status,
        // including null, takes the load-error branch.
        if ("succeed".equalsIgnoreCase(dataSource.getStatus())
                || "failed".equals(dataSource.getStatus())) {
            List<AreaResult> areaResults = dataSource.getAreaResults();
            if (areaResults != null && !areaResults.isEmpty()) {
                for (AreaResult areaResult : areaResults) {
                    List<DecisionResult> decisionResults = areaResult.getDecisionResults();
                    if (decisionResults == null || decisionResults.isEmpty()) {
                        continue;
                    }
                    for (DecisionResult decisionResult : decisionResults) {
                        if (decisionResult == null) {
                            continue;
                        }
                        Decision decision = decisionResult.getDecision();
                        // Results still loading contribute nothing to either pass.
                        if ("loading".equals(decisionResult.getStatus())) {
                            continue;
                        }
                        // A decision result without a decision is skipped silently.
                        if (decision != null) {
                            String matchType = decision.getMatchType();
                            // Each branch ends with continue, so a decision result is handled by
                            // at most one handler.
                            if (MatchType.LINKUP_BILL.getType().equalsIgnoreCase(matchType)) {
                                notDetectedItems.addAll(handleLinkupBill(decisionResult, decisionResult.getLinkUpBillResults()));
                                continue;
                            }
                            if (MatchType.INVOICE.getType().equalsIgnoreCase(matchType)) {
                                notDetectedItems.addAll(handleInvoice(decisionResult));
                                continue;
                            }
                            if (MatchType.ALARM.getType().equalsIgnoreCase(matchType) || MatchType.KEYWORD.getType().equalsIgnoreCase(matchType)) {
                                // handleAlarm returns null when nothing failed, and isNotEmpty
                                // drops that null as well as an empty text.
                                String txt = handleAlarm(decisionResult);
                                if (StringUtils.isNotEmpty(txt)) {
                                    notDetectedItems.add(txt);
                                }
                                continue;
                            }
                            if (MatchType.ATTACHMENT.getType().equalsIgnoreCase(matchType)) {
                                notDetectedItems.addAll(handleAttachmentShowText(decisionResult));
                                continue;
                            }
                            if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType) && needAiAttachmentResult) {
                                notDetectedItems.addAll(handleAttachmentShowText(decisionResult));
                                continue;
                            }
                            // Match types unknown to MatchType are treated as custom API
                            // decisions. A known type with no branch here adds nothing.
                            if (!MatchType.containsType(matchType)) {
                                notDetectedItems.addAll(handleCustomDecision(decisionResult));
                            }
                        }
                    }
                }
            }
            // Any collected text, even one from a decision whose status was none, marks the whole
            // result as not passed.
            if (!notDetectedItems.isEmpty()) {
                result.put(SSC_ISPASS, Boolean.FALSE);
            }
        } else {
            // For an unevaluated schema, the only text is a localized load-error message combined
            // with the raw status.
            result.put(SSC_ISPASS, Boolean.FALSE);
            String text = getErrorSchemaText(ResManager.loadKDString("数据加载异常，请联系管理员", "IDISchemaResultPCDataConvert_0",
                    "data-idi-core", new Object[0]), dataSource.getStatus());
            notDetectedItems.add(text);
        }
        result.put(SSC_STATUS, dataSource.getStatus());
        // A negative score is left out of the map entirely.
        if (dataSource.getScore() >= 0) {
            result.put(SSC_SCORE, dataSource.getScore());
        }
        if ("succeed".equalsIgnoreCase(dataSource.getStatus())
                || "failed".equals(dataSource.getStatus())) {
            // Reuses the PC converter's header. The last item of the first row's main description
            // must be a TextItemModel, and createHeader must return at least one row, or this line
            // throws.
            IDISchemaResultPCDataConvert pcCovert = new IDISchemaResultPCDataConvert();
            List<CardRowModel> list = pcCovert.createHeader(rule, dataSource);
            List<ItemModel> headItem = list.get(0).getMainDesc();
            if (headItem != null && !headItem.isEmpty()) {
                String headDesc = ((TextItemModel) headItem.get(headItem.size() - 1)).getContent();
                result.put(SSC_HEADDESC, headDesc);
            }
        } else {
            // The error branch repeats the load-error text as the header so both fields agree.
            String text = getErrorSchemaText(ResManager.loadKDString("数据加载异常，请联系管理员", "IDISchemaResultPCDataConvert_0",
                            "data-idi-core", new Object[0]),
                    dataSource.getStatus());
            result.put(SSC_HEADDESC, text);
        }
        // The row list is placed in the map first and then filled in place.
        List<Map<String, Object>> resultList = new ArrayList<>(10);
        result.put(SSC_RESULT, resultList);
        if ("succeed".equalsIgnoreCase(dataSource.getStatus())
                || "failed".equals(dataSource.getStatus())) {
            List<AreaResult> areaResults = dataSource.getAreaResults();
            if (areaResults != null && !areaResults.isEmpty()) {
                for (AreaResult areaResult : areaResults) {
                    List<DecisionResult> decisionResults = areaResult.getDecisionResults();
                    // The area title is read before the empty check, so every area needs a
                    // non-null area even when it has no decisions.
                    String areaName = areaResult.getArea().getTitle();
                    if (decisionResults == null || decisionResults.isEmpty()) {
                        continue;
                    }
                    for (DecisionResult decisionResult : decisionResults) {
                        if (decisionResult == null) {
                            continue;
                        }
                        Decision decision = decisionResult.getDecision();
                        if ("loading".equals(decisionResult.getStatus())) {
                            continue;
                        }
                        if (decision != null) {
                            String matchType = decision.getMatchType();
                            if (MatchType.LINKUP_BILL.getType().equalsIgnoreCase(matchType)) {
                                resultList.addAll(handleLinkupBillRows(decisionResult, areaName));
                                continue;
                            }
                            if (MatchType.INVOICE.getType().equalsIgnoreCase(matchType)) {
                                resultList.addAll(handleInvoiceRows(decisionResult, areaName));
                                continue;
                            }
                            if (MatchType.ATTACHMENT.getType().equalsIgnoreCase(matchType)) {
                                resultList.addAll(handleAttachmentResultList(decisionResult, areaName));
                                continue;
                            }
                            if (MatchType.ALARM.getType().equalsIgnoreCase(matchType) || MatchType.KEYWORD.getType().equalsIgnoreCase(matchType)) {
                                // Alarm and keyword decisions always yield exactly one row, even
                                // when they passed, whereas the text pass adds nothing for them in
                                // that case.
                                resultList.add(handleAlarmRow(decisionResult, areaName));
                                continue;
                            }
                            // Like the text pass, AI attachment rows are produced only when the
                            // constructor flag is set.
                            if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType) && needAiAttachmentResult) {
                                resultList.addAll(handleAttachmentResultList(decisionResult, areaName));
                                continue;
                            }
                            if (!MatchType.containsType(matchType)) {
                                //自定义AI
                                resultList.addAll(handleCustomDecisionRows(decisionResult, areaName));
                            }
                        }
                    }
                }
            }
        }
        // Logs the full result as JSON on every call.
        SchemaExecutorLogger.info("ssc schema result :" + IDIJSONUtils.toJsonString(result));
        return result;
    }

    /**
     * Builds one row per non-null API item, with status mapped by getStatus. For example, an item
     * with status alarming becomes nopass, none becomes exception and anything else becomes pass.
     * A null or empty item list yields no rows.
     */
    private List<Map<String, Object>> handleCustomDecisionRows(DecisionResult decisionResult, String areaName) {
        List<ApiDecisionResultItem> apiDecisionResultItemList = decisionResult.getApiDecisionResultItems();
        Decision decision = decisionResult.getDecision();
        BillControlTypeEnum billControl = decision == null ? null : decision.getBillControl();
        List<Map<String, Object>> result = new ArrayList<>(4);
        if (CollectionUtils.isNotEmpty(apiDecisionResultItemList)) {
            Map<String, Object> resultMap;
            for (ApiDecisionResultItem apiDecisionResultItem : apiDecisionResultItemList) {
                if (apiDecisionResultItem != null) {
                    resultMap = new HashMap<>(2);
                    resultMap.put(SSC_STATUS, getStatus(apiDecisionResultItem.getStatus()));
                    resultMap.put(SSC_SHOWTEXT, apiDecisionResultItem.getShowText());
                    resultMap.put(SSC_AREANAME, areaName);
                    resultMap.put(SSC_CONTROLSTATUS, billControl == null ? null : billControl.getType());
                    result.add(resultMap);
                }
            }
        }
        return result;
    }

    /**
     * Only items whose status equals alarming exactly become texts. An item with status
     * nocontrolbillcontrolalarming is shown as nopass in its row but adds no text here.
     */
    private List<String> handleCustomDecision(DecisionResult decisionResult) {
        List<ApiDecisionResultItem> apiDecisionResultItemList = decisionResult.getApiDecisionResultItems();
        List<String> result = new ArrayList<>(4);
        if (CollectionUtils.isNotEmpty(apiDecisionResultItemList)) {
            for (ApiDecisionResultItem apiDecisionResultItem : apiDecisionResultItemList) {
                if (apiDecisionResultItem != null){
                    if (SSC_ALARMING.equals(apiDecisionResultItem.getStatus())){
                        result.add(apiDecisionResultItem.getShowText());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Collects link-up failure texts. A none status first adds the decision's own text. If
     * per-bill results exist, each failing bill adds its text. Otherwise a matched rule index
     * picks a rule whose name is added if it fails. With no matched rule, an alarming status adds
     * the decision text.
     */
    private List<String> handleLinkupBill(DecisionResult decisionResult, List<LinkUpBillResult> linkUpBillResults) {
        List<String> result = new ArrayList<>(4);
        if (SSC_NONE.equalsIgnoreCase(decisionResult.getStatus())) {
            result.add(decisionResult.getShowText());
        }
        if (CollectionUtils.isNotEmpty(linkUpBillResults)) {
            for (LinkUpBillResult linkUpBillResult : linkUpBillResults) {
                // Each element of the list is dereferenced without a null check.
                if (!linkUpBillResult.isPass()) {
                    result.add(linkUpBillResult.getShowText());
                }
            }
        } else {
            Decision decision = decisionResult.getDecision();
            // The value -1 means no rule matched, and any other value is an index into the
            // decision's rule list. The decision is non-null here because convertObject checks it
            // before routing.
            int matchRule = decisionResult.getMatchRule();
            if (matchRule > -1) {
                DecisionRule decisionRule = decision.getRules().get(matchRule);
                if (!decisionRule.isPass()) {
                    // Example: if the match rule index is 2 and rule 2 is not passing, the rule's
                    // achieveName becomes the text.
                    result.add(decisionRule.achieveName());
                }
            } else {
                if (SSC_ALARMING.equalsIgnoreCase(decisionResult.getStatus())) {
                    result.add(decisionResult.getShowText());
                }
            }
        }
        return result;
    }

    /**
     * Uses the same scheme as handleLinkupBill, applied to the attachment results instead of the
     * bill results.
     */
    private List<String> handleAttachmentShowText(DecisionResult decisionResult) {
        List<String> result = new ArrayList<>(4);
        // A none status and a failing sub-result can both add text, so one decision may contribute
        // several entries.
        if (SSC_NONE.equalsIgnoreCase(decisionResult.getStatus())) {
            result.add(decisionResult.getShowText());
        }
        Decision decision = decisionResult.getDecision();
        List<LinkUpBillResult> attachmentResultList = decisionResult.getAttachmentResults();
        if (CollectionUtils.isNotEmpty(attachmentResultList)) {
            for (LinkUpBillResult attachmentResult : attachmentResultList) {
                if (!attachmentResult.isPass()) {
                    result.add(attachmentResult.getShowText());
                }
            }
        } else {
            int matchRule = decisionResult.getMatchRule();
            if (matchRule > -1) {
                DecisionRule decisionRule = decision.getRules().get(matchRule);
                if (!decisionRule.isPass()) {
                    result.add(decisionRule.achieveName());
                }
            } else {
                // When there are no attachment results and no matched rule, only an alarming
                // status (in any case) adds text, so a none status is not added twice.
                if (SSC_ALARMING.equalsIgnoreCase(decisionResult.getStatus())) {
                    result.add(decisionResult.getShowText());
                }
            }
        }
        return result;
    }

    /**
     * Returns one row per attachment result with pass or nopass. When there are none, it returns a
     * single row from the matched rule, or one from the decision status through getStatus, so this
     * method never returns an empty list.
     */
    private List<Map<String, Object>> handleAttachmentResultList(DecisionResult decisionResult, String areaName) {
        List<Map<String, Object>> result = new ArrayList<>(4);
        Decision decision = decisionResult.getDecision();
        BillControlTypeEnum billControl = decision == null ? null : decision.getBillControl();
        Map<String, Object> resultMap;
        List<LinkUpBillResult> attachmentResultList = decisionResult.getAttachmentResults();
        if (CollectionUtils.isNotEmpty(attachmentResultList)) {
            for (LinkUpBillResult attachmentResult : attachmentResultList) {
                resultMap = new HashMap<>(2);
                resultMap.put(SSC_STATUS, attachmentResult.isPass() ? SSC_PASS : SSC_NOPASS);
                resultMap.put(SSC_SHOWTEXT, attachmentResult.getShowText());
                resultMap.put(SSC_AREANAME, areaName);
                resultMap.put(SSC_CONTROLSTATUS, billControl == null ? null : billControl.getType());
                result.add(resultMap);
            }
        } else {
            int matchRule = decisionResult.getMatchRule();
            if (matchRule > -1) {
                // With a null decision, the rule is null, which yields a nopass row with empty
                // text instead of an exception.
                DecisionRule decisionRule = (decision != null) ? decision.getRules().get(decisionResult.getMatchRule()) : null;
                resultMap = new HashMap<>(2);
                resultMap.put(SSC_STATUS, (decisionRule != null && decisionRule.isPass()) ? SSC_PASS : SSC_NOPASS);
                resultMap.put(SSC_SHOWTEXT, decisionRule != null ? decisionRule.achieveName() : "");
                resultMap.put(SSC_AREANAME, areaName);
                resultMap.put(SSC_CONTROLSTATUS, billControl == null ? null : billControl.getType());
                result.add(resultMap);
            } else {
                resultMap = new HashMap<>(2);
                resultMap.put(SSC_STATUS, getStatus(decisionResult.getStatus()));
                resultMap.put(SSC_SHOWTEXT, decisionResult.getShowText());
                resultMap.put(SSC_AREANAME, areaName);
                resultMap.put(SSC_CONTROLSTATUS, billControl == null ? null : billControl.getType());
                result.add(resultMap);
            }
        }
        return result;
    }

    /**
     * Mirrors handleAttachmentResultList for link-up bill results. When neither bill results nor a
     * matched rule exist, the single row comes from handleDecisionRow.
     */
    private List<Map<String, Object>> handleLinkupBillRows(DecisionResult decisionResult, String areaName) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        List<LinkUpBillResult> linkUpBillResults = decisionResult.getLinkUpBillResults();
        Decision decision = decisionResult.getDecision();
        BillControlTypeEnum billControl = decision == null ? null : decision.getBillControl();
        Map<String, Object> resultMap;
        if (CollectionUtils.isNotEmpty(linkUpBillResults)) {
            for (LinkUpBillResult linkUpBillResult : linkUpBillResults) {
                resultMap = new HashMap<>();
                resultMap.put(SSC_STATUS, linkUpBillResult.isPass() ? SSC_PASS : SSC_NOPASS);
                resultMap.put(SSC_SHOWTEXT, linkUpBillResult.getShowText());
                resultMap.put(SSC_AREANAME, areaName);
                resultMap.put(SSC_CONTROLSTATUS, billControl == null ? null : billControl.getType());
                result.add(resultMap);
            }
        } else {
            int matchRule = decisionResult.getMatchRule();
            if (matchRule > -1) {
                DecisionRule decisionRule = (decision != null) ? decision.getRules().get(decisionResult.getMatchRule()) : null;
                resultMap = new HashMap<>();
                resultMap.put(SSC_STATUS, (decisionRule != null && decisionRule.isPass()) ? SSC_PASS : SSC_NOPASS);
                resultMap.put(SSC_SHOWTEXT, decisionRule != null ? decisionRule.achieveName() : "");
                resultMap.put(SSC_AREANAME, areaName);
                resultMap.put(SSC_CONTROLSTATUS, billControl == null ? null : billControl.getType());
                result.add(resultMap);
            } else {
                result.add(handleDecisionRow(decisionResult, areaName));
            }
        }
        return result;
    }

    /**
     * Maps a decision status to a row status with case-sensitive matching, so ALARMING maps to
     * pass here even though handleDecision treats it as a failure. A null status throws
     * NullPointerException from the string switch.
     */
    String getStatus(String type){
        switch (type){
            case "nocontrolbillcontrolalarming":
            case SSC_ALARMING:
                return SSC_NOPASS;
            case SSC_NONE:
                 return SSC_EXCEPTION;
            default:
                return SSC_PASS;
        }
    }

    /**
     * A none or alarming status adds the decision text, and each non-null failing invoice image
     * rule then adds its own text as well.
     */
    private List<String> handleInvoice(DecisionResult decisionResult) {
        List<String> result = new ArrayList<>();
        if (SSC_NONE.equalsIgnoreCase(decisionResult.getStatus()) || SSC_ALARMING.equalsIgnoreCase(decisionResult.getStatus())) {
            result.add(decisionResult.getShowText());
        }
        List<InvoiceImageRuleResult> invoiceImageRuleResults = decisionResult.getInvoiceImageRuleResults();
        if (invoiceImageRuleResults != null && !invoiceImageRuleResults.isEmpty()) {
            for (InvoiceImageRuleResult invoiceImageRuleResult : invoiceImageRuleResults) {
                if (invoiceImageRuleResult != null && !invoiceImageRuleResult.isPass()) {
                    result.add(invoiceImageRuleResult.getText());
                }
            }
        }
        return result;
    }

    /**
     * Builds one row per non-null image rule result. A list that is not empty but holds only nulls
     * yields no rows. A null or empty list falls back to a single row from the decision status.
     */
    private List<Map<String, Object>> handleInvoiceRows(DecisionResult decisionResult, String areaName) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        Decision decision = decisionResult.getDecision();
        BillControlTypeEnum billControl = decision == null ? null : decision.getBillControl();
        Map<String, Object> resultMap;
        List<InvoiceImageRuleResult> invoiceImageRuleResults = decisionResult.getInvoiceImageRuleResults();
        if (invoiceImageRuleResults != null && !invoiceImageRuleResults.isEmpty()) {
            for (InvoiceImageRuleResult invoiceImageRuleResult : invoiceImageRuleResults) {
                if (invoiceImageRuleResult == null) {
                    continue;
                }
                resultMap = new HashMap<>();
                resultMap.put(SSC_STATUS, invoiceImageRuleResult.isPass() ? SSC_PASS : SSC_NOPASS);
                resultMap.put(SSC_SHOWTEXT, invoiceImageRuleResult.getText());
                resultMap.put(SSC_AREANAME, areaName);
                resultMap.put(SSC_CONTROLSTATUS, billControl == null ? null : billControl.getType());
                result.add(resultMap);
            }
        } else {
            result.add(handleDecisionRow(decisionResult, areaName));
        }
        return result;
    }

    /**
     * A check-limit result that is over the limit returns the decision text regardless of status.
     * Otherwise the status decides through handleDecision.
     */
    private String handleAlarm(DecisionResult decisionResult) {
        if (decisionResult.getCheckLimitResult() != null && decisionResult.getCheckLimitResult().isOverLimit()) {
            return decisionResult.getShowText();
        }
        return handleDecision(decisionResult);
    }

    /**
     * Going over the limit forces nopass. Otherwise the row status follows getStatus, so an
     * over-limit check fails even if its status would map to pass.
     */
    private Map<String, Object> handleAlarmRow(DecisionResult decisionResult, String areaName) {
        Map<String, Object> resultMap;
        if (decisionResult.getCheckLimitResult() != null && decisionResult.getCheckLimitResult().isOverLimit()) {
            resultMap = new HashMap<>();
            resultMap.put(SSC_STATUS, SSC_NOPASS);
            resultMap.put(SSC_SHOWTEXT, decisionResult.getShowText());
            resultMap.put(SSC_AREANAME, areaName);
            Decision decision = decisionResult.getDecision();
            BillControlTypeEnum billControl = decision == null ? null : decision.getBillControl();
            resultMap.put(SSC_CONTROLSTATUS, billControl == null ? null : billControl.getType());
            return resultMap;
        }
        return handleDecisionRow(decisionResult, areaName);
    }

    /**
     * Returns the show text for alarming or none in any case, or for nocontrolbillcontrolalarming
     * in exact case. Any other status returns null, which the caller discards.
     */
    private String handleDecision(DecisionResult decisionResult) {
        String status = decisionResult.getStatus();
        if (SSC_ALARMING.equalsIgnoreCase(status) || SSC_NONE.equalsIgnoreCase(status) || "nocontrolbillcontrolalarming".equals(status)) {
            return decisionResult.getShowText();
        }
        return null;
    }

    /**
     * Builds the single-row fallback shared by the alarm, invoice and link-up handlers, with the
     * status mapped through getStatus.
     */
    private Map<String, Object> handleDecisionRow(DecisionResult decisionResult, String areaName) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put(SSC_STATUS, getStatus(decisionResult.getStatus()));
        resultMap.put(SSC_SHOWTEXT, decisionResult.getShowText());
        resultMap.put(SSC_AREANAME, areaName);
        Decision decision = decisionResult.getDecision();
        BillControlTypeEnum billControl = decision == null ? null : decision.getBillControl();
        resultMap.put(SSC_CONTROLSTATUS, billControl == null ? null : billControl.getType());
        return resultMap;
    }
}
