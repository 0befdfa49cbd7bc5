/*
 * Turns a scheme's audit result into a flat map for the mobile workflow view instead of display
 * cards. convertObject always writes the status and adds the score only when it is not negative.
 * For a succeed or failed result it borrows the PC converter's header to fill headDesc, then walks
 * every area's decision results and sends each to a handler chosen by match type. Each handler
 * returns maps with the same two keys, status and showText, which are appended in order to
 * itemResults. Any other status yields only headDesc holding an error text.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.CardRowModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.TextItemModel;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;

/*
 * 智能工作流转换成json
 *
 */
public class IDISchemaResultWorkflowMobileDataConvert extends IDISchemaResultDataConvert {

    /**
     * Keys of the output maps: the top-level map uses status, score and headDesc, while each item
     * map uses status and showText.
     */
    private static final String WF_STATUS = "status";
    private static final String WF_SCORE = "score";
    private static final String WF_HEADDESC = "headDesc";
    private static final String WF_SHOWTEXT = "showText";

    /**
     * 把结果不转成 card, 转成口径(格式化)
     * @param schemaResult 结果
     * @param schema 方案
     * @return map 结构化数据
     */
    @Override
    public Map<String,Object> convertObject(SchemaResult schemaResult, Schema schema){
        Map<String,Object> result = new HashMap<>();
        result.put(WF_STATUS,schemaResult.getStatus());

        // A negative score is skipped, so the key may be absent; a score of -1 gives a map with no
        // score entry.
        if(schemaResult.getScore() >= 0){
            result.put(WF_SCORE,schemaResult.getScore());
        }

        // succeed is matched ignoring case while failed must match exactly; only these two
        // statuses produce headDesc from the header and an itemResults list.
        if("succeed".equalsIgnoreCase(schemaResult.getStatus()) || "failed".equals(schemaResult.getStatus())){
            IDISchemaResultPCDataConvert pcCovert = new IDISchemaResultPCDataConvert();
            // Only the first header row is read below, so the returned list is expected to hold at
            // least one row.
            List<CardRowModel> list = pcCovert.createHeader(schema,schemaResult);

            //header
            List<ItemModel> headItem = list.get(0).getMainDesc();
            // The last main-description item is taken as the headline and cast to TextItemModel,
            // so another item type there throws ClassCastException; with a null or empty list
            // headDesc is not set.
            if(headItem != null && !headItem.isEmpty()){
                //取最后一个
                String headDesc = ((TextItemModel)(headItem.get(headItem.size() - 1))).getContent();
                result.put(WF_HEADDESC,headDesc);
            }

            //[{"status":"pass","showText":"xxxxxxx"},{"status":"pass","showText":"xxxxxxx"},{"status":"pass","showText":"xxxxxxx"}]
            List<Map<String, Object>> resultList = new ArrayList<>(10);
            // The list is put into the map before it is filled, so the early return still yields
            // itemResults as an empty list.
            result.put("itemResults", resultList);
            List<AreaResult> areaResults = schemaResult.getAreaResults();
            if (areaResults == null || areaResults.isEmpty()) {
                return result;
            }
            for (AreaResult areaResult : areaResults) {
                List<DecisionResult> decisionResults = areaResult.getDecisionResults();
                if (decisionResults == null || decisionResults.isEmpty()) {
                    continue;
                }
                for (DecisionResult decisionResult : decisionResults) {
                    // Null decision results and results without a decision are skipped and add no
                    // item.
                    if(decisionResult == null){
                        continue;
                    }
                    Decision decision = decisionResult.getDecision();
                    if(decision == null){
                        continue;
                    }
                    // Match types are compared ignoring case. Alarm and keyword share a handler
                    // that gives exactly one item, and attachment and AI attachment share the list
                    // handler. A type MatchType knows but that is not listed adds nothing, and a
                    // type MatchType does not know goes to the custom handler.
                    String matchType = decision.getMatchType();
                    if(MatchType.LINKUP_BILL.getType().equalsIgnoreCase(matchType)){
                        resultList.addAll(handleLinkupBill(decisionResult));
                    } else if(MatchType.INVOICE.getType().equalsIgnoreCase(matchType)){
                        resultList.addAll(handleInvoice(decisionResult));
                    } else if(MatchType.ALARM.getType().equalsIgnoreCase(matchType) || MatchType.KEYWORD.getType().equalsIgnoreCase(matchType)){
                        resultList.add(handleAlarm(decisionResult));
                    } else if(MatchType.ATTACHMENT.getType().equalsIgnoreCase(matchType)){
                        resultList.addAll(handleAttachmentResultList(decisionResult));
                    }else if(MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)){
                        resultList.addAll(handleAttachmentResultList(decisionResult));
                    } else if(!MatchType.containsType(matchType)){
                        resultList.addAll(handleCustomDecision(decisionResult));
                    }
                }
            }
        } else {
            //数据异常
            String text = getErrorSchemaText(ResManager.loadKDString("数据加载异常，请联系管理员", "IDISchemaResultPCDataConvert_0", "data-idi-core", new Object[0]),schemaResult.getStatus());
            // No itemResults key is written on this path; the localized message and the raw status
            // go to getErrorSchemaText, whose text becomes headDesc.
            result.put(WF_HEADDESC,text);
        }
        return result;
    }

    /**
     * Adds one item per non-null API result item, with the status normalised by getStatus. When
     * the API item list is null or empty, a single item built from the decision result itself is
     * added instead.
     */
    private List<Map<String, Object>> handleCustomDecision(DecisionResult decisionResult) {
        List<ApiDecisionResultItem> apiDecisionResultItemList = decisionResult.getApiDecisionResultItems();
        List<Map<String, Object>> result = new ArrayList<>(4);
        if (CollectionUtils.isNotEmpty(apiDecisionResultItemList)) {
            for(ApiDecisionResultItem apiDecisionResultItem: apiDecisionResultItemList) {
                if (apiDecisionResultItem != null) {
                    Map<String, Object> resultMap = new HashMap<>(2);
                    resultMap.put(WF_STATUS, getStatus(apiDecisionResultItem.getStatus()));
                    resultMap.put(WF_SHOWTEXT, apiDecisionResultItem.getShowText());

                    result.add(resultMap);
                }

            }
        } else {
            result.add(handleDecision(decisionResult));
        }
        return result;
    }

    /**
     * Adds one item per attachment result (held as LinkUpBillResult), using its own status and
     * show text; a null or empty list falls back to one item from the decision result.
     */
    private List<Map<String, Object>> handleAttachmentResultList(DecisionResult decisionResult) {
        List<Map<String, Object>> result = new ArrayList<>(4);
        List<LinkUpBillResult> attachmentResultList = decisionResult.getAttachmentResults();
        if (CollectionUtils.isNotEmpty(attachmentResultList)) {
            for(LinkUpBillResult attachmentResult: attachmentResultList) {
                Map<String, Object> resultMap = new HashMap<>(2);
                resultMap.put(WF_STATUS, getStatus(attachmentResult.getStatus()));
                resultMap.put(WF_SHOWTEXT, attachmentResult.getShowText());

                result.add(resultMap);
            }
        } else {
            result.add(handleDecision(decisionResult));
        }
        return result;
    }

    /**
     * Always returns one item. When a limit check exists and reports over limit, the item is built
     * from the decision result's status and show text; otherwise handleDecision builds it from
     * those same two fields.
     */
    private Map<String, Object> handleAlarm(DecisionResult decisionResult) {

        if (decisionResult.getCheckLimitResult() != null) {    //超额判定
            if (decisionResult.getCheckLimitResult().isOverLimit()) {
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put(WF_STATUS, getStatus(decisionResult.getStatus()));
                resultMap.put(WF_SHOWTEXT, decisionResult.getShowText());
                return resultMap;
            }
        }
        return handleDecision(decisionResult);
    }

    /**
     * Adds one item per non-null invoice image rule result, taking its text as showText; a null or
     * empty list gives one item from the decision result. Three rule results with one null give
     * two items.
     */
    private List<Map<String, Object>> handleInvoice(DecisionResult decisionResult) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        List<InvoiceImageRuleResult> invoiceImageRuleResults = decisionResult.getInvoiceImageRuleResults();
        if (invoiceImageRuleResults == null || invoiceImageRuleResults.isEmpty()) {
            result.add(handleDecision(decisionResult));
            return result;
        }
            for (InvoiceImageRuleResult invoiceImageRuleResult : invoiceImageRuleResults) {
                if(invoiceImageRuleResult == null){
                    continue;
                }
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put(WF_STATUS, getStatus(invoiceImageRuleResult.getStatus()));
                resultMap.put(WF_SHOWTEXT, invoiceImageRuleResult.getText());
                result.add(resultMap);
            }
            return result;
    }
    /**
     * Renames only nocontrolbillcontrolalarming to alarming and returns every other value
     * unchanged; a null argument makes the String switch throw NullPointerException.
     */
    private String getStatus(String type) {
        switch (type) {
            case "nocontrolbillcontrolalarming" :
                return "alarming";
            default:
                return type;
        }
    }

    /**
     * Adds one item per link-up bill result, or one item from the decision result when that list
     * is null or empty.
     */
    private List<Map<String, Object>> handleLinkupBill(DecisionResult decisionResult) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        List<LinkUpBillResult> linkUpBillResults = decisionResult.getLinkUpBillResults();
        if (CollectionUtils.isNotEmpty(linkUpBillResults)) {
            for (LinkUpBillResult linkUpBillResult : linkUpBillResults) {
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put(WF_STATUS, getStatus(linkUpBillResult.getStatus()));
                resultMap.put(WF_SHOWTEXT, linkUpBillResult.getShowText());
                result.add(resultMap);
            }
        } else {
            result.add(handleDecision(decisionResult));
        }
        return result;
    }

    /**
     * Fallback item shared by every handler. A decision result with status
     * nocontrolbillcontrolalarming and show text x gives {status=alarming, showText=x}.
     */
    private Map<String, Object> handleDecision(DecisionResult decisionResult) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put(WF_STATUS, getStatus(decisionResult.getStatus()));
        resultMap.put(WF_SHOWTEXT, decisionResult.getShowText());
        return resultMap;
    }

}
