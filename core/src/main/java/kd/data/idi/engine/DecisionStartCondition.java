/*
 * Evaluates a decision item's start-condition script against the bill. An empty condition always
 * starts. A condition that uses no entry runs once. A condition that uses one entry is run for
 * every row of that entry, and the matching row numbers are collected into a set the caller
 * supplies. A condition that uses more than one entry is rejected with an exception. The two
 * helpers build the shared "not started" result: status empty, zero deduction.
 */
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
import kd.data.idi.util.Pair;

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
        // The matched rows are not needed here, so a throwaway set is passed.
        if (canStart(startCondition, ExecutorHelper.getSelfBill(context), new HashSet<>(10)).getKey()) {
            return null;
        }
        return notStarted(decision, new DeductionGrade(context));
    }

    /**
     * 判断启动条件，与敏感词检测相同：条件最多引用一个分录，引用分录时按各行执行并收集满足的行号，有一行满足即启动。
     * 条件为空时启动
     *
     * @param startCondition 启动条件
     * @param billObj 单据
     * @param matchEntryIndexSet 收集满足启动条件的分录行号
     * @return 是否启动、条件引用的分录名称（没有时为空字符串）
     */
    public static Pair<Boolean, String> canStart(IDICondition startCondition, DynamicObject billObj, Set<Integer> matchEntryIndexSet) {
        if (startCondition == null || StringUtils.isEmpty(startCondition.getScript())) {
            return new Pair<>(true, "");
        }
        String billType = billObj.getDynamicObjectType().getName();
        MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(billType);
        Set<String> entrySet = ScriptUtils.getEntries(srcEntityType, startCondition.getScript(), new String[]{billType});
        // At most one entry can be used, because the row loop below gives only one index variable.
        if (entrySet.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("启动条件不支持跨源单的多个分录。", "LinkUpBillDecisionExecutor_12", "data-idi-core"));
        }
        Map<String, Object> ctx = new HashMap<>(3);
        // The script reaches the bill through the variable named bill type plus "_billObj".
        ctx.put(billType + "_billObj", billObj);
        String script = new ScriptLocaleFieldHandler().processLocaleField(startCondition.getScript(), new String[]{billType}, billObj);
        if (entrySet.isEmpty()) {
            // Only a Boolean true result starts the item; null or any other value counts as not
            // started.
            return new Pair<>(Boolean.TRUE.equals(ScriptFormIdHandler.runScript(billType, null, ctx, script)), "");
        }
        String entryName = entrySet.iterator().next();
        // rowSize bounds the generated loop, and the set receives the matching indexes.
        ctx.put("rowSize", billObj.getDynamicObjectCollection(entryName).size());
        ctx.put("__matchEntryIndexSet__", matchEntryIndexSet);
        // Entry field references are rewritten to index by "i", which must stay the same as the
        // loop variable in the generated script.
        String entryScript = ScriptUtils.supportEntryPropertyStringIndex(srcEntityType, script, "i");
        ScriptFormIdHandler.runScript(billType, null, ctx,
                String.format("for(var i=0; i<rowSize; i++){\nif(%s){\n  __matchEntryIndexSet__.add(i);\n}}", entryScript));
        return new Pair<>(!matchEntryIndexSet.isEmpty(), entryName);
    }

    /**
     * 启动条件不满足的结果：状态empty，扣0分
     */
    public static DecisionResult notStarted(Decision decision, DeductionGrade deductionGrade) {
        DecisionResult result = new DecisionResult();
        result.setDecision(decision);
        result.setStatus("empty");
        // Deducts 0 so the result carries the grade's value without any penalty for the unmet
        // condition.
        deductionGrade.deduct(0);
        result.setDeductPercent(deductionGrade.getValue());
        result.setShowText(String.format(ResManager.loadKDString("%s : 启动条件不满足", "GeneralLedgerExecutor_7", "data-idi-core"),
                decision.getName()));
        return result;
    }
}
