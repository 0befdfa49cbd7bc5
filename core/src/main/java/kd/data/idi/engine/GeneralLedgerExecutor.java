/*
 * Reports ledger end balances for a bill. After the start condition check, it resolves the bill's
 * organization and the configured book type, and finds their account table to get its period type.
 * It then determines the current period and queries gl_balance for the configured accounts in that
 * period. Each balance row becomes a hover line of account number and name with the balance, and
 * the total goes into the show text. Any row counts as a pass. The current period is cached in the
 * SchemaContext per period type, so later executions in the same run skip that query.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.GeneralLedger;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.util.MulAccountHelper;

/**
 * 账表查询决策项：按单据的组织和配置的账簿类型找到账簿（科目表、期间类型），读取配置科目在当前期间的期末余额（gl_balance），
 * 每个科目一行悬浮内容，显示余额合计。查到余额为通过，未查到为不通过
 */
public class GeneralLedgerExecutor implements DecisionExecutor {

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        GeneralLedger generalLedger = decision.getGeneralLedger();
        if (generalLedger == null) {
            return null;
        }
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        DeductionGrade deductionGrade = new DeductionGrade(context);
        if (!DecisionStartCondition.canStart(generalLedger.getStartCondition(), billObj, new HashSet<>(1)).getKey()) {
            return DecisionStartCondition.notStarted(decision, deductionGrade);
        }
        Object orgId = QueryExecutorHelper.getRefId(billObj, generalLedger.getOrgProperty());
        Long bookTypeId = MulAccountHelper.achieveBookTypeId(generalLedger);
        // The organization id is cast to Number for the lookup; without an organization or book
        // type there is no account table, and so no period and no query.
        DynamicObject accountTable = orgId == null || bookTypeId == null ? null : MulAccountHelper.getAccountTable((Number) orgId, bookTypeId);
        DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
        BigDecimal total = BigDecimal.ZERO;
        int count = 0;
        Long periodId = accountTable == null ? null : getCurrentPeriodId(context, accountTable.getLong("periodTypeId"));
        List<Long> accountIds = MulAccountHelper.achieveAccountIds(generalLedger);
        // Any missing link in the chain (organization, book type, table or current period), or an
        // empty account list, leaves count at 0 and the result fails.
        if (periodId != null && !accountIds.isEmpty()) {
            QFilter[] filters = new QFilter[]{new QFilter("org.id", "=", orgId), new QFilter("booktype.id", "=", bookTypeId),
                    new QFilter("period.id", "=", periodId), new QFilter("account.id", "in", accountIds)};
            DynamicObjectCollection balances = QueryServiceHelper.query("gl_balance",
                    "account.number accountnumber,account.name accountname,endbalance", filters, "account.number");
            for (DynamicObject balance : balances) {
                // A null end balance counts as zero but still adds a row, so count follows rows
                // rather than non-zero balances; for example, balances 100 and null give a total
                // of 100 with count 2.
                BigDecimal endBalance = balance.getBigDecimal("endbalance") == null ? BigDecimal.ZERO : balance.getBigDecimal("endbalance");
                frontEndResult.addHoverContent(
                        HoverContent.createText(balance.getString("accountnumber") + " " + balance.getString("accountname")),
                        HoverContent.createText(endBalance.toPlainString()));
                total = total.add(endBalance);
                count++;
            }
        }
        String showText = count > 0
                ? String.format(ResManager.loadKDString("期末余额合计：%s", "GeneralLedgerExecutor_0", "data-idi-core"), total.toPlainString())
                : ResManager.loadKDString("未查询到科目余额", "GeneralLedgerExecutor_1", "data-idi-core");
        DecisionResult result = QueryExecutorHelper.createResult(decision, deductionGrade, count > 0, showText);
        // Hover content is attached only when at least one balance row was found.
        if (count > 0) {
            result.setFrontEndResult(frontEndResult);
        }
        return result;
    }

    /**
     * 期间类型的当前期间（包含今天的会计期间），按期间类型缓存在上下文中；没有时为null
     */
    private Long getCurrentPeriodId(SchemaContext context, Long periodTypeId) {
        // A cached period for this period type is returned without querying.
        Long periodId = context.getCurrentGLPeriodId(periodTypeId);
        if (periodId != null) {
            return periodId;
        }
        // Today is truncated to midnight so the begin and end date comparisons include today on
        // both bounds.
        Date today = DateUtils.truncate(new Date(), Calendar.DATE);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id", new QFilter[]{
                new QFilter("periodtype.id", "=", periodTypeId), new QFilter("begindate", "<=", today), new QFilter("enddate", ">=", today)});
        // Only a found period is cached; when no period contains today, null is returned and the
        // next call queries again.
        if (period != null) {
            periodId = period.getLong("id");
            context.setCurrentGLPeriodId(periodTypeId, periodId);
        }
        return periodId;
    }
}
