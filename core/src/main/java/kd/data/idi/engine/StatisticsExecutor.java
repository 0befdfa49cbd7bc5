/*
 * Aggregates the records that match the current bill into a display table and returns a green
 * result. It builds a select list with one aliased column per statistics item and queries the
 * configured entity with filters taken from the bill's match fields. It then buckets the raw
 * column values by group value and reduces each bucket with that item's function. Titles, rows and
 * value lists all follow the item list, so index i means the same item throughout.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.StatisticsConfig;
import kd.data.idi.data.StatisticsConfigItem;
import kd.data.idi.data.StatisticsResult;

/**
 * 数据统计及展示：对与单据匹配的记录按分组字段汇总各统计项（sum、count、avg、max、min），
 * 有分组时为表格（首列为分组值），没有分组时为一行，按名称与值展示（表头模式），不扣分
 */
public class StatisticsExecutor implements DecisionExecutor {

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        StatisticsConfig config = decision.getStatisticsConfig();
        // Without a statistics config the decision yields no result at all, not an empty table.
        if (config == null) {
            return null;
        }
        // A non-null result here means the start condition was not met; it is returned as it is
        // and no query runs.
        DecisionResult result = DecisionStartCondition.notStartResult(context, decision, config.getStartCondition());
        if (result != null) {
            return result;
        }
        List<StatisticsConfigItem> items = config.getItems() == null ? new ArrayList<>() : config.getItems();
        boolean grouped = StringUtils.isNotEmpty(config.getGroupField());
        // Rows are read by alias. Grouping by org with items sum(amount) and count(id) selects
        // "org groupvalue,amount value0,id value1". Ungrouped queries start with id instead.
        StringBuilder fields = new StringBuilder(grouped ? config.getGroupField() + " groupvalue" : "id");
        for (int i = 0; i < items.size(); i++) {
            fields.append(',').append(items.get(i).getField()).append(" value").append(i);
        }
        List<QFilter> filters = QueryExecutorHelper.matchFilters(config.getMatchFields(), ExecutorHelper.getSelfBill(context));
        // 分组值 → 该组各统计项的值
        Map<Object, List<List<Object>>> groups = new LinkedHashMap<>(8);
        // Seeding the empty key keeps one ungrouped row even when no record matches, so that row
        // shows count 0 and sum 0.
        if (!grouped) {
            groups.put("", newValueLists(items.size()));
        }
        for (DynamicObject row : QueryServiceHelper.query(config.getEntityNumber(), fields.toString(),
                filters.toArray(new QFilter[0]), grouped ? config.getGroupField() : null)) {
            // Because the map is a LinkedHashMap, groups keep the order in which each group value
            // first appears in the query result.
            List<List<Object>> values = groups.computeIfAbsent(grouped ? row.get("groupvalue") : "",
                    k -> newValueLists(items.size()));
            for (int i = 0; i < items.size(); i++) {
                values.get(i).add(row.get("value" + i));
            }
        }
        List<String> titleList = new ArrayList<>(items.size() + 1);
        if (grouped) {
            titleList.add(config.getGroupTitle());
        }
        for (StatisticsConfigItem item : items) {
            titleList.add(item.getTitle());
        }
        List<List<Object>> dataTable = new ArrayList<>(groups.size());
        for (Map.Entry<Object, List<List<Object>>> group : groups.entrySet()) {
            List<Object> dataRow = new ArrayList<>(titleList.size());
            if (grouped) {
                dataRow.add(QueryExecutorHelper.toText(group.getKey()));
            }
            for (int i = 0; i < items.size(); i++) {
                Object value = aggregate(items.get(i).getFunction(), group.getValue().get(i));
                // Each aggregate becomes display text. A grouped row therefore has one more cell
                // than there are items, which lines up with the group title column.
                dataRow.add(ExecutorHelper.tryToString(null, null, value, null));
            }
            dataTable.add(dataRow);
        }
        StatisticsResult statisticsResult = new StatisticsResult();
        statisticsResult.setHeadMode(!grouped);
        statisticsResult.setTitleList(titleList);
        statisticsResult.setDataTable(dataTable);
        result = new DecisionResult();
        result.setDecision(decision);
        // Statistics never deduct: the status is fixed to green whatever the figures are.
        result.setStatus("green");
        result.setShowText(decision.getName());
        result.setStatisticsResult(statisticsResult);
        return result;
    }

    private static List<List<Object>> newValueLists(int size) {
        List<List<Object>> lists = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            lists.add(new ArrayList<>());
        }
        return lists;
    }

    /**
     * 汇总一组值，空值不计；没有值时count为0，sum为0，avg、max、min为null；不认识的汇总方式为null
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object aggregate(String function, List<Object> values) {
        // Nulls are removed in place before any function runs, so count counts only non-null
        // values.
        values.removeIf(value -> value == null);
        if ("count".equals(function)) {
            return values.size();
        }
        if ("sum".equals(function) || "avg".equals(function)) {
            BigDecimal sum = BigDecimal.ZERO;
            for (Object value : values) {
                // Each value passes through its string form into BigDecimal, so any numeric type
                // works; a non-numeric value throws NumberFormatException.
                sum = sum.add(new BigDecimal(value.toString()));
            }
            if ("sum".equals(function)) {
                return sum;
            }
            // The average is rounded half-up to two places: values 1, 2, 2 give 5/3 = 1.67. With
            // no values it is null instead of a division by zero.
            return values.isEmpty() ? null : sum.divide(new BigDecimal(values.size()), 2, RoundingMode.HALF_UP);
        }
        if (("max".equals(function) || "min".equals(function)) && !values.isEmpty()) {
            // Values are compared through Comparable, starting from the first one. For max over 3,
            // 7, 5 the extreme moves from 3 to 7 and stays there.
            Comparable extreme = (Comparable) values.get(0);
            for (Object value : values) {
                int compare = ((Comparable) value).compareTo(extreme);
                if ("max".equals(function) ? compare > 0 : compare < 0) {
                    extreme = (Comparable) value;
                }
            }
            return extreme;
        }
        // Unknown function names, and max or min over an empty bucket, both end here and give
        // null.
        return null;
    }
}
