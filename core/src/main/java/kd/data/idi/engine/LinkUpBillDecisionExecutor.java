/*
 * Runs a decision's rules against the current bill and records, for each rule that matched, which
 * rows it matched and how much it deducts. execute checks the start condition, builds one script
 * from all rules, finds the single entry that script reads, and runs it once per checked row (or
 * once for the header), collecting the rule index each run reports. Each matched rule becomes a
 * LinkUpBillResult whose deduction is scaled by its share of the checked rows. Failing rules also
 * get a hover table from buildFrontEndResult, listing the bill fields the rule reads. One
 * DeductionGrade is shared across all rules, and its value becomes the decision's total.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.LinkUpBillConfig;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.util.Pair;

/**
 * 单据检查：按决策项的规则检查本单，每个命中的规则一条结果。
 * 规则引用分录时逐行检查（启动条件引用同一分录时只检查满足启动条件的行），每行占满分的相同份额，
 * 命中规则按其扣分比例扣除所命中各行的份额
 */
public class LinkUpBillDecisionExecutor extends SelfBillDecisionExecutor {

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        DeductionGrade deductionGrade = new DeductionGrade(context);
        LinkUpBillConfig config = decision.getLinkUpBillConfig();
        // canStart fills this with the row indexes of the entry rows that satisfied the start
        // condition; it is used below to narrow the checked rows.
        Set<Integer> matchStartConditionEntryIndexSet = new HashSet<>(10);
        Pair<Boolean, String> startConditionPair = DecisionStartCondition.canStart(config == null ? null : config.getStartCondition(),
                billObj, matchStartConditionEntryIndexSet);
        if (!startConditionPair.getKey()) {
            return DecisionStartCondition.notStarted(decision, deductionGrade);
        }
        DecisionResult result = new DecisionResult();
        result.setDecision(decision);
        List<DecisionRule> rules = decision.getRules();
        String script = buildScript(rules);
        // With no script to run, the result carries only the decision: no rule results and no
        // deduction percent are set.
        if (StringUtils.isEmpty(script)) {
            return result;
        }
        String billType = billObj.getDynamicObjectType().getName();
        String[] billTypes = new String[]{billType};
        MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(billType);
        Set<String> entrySet = ScriptUtils.getEntries(srcEntityType, script, billTypes);
        // Rows are checked for one entry at a time, so a script that reads fields from two
        // different entries cannot be run row by row and is rejected.
        if (entrySet.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("检查规则不支持跨源单的多个分录。", "LinkUpBillDecisionExecutor_0", "data-idi-core"));
        }
        String entryName = entrySet.isEmpty() ? "" : entrySet.iterator().next();
        // 检查的行：表头规则为-1
        List<Integer> rowList = new ArrayList<>(10);
        if (entryName.isEmpty()) {
            rowList.add(-1);
        } else {
            int rowCount = billObj.getDynamicObjectCollection(entryName).size();
            for (int row = 0; row < rowCount; row++) {
                // The start-condition filter applies only when the name returned by canStart
                // equals this entry; otherwise every row is checked. An entry with zero rows, or
                // with no row passing the filter, leaves rowList empty and so produces no rule
                // result.
                if (!entryName.equals(startConditionPair.getValue()) || matchStartConditionEntryIndexSet.contains(row)) {
                    rowList.add(row);
                }
            }
        }
        // Locale rewriting runs on the whole script before any row index is inserted, so every row
        // script below inherits the .localeValue suffixes.
        String localeScript = new ScriptLocaleFieldHandler().processLocaleField(script, billTypes, billObj);
        // 规则序号 -> 命中的行
        Map<Integer, List<Integer>> ruleRowMap = new TreeMap<>();
        for (Integer row : rowList) {
            Map<String, Object> ctx = new HashMap<>(2);
            ctx.put(billType + "_billObj", billObj);
            // For an entry row, each bill.entry.field reference becomes bill.entry[row].field, so
            // the same rule script reads one row per run.
            String rowScript = row < 0 ? localeScript : ScriptUtils.supportEntryProperty(srcEntityType, localeScript, row);
            ScriptFormIdHandler.runScript(billType, null, ctx, rowScript);
            // runScript copies globals assigned by the script back into ctx, which is how the
            // matched rule index arrives here; a run that assigns nothing leaves it null and
            // counts as no match. Whole numbers come back as Integer, so the value is parsed from
            // its string form.
            Object matchRuleIndexObj = ctx.get("__MatchRuleIndex__");
            if (matchRuleIndexObj != null) {
                ruleRowMap.computeIfAbsent(Integer.parseInt(matchRuleIndexObj.toString()), k -> new ArrayList<>(5)).add(row);
            }
        }
        List<LinkUpBillResult> linkUpBillResults = new ArrayList<>(ruleRowMap.size());
        for (Map.Entry<Integer, List<Integer>> entry : ruleRowMap.entrySet()) {
            // The key is the rule's position in the decision's rule list, as reported by the
            // script.
            DecisionRule rule = rules.get(entry.getKey());
            LinkUpBillResult linkUpBillResult = new LinkUpBillResult();
            linkUpBillResult.setMatchRule(entry.getKey());
            linkUpBillResult.setPass(rule.isPass());
            linkUpBillResult.setStatus(rule.getDecisionStatus());
            linkUpBillResult.setShowText(rule.achieveName());
            // This is the share of full marks covered by the matched rows: 100 × matched ÷
            // checked, to six decimals, rounded half up. With 3 checked rows and 1 matched, the
            // share is 33.333333. A header rule has a single checked row (-1), so a match gives
            // 100. rowList is never empty here, because a map entry exists only when at least one
            // row matched.
            BigDecimal share = DecisionResult.HUNDRED.multiply(BigDecimal.valueOf(entry.getValue().size()))
                    .divide(BigDecimal.valueOf(rowList.size()), 6, RoundingMode.HALF_UP);
            // The shared DeductionGrade applies the rule's own deduction percentage to this share;
            // its value becomes the decision's total further down.
            linkUpBillResult.setDeductPercent(deductionGrade.deductPercent(rule.getDeductionGradePercent(), share));
            // Only failing rules get a hover table, and it is still null when the rule reads no
            // field of this bill.
            if (!rule.isPass()) {
                linkUpBillResult.setFrontEndResult(buildFrontEndResult(billObj, rule, entryName, entry.getValue()));
            }
            linkUpBillResults.add(linkUpBillResult);
        }
        result.setLinkUpBillResults(linkUpBillResults);
        result.setDeductPercent(deductionGrade.getValue());
        return result;
    }

    /**
     * 未通过规则的悬浮表格：规则引用的本单字段，分录规则每个命中行一行并带行号
     */
    private DecisionFrontEndResult buildFrontEndResult(DynamicObject billObj, DecisionRule rule, String entryName,
            List<Integer> rows) {
        String billType = billObj.getDynamicObjectType().getName();
        // Rule variables are paths such as billType.field or billType.entry.field. Only those
        // rooted at this bill are shown, and the bill-type prefix is stripped before the lookup.
        String prefix = billType + ".";
        List<HoverContent> titles = new ArrayList<>(5);
        List<ExecutorHelper.ValueAndName> values = new ArrayList<>(5);
        // Entry rules get a leading row-number column. Header rules (row -1) get none, and the
        // cell loop below also skips it for them, so titles and cells stay aligned.
        if (!entryName.isEmpty()) {
            titles.add(HoverContent.createTitle(ResManager.loadKDString("行号", "LinkUpBillDecisionExecutor_1", "data-idi-core")));
        }
        String ruleScript = rule.getRule() == null ? null : rule.getRule().getScript();
        for (String variable : ScriptFormIdHandler.extractVariables(ruleScript, new String[]{billType})) {
            if (variable.startsWith(prefix)) {
                ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(billObj,
                        variable.substring(prefix.length()), true);
                titles.add(HoverContent.createTitle(valueAndName.getName()));
                values.add(valueAndName);
            }
        }
        // When the rule script reads no field of this bill, there is no table at all.
        if (values.isEmpty()) {
            return null;
        }
        DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
        frontEndResult.setTableStyle(true);
        frontEndResult.addHoverContent(titles);
        for (Integer row : rows) {
            List<HoverContent> cells = new ArrayList<>(titles.size());
            if (row >= 0) {
                // Row numbers are shown 1-based, so row 0 displays as 1.
                cells.add(HoverContent.createText(String.valueOf(row + 1)));
            }
            for (ExecutorHelper.ValueAndName valueAndName : values) {
                Object value = valueAndName.getValue();
                // A List value holds one value per entry row, and the row's own item is picked. A
                // row past its end, or the header row -1, gives null.
                if (value instanceof List) {
                    List<?> rowValues = (List<?>) value;
                    value = row >= 0 && row < rowValues.size() ? rowValues.get(row) : null;
                }
                Object text = ExecutorHelper.tryToString(billObj, billObj, value, valueAndName.getEntityProperty());
                // An empty cell holds a single space rather than an empty string.
                cells.add(HoverContent.createText(text == null ? " " : text.toString()));
            }
            frontEndResult.addHoverContent(cells);
        }
        return frontEndResult;
    }
}
