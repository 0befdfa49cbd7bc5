/*
 * Shared helpers for query and display decisions: a pass/fail result with an all-or-nothing
 * deduction, reading reference keys from bill fields, building "=" or "in" filters from field
 * mappings, and display text for values.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;

/**
 * 查询与展示类决策项的公共方法：结果、单据上的基础资料主键、按单据字段匹配的过滤条件与显示文本
 */
final class QueryExecutorHelper {

    private QueryExecutorHelper() {
    }

    /**
     * 查询结果：查到数据为通过（green，扣0分），否则为不通过（alarming，扣满分）
     */
    static DecisionResult createResult(Decision decision, DeductionGrade deductionGrade, boolean pass, String showText) {
        DecisionResult result = new DecisionResult();
        result.setDecision(decision);
        result.setStatus(pass ? "green" : "alarming");
        // A pass deducts 0 and a failure deducts 100; the result then takes the total that
        // deductionGrade holds.
        deductionGrade.deduct(pass ? 0 : 100);
        result.setDeductPercent(deductionGrade.getValue());
        result.setShowText(showText);
        return result;
    }

    /**
     * 单据表头基础资料字段（如组织）的主键，字段未配置或为空时为null
     */
    static Object getRefId(DynamicObject billObj, String property) {
        if (StringUtils.isEmpty(property)) {
            return null;
        }
        return ExecutorHelper.getValueAndNameByName(billObj, property, false).getRefValue();
    }

    /**
     * 记录与单据的匹配条件：记录字段等于单据字段的值，基础资料取其主键，分录字段取各行的值
     *
     * @param matchFields 记录字段 → 单据字段
     * @param bill 单据
     * @return 过滤条件（可修改）
     */
    static List<QFilter> matchFilters(Map<String, String> matchFields, DynamicObject bill) {
        List<QFilter> filters = new ArrayList<>(4);
        if (matchFields != null) {
            for (Map.Entry<String, String> match : matchFields.entrySet()) {
                // Reading the reference value gives the key of a basic-data field rather than the
                // object itself.
                Object value = ExecutorHelper.getValueAndNameByName(bill, match.getValue(), false).getRefValue();
                // An entry field yields a collection of row values and needs "in"; a single value
                // uses "=". For example, a mapping customer → billField yields customer = key of
                // that field.
                filters.add(new QFilter(match.getKey(), value instanceof Collection ? "in" : "=", value));
            }
        }
        return filters;
    }

    /**
     * 显示文本，值为null时为空字符串
     */
    static String toText(Object value) {
        // tryToString is called without any bill or property metadata, and a null text becomes "".
        Object text = ExecutorHelper.tryToString(null, null, value, null);
        return text == null ? "" : text.toString();
    }
}
