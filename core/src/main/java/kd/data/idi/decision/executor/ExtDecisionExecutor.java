/*
 * Runs a decision whose logic lives outside the engine. execute checks the start condition, builds
 * a four-key request and hands it to the subclass's invoke. The subclass's getApiName supplies the
 * name under which every call is recorded. A call is recorded both when it succeeds and when it
 * fails. The returned items are then folded into one DecisionResult, which carries the status and
 * text of the first item that is not "green".
 */
package kd.data.idi.decision.executor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.ExtDecisionConfig;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.decision.model.ExtDecisionInfo;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;
import kd.data.idi.engine.DecisionExecutor;
import kd.data.idi.engine.DecisionStartCondition;
import kd.data.idi.engine.DeductionGrade;
import kd.data.idi.engine.ExecutorHelper;
import kd.data.idi.util.APIExeRecordHelper;

/**
 * 扩展决策类型的执行器：把单据类型、单据主键、决策项标识和配置参数交给扩展实现，每次调用记录API调用记录，
 * 返回的结果项作为决策结果。有结果项不通过（alarming、none）时扣100%，否则扣0
 */
public abstract class ExtDecisionExecutor implements DecisionExecutor {

    protected final ExtDecisionInfo extDecisionInfo;

    protected ExtDecisionExecutor(ExtDecisionInfo extDecisionInfo) {
        this.extDecisionInfo = extDecisionInfo;
    }

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        ExtDecisionConfig config = decision.getExtConfig();
        Map<String, String> params = new HashMap<>(4);
        // With no ext config there is no start condition to check and params stays an empty map,
        // so the extension always receives a non-null params entry.
        if (config != null) {
            // A non-null result means the start condition stops this decision; it is returned as
            // is and the extension is never called.
            DecisionResult result = DecisionStartCondition.notStartResult(context, decision, config.getStartCondition());
            if (result != null) {
                return result;
            }
            if (config.getParams() != null) {
                params = config.getParams();
            }
        }
        DynamicObject bill = ExecutorHelper.getSelfBill(context);
        Map<String, Object> param = new LinkedHashMap<>(4);
        param.put("entityNumber", bill.getDynamicObjectType().getName());
        // billId is always sent as a String, whatever type the primary key has.
        param.put("billId", String.valueOf(bill.getPkValue()));
        param.put("decisionPk", decision.getPk());
        param.put("params", params);
        List<ApiDecisionResultItem> items;
        // A runtime failure is recorded with its message and no items, then rethrown unchanged so
        // the caller still sees the original exception.
        try {
            items = invoke(param);
        } catch (RuntimeException e) {
            APIExeRecordHelper.create(getApiName(), param, e.getMessage(), null);
            throw e;
        }
        APIExeRecordHelper.create(getApiName(), param, null, items);
        // The call has already been recorded at this point, so a null or empty answer is still
        // logged before it fails the decision.
        if (CollectionUtils.isEmpty(items)) {
            throw new KDBizException(ResManager.loadKDString("扩展决策没有返回结果。", "ExtDecisionExecutor_0",
                    "data-idi-core"));
        }
        DecisionResult result = new DecisionResult();
        result.setDecision(decision);
        result.setApiDecisionResultItems(items);
        // Start as green with the first item's text. The loop replaces both with the first item
        // whose status is not exactly "green", e.g. items [green, warnning, alarming] give status
        // warnning with the second item's text.
        result.setStatus("green");
        result.setShowText(items.get(0).getShowText());
        for (ApiDecisionResultItem item : items) {
            if (!"green".equals(item.getStatus())) {
                result.setStatus(item.getStatus());
                result.setShowText(item.getShowText());
                break;
            }
        }
        DeductionGrade deductionGrade = new DeductionGrade(context);
        // Only alarming and none count as failing. Any other status, including warnning or null,
        // deducts 0, so the example above deducts nothing.
        deductionGrade.deduct("alarming".equals(result.getStatus()) || "none".equals(result.getStatus()) ? 100 : 0);
        result.setDeductPercent(deductionGrade.getValue());
        return result;
    }

    /**
     * API调用记录中的名称
     */
    protected abstract String getApiName();

    /**
     * 调用扩展实现
     *
     * @param param entityNumber、billId、decisionPk和params（Map&lt;String, String&gt;）
     * @return 结果项
     */
    protected abstract List<ApiDecisionResultItem> invoke(Map<String, Object> param);
}
