/*
 * Lists future plan records for a bill as a timeline. After the start condition check, plan
 * records are matched to the bill through the configured match fields and kept only when dated
 * after the bill's date. Each record becomes a date-and-content row with an optional popover. The
 * result is always green and carries no deduction.
 */
package kd.data.idi.engine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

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
        // A non-null result here stands for a start condition that did not hold, and it is
        // returned as is.
        DecisionResult result = DecisionStartCondition.notStartResult(context, decision, config.getStartCondition());
        if (result != null) {
            return result;
        }
        DynamicObject bill = ExecutorHelper.getSelfBill(context);
        // The bill date is read only when its field is configured; refAsText false keeps a Date
        // value as a Date.
        Object billDate = StringUtils.isEmpty(config.getBillDateField()) ? null
                : ExecutorHelper.getValueAndNameByName(bill, config.getBillDateField(), false).getValue();
        List<QFilter> filters = QueryExecutorHelper.matchFilters(config.getMatchFields(), bill);
        // Without a Date from the bill, the current time is the lower bound; either way only
        // strictly later records are listed.
        filters.add(new QFilter(config.getDateField(), ">", billDate instanceof Date ? billDate : new Date()));
        boolean hasPopover = StringUtils.isNotEmpty(config.getPopoverField());
        // The aliases fix the column names read below, whatever fields are configured.
        String fields = config.getDateField() + " plandate," + config.getContentField() + " content"
                + (hasPopover ? "," + config.getPopoverField() + " popover" : "");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        List<List<HoverContent>> data = new ArrayList<>();
        List<HoverContent> popover = new ArrayList<>();
        // Results are ordered by the date field, so timeline rows come out in time order.
        for (DynamicObject plan : QueryServiceHelper.query(config.getEntityNumber(), fields,
                filters.toArray(new QFilter[0]), config.getDateField())) {
            data.add(Arrays.asList(HoverContent.createText(dateFormat.format(plan.getDate("plandate"))),
                    HoverContent.createText(QueryExecutorHelper.toText(plan.get("content")))));
            // popover stays aligned with data by index; when no popover field is configured, each
            // row gets a null entry.
            popover.add(hasPopover ? HoverContent.createText(QueryExecutorHelper.toText(plan.get("popover"))) : null);
        }
        TableDataResult tableDataResult = new TableDataResult();
        tableDataResult.setTitle(StringUtils.isEmpty(config.getTitle()) ? decision.getName() : config.getTitle());
        tableDataResult.setData(data);
        tableDataResult.setPopover(popover);
        result = new DecisionResult();
        result.setDecision(decision);
        result.setStatus("green");
        // The show text is the table title, which falls back to the decision name.
        result.setShowText(tableDataResult.getTitle());
        result.setTableDataResult(tableDataResult);
        return result;
    }
}
