/*
 * Builds an indicator-query result for the current bill. After the start condition passes, it
 * resolves the bill's organization and loads that organization's configured indicator records.
 * Each record becomes a card with its value type, plain numeric text and dimension rows. Whether
 * any card was built decides pass or fail through QueryExecutorHelper.createResult, and the cards
 * are attached only on pass.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.data.idi.constant.IDIEntityConstants;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.FasindexConfig;
import kd.data.idi.data.FasindexResult;
import kd.data.idi.data.SchemaContext;

/**
 * 指标查询决策项：读取配置的指标（idi_fasindex_config）中单据组织的指标值，每个指标一个卡片数据（值类型、数值文本、
 * 维度：指标名称及其维度）。查到指标为通过，未查到为不通过
 */
public class FasindexExecutor implements DecisionExecutor {

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        FasindexConfig fasindexConfig = decision.getFasindexConfig();
        // Without an indicator config there is nothing to evaluate, so null is returned instead of
        // a result.
        if (fasindexConfig == null) {
            return null;
        }
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        DeductionGrade deductionGrade = new DeductionGrade(context);
        // When the start condition does not hold, the result comes from notStarted with a
        // deduction that has recorded nothing.
        if (!DecisionStartCondition.canStart(fasindexConfig.getStartCondition(), billObj, new HashSet<>(1)).getKey()) {
            return DecisionStartCondition.notStarted(decision, deductionGrade);
        }
        Object orgId = QueryExecutorHelper.getRefId(billObj, fasindexConfig.getOrgProperty());
        List<FasindexResult.FasindexCardDataResult> cardData = new ArrayList<>(5);
        // A missing organization or an empty indicator list skips the query and leaves no cards,
        // which counts as not found.
        if (orgId != null && CollectionUtils.isNotEmpty(fasindexConfig.getIndexIds())) {
            DynamicObject[] indexes = BusinessDataServiceHelper.load(IDIEntityConstants.EN_IDI_FASINDEX_CONFIG,
                    "name,valuetype,value,dimensionentry",
                    new QFilter[]{new QFilter("id", "in", fasindexConfig.getIndexIds()), new QFilter("org.id", "=", orgId)});
            for (DynamicObject index : indexes) {
                FasindexResult.FasindexCardDataResult card = new FasindexResult.FasindexCardDataResult();
                // Enum valueOf throws if the stored value type is null or is not the name of a
                // ValueTypeEnum constant.
                card.setValueType(FasindexConfig.ValueTypeEnum.valueOf(index.getString("valuetype")));
                BigDecimal value = index.getBigDecimal("value");
                card.setValue(value == null ? null : value.toPlainString());
                List<FasindexResult.FasindexRow> dimension = new ArrayList<>(3);
                // The first dimension row always shows the indicator's name, followed by one row
                // for each dimension entry line.
                dimension.add(createRow(ResManager.loadKDString("指标", "FasindexExecutor_0", "data-idi-core"), index.getString("name")));
                for (DynamicObject row : index.getDynamicObjectCollection("dimensionentry")) {
                    dimension.add(createRow(row.getString("dimension"), row.getString("dimvalue")));
                }
                card.setDimension(dimension);
                cardData.add(card);
            }
        }
        boolean found = !cardData.isEmpty();
        // For example, three indicators found give a show text carrying the count 3.
        String showText = found
                ? String.format(ResManager.loadKDString("查询到%d个指标", "FasindexExecutor_1", "data-idi-core"), cardData.size())
                : ResManager.loadKDString("未查询到指标数据", "FasindexExecutor_2", "data-idi-core");
        DecisionResult result = QueryExecutorHelper.createResult(decision, deductionGrade, found, showText);
        if (found) {
            FasindexResult fasindexResult = new FasindexResult();
            fasindexResult.setTitle(decision.getName());
            fasindexResult.setCardData(cardData);
            result.setFasindexResult(fasindexResult);
        }
        return result;
    }

    private FasindexResult.FasindexRow createRow(String displayDimension, String value) {
        FasindexResult.FasindexRow row = new FasindexResult.FasindexRow();
        row.displayDimension = displayDimension;
        row.value = value;
        return row;
    }
}
