package kd.data.idi.engine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.FutureConfig;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.TableDataResult;

/**
 * 未来计划展示：按日期列出与单据匹配、日期在单据日期之后的计划记录，以时间线展示，不扣分
 */
public class FutureExecutor implements DecisionExecutor {

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        FutureConfig config = decision.getFutureConfig();
        if (config == null) {
            return null;
        }
        DecisionResult result = DecisionStartCondition.notStartResult(context, decision, config.getStartCondition());
        if (result != null) {
            return result;
        }
        DynamicObject bill = ExecutorHelper.getSelfBill(context);
        Object billDate = StringUtils.isEmpty(config.getBillDateField()) ? null
                : ExecutorHelper.getValueAndNameByName(bill, config.getBillDateField(), false).getValue();
        List<QFilter> filters = matchFilters(config.getMatchFields(), bill);
        filters.add(new QFilter(config.getDateField(), ">", billDate instanceof Date ? billDate : new Date()));
        boolean hasPopover = StringUtils.isNotEmpty(config.getPopoverField());
        String fields = config.getDateField() + " plandate," + config.getContentField() + " content"
                + (hasPopover ? "," + config.getPopoverField() + " popover" : "");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        List<List<HoverContent>> data = new ArrayList<>();
        List<HoverContent> popover = new ArrayList<>();
        for (DynamicObject plan : QueryServiceHelper.query(config.getEntityNumber(), fields,
                filters.toArray(new QFilter[0]), config.getDateField())) {
            data.add(Arrays.asList(HoverContent.createText(dateFormat.format(plan.getDate("plandate"))),
                    HoverContent.createText(toText(plan.get("content")))));
            popover.add(hasPopover ? HoverContent.createText(toText(plan.get("popover"))) : null);
        }
        TableDataResult tableDataResult = new TableDataResult();
        tableDataResult.setTitle(StringUtils.isEmpty(config.getTitle()) ? decision.getName() : config.getTitle());
        tableDataResult.setData(data);
        tableDataResult.setPopover(popover);
        result = new DecisionResult();
        result.setDecision(decision);
        result.setStatus("green");
        result.setShowText(tableDataResult.getTitle());
        result.setTableDataResult(tableDataResult);
        return result;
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
                Object value = ExecutorHelper.getValueAndNameByName(bill, match.getValue(), false).getRefValue();
                filters.add(new QFilter(match.getKey(), value instanceof Collection ? "in" : "=", value));
            }
        }
        return filters;
    }

    /**
     * 显示文本，值为null时为空字符串
     */
    static String toText(Object value) {
        Object text = ExecutorHelper.tryToString(null, null, value, null);
        return text == null ? "" : text.toString();
    }
}
