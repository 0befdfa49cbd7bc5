/*
 * Loads only the amount field of the bill and compares it with the decimal "limit" parameter,
 * giving a single result item. The item is alarming, with the limit in its text, when the amount
 * is larger, and green otherwise. check wraps execute for JSON callers, reading entityNumber,
 * billId, decisionPk and the params map from the request.
 */
package kd.data.idi.example;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.decision.executor.IDecisionPlugin;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;

/**
 * A customer's extension decision: the bill's amount must not exceed the parameter "limit". It is
 * registered as a plug-in (IDecisionPlugin) and, through its method check, as another app's service.
 */
public class AmountLimitDecision implements IDecisionPlugin {

    /** The service: the request JSON in, the result items' JSON out. */
    public String check(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        return JSON.toJSONString(execute(param.getString("entityNumber"), param.getString("billId"),
                param.getString("decisionPk"), param.getObject("params", Map.class)));
    }

    @Override
    public List<ApiDecisionResultItem> execute(String entityNumber, String billId, String decisionPk, Map<String, String> params) {
        // billId must parse as a Long; only the amount field is requested from the bill.
        BigDecimal amount = BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), entityNumber, "amount").getBigDecimal("amount");
        BigDecimal limit = new BigDecimal(params.get("limit"));
        ApiDecisionResultItem item = new ApiDecisionResultItem();
        // An amount equal to the limit is green: with limit 500, an amount of 500 gives compareTo
        // 0, and only something like 500.01 is alarming.
        item.setStatus(amount.compareTo(limit) > 0 ? "alarming" : "green");
        item.setShowText(amount.compareTo(limit) > 0 ? "金额超过限额 " + limit : "金额在限额内");
        return Collections.singletonList(item);
    }
}
