package kd.data.idi.engine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.SchemaContext;

/**
 * 决策项的启动条件：条件最多引用一个分录，引用分录时有一行满足即启动
 */
public class DecisionStartCondition {

    /**
     * 启动条件不满足时的决策结果：状态empty，扣0分
     *
     * @param context 方案执行上下文
     * @param decision 决策项
     * @param startCondition 启动条件
     * @return 不满足时的结果，没有条件或满足时为null
     */
    public static DecisionResult notStartResult(SchemaContext context, Decision decision, IDICondition startCondition) {
        if (startCondition == null || StringUtils.isEmpty(startCondition.getScript())
                || canStart(startCondition.getScript(), ExecutorHelper.getSelfBill(context))) {
            return null;
        }
        DeductionGrade deductionGrade = new DeductionGrade(context);
        deductionGrade.deduct(0);
        DecisionResult result = new DecisionResult();
        result.setStatus("empty");
        result.setDeductPercent(deductionGrade.getValue());
        result.setDecision(decision);
        result.setShowText(String.format(ResManager.loadKDString("%s : 启动条件不满足", "GeneralLedgerExecutor_7",
                "data-idi-core"), decision.getName()));
        return result;
    }

    private static boolean canStart(String script, DynamicObject billObj) {
        String billType = billObj.getDynamicObjectType().getName();
        MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(billType);
        Set<String> entries = ScriptUtils.getEntries(srcEntityType, script, new String[]{billType});
        if (entries.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("启动条件不支持跨源单的多个分录。",
                    "LinkUpBillDecisionExecutor_12", "data-idi-core"));
        }
        Map<String, Object> ctx = new HashMap<>(4);
        ctx.put(billType + "_billObj", billObj);
        String localeScript = new ScriptLocaleFieldHandler().processLocaleField(script, new String[]{billType}, billObj);
        if (entries.isEmpty()) {
            return Boolean.TRUE.equals(ScriptFormIdHandler.runScript(billType, null, ctx, localeScript));
        }
        // 逐行判断分录，收集满足条件的行号
        Set<Integer> matchEntryIndexSet = new HashSet<>(10);
        ctx.put("rowSize", billObj.getDynamicObjectCollection(entries.iterator().next()).size());
        ctx.put("__matchEntryIndexSet__", matchEntryIndexSet);
        String entryScript = ScriptUtils.supportEntryPropertyStringIndex(srcEntityType, localeScript, "i");
        ScriptFormIdHandler.runScript(billType, null, ctx, String.format(
                "for(var i=0; i<rowSize; i++){\nif(%s){\n  __matchEntryIndexSet__.add(i);\n}}", entryScript));
        return !matchEntryIndexSet.isEmpty();
    }
}
