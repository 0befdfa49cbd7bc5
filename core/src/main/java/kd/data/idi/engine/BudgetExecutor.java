/*
 * Looks up the configured budget records for the bill's organization and reports what is still
 * available. After the start condition passes, it reads the organization id from the configured
 * property. It then queries the selected budget records limited to that organization, ordered by
 * number. For each record it adds a hover row with amount, used and available, and it adds
 * available to a running total. The item passes when at least one record is found.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.data.idi.constant.IDIEntityConstants;
import kd.data.idi.data.BudgetConfig;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.SchemaContext;

/**
 * 预算查询决策项：读取配置的预算数（idi_budget_config）中单据组织的预算，每项一行悬浮内容（预算、已用、可用），
 * 显示可用预算合计。查到预算为通过，未查到为不通过
 */
public class BudgetExecutor implements DecisionExecutor {

    /**
     * Returns null when there is no budget configuration, and the "not started" result when the
     * start condition fails.
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        BudgetConfig budgetConfig = decision.getBudgetConfig();
        if (budgetConfig == null) {
            return null;
        }
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        DeductionGrade deductionGrade = new DeductionGrade(context);
        // The matched entry-row set is not used afterwards, so a throwaway set is passed.
        if (!DecisionStartCondition.canStart(budgetConfig.getStartCondition(), billObj, new HashSet<>(1)).getKey()) {
            return DecisionStartCondition.notStarted(decision, deductionGrade);
        }
        Object orgId = QueryExecutorHelper.getRefId(billObj, budgetConfig.getOrgProperty());
        DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
        BigDecimal totalAvailable = BigDecimal.ZERO;
        int count = 0;
        // A missing organization or an empty budget id list skips the query. The count then stays
        // 0, and the result fails with the "no budget data" text.
        if (orgId != null && CollectionUtils.isNotEmpty(budgetConfig.getBudgetIds())) {
            DynamicObjectCollection budgets = QueryServiceHelper.query(IDIEntityConstants.EN_IDI_BUDGET_CONFIG, "name,amount,usedamount",
                    new QFilter[]{new QFilter("id", "in", budgetConfig.getBudgetIds()), new QFilter("org.id", "=", orgId)}, "number");
            for (DynamicObject budget : budgets) {
                // A null amount or used amount counts as zero. Example: amount 500 and used 800
                // give available -300. Negative values are not clamped and lower the total.
                BigDecimal amount = zeroIfNull(budget.getBigDecimal("amount"));
                BigDecimal usedAmount = zeroIfNull(budget.getBigDecimal("usedamount"));
                BigDecimal available = amount.subtract(usedAmount);
                frontEndResult.addHoverContent(HoverContent.createText(budget.getString("name")), HoverContent.createText(String.format(
                        ResManager.loadKDString("预算%1$s，已用%2$s，可用%3$s", "BudgetExecutor_0", "data-idi-core"),
                        amount.toPlainString(), usedAmount.toPlainString(), available.toPlainString())));
                totalAvailable = totalAvailable.add(available);
                count++;
            }
        }
        // Example: two records with available 200 and -50 give the total 150 in the show text.
        String showText = count > 0
                ? String.format(ResManager.loadKDString("可用预算合计：%s", "BudgetExecutor_1", "data-idi-core"), totalAvailable.toPlainString())
                : ResManager.loadKDString("未查询到预算数据", "BudgetExecutor_2", "data-idi-core");
        // The pass flag is count > 0, so the item passes even when the total available is zero or
        // negative.
        DecisionResult result = QueryExecutorHelper.createResult(decision, deductionGrade, count > 0, showText);
        // Hover rows are attached only when records were found.
        if (count > 0) {
            result.setFrontEndResult(frontEndResult);
        }
        return result;
    }

    private BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
