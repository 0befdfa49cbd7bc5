/*
 * Decides whether the current bill duplicates earlier bills of the same type, in two passes. First
 * one query narrows the candidates: it excludes the bill itself, applies an optional date cap and
 * adds an equality filter for each plain check item. Text-similarity items are only fetched as
 * columns. Then the AI service filters the fetched candidates once per similarity item, keeping
 * those it reports as similar. Any survivor makes the result alarming with a full deduction and a
 * hover table of up to three duplicates.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AlarmConfig;
import kd.data.idi.data.AlarmConfigItem;
import kd.data.idi.data.CheckLimitResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.engine.ai.service.ISimilarService;
import kd.data.idi.engine.ai.service.SimilarServiceImpl;

/**
 * 事件重复：查找在各检查项上与本单重复的更早单据。
 * 按值比较的检查项在查询中过滤，按文本相似比较的检查项交给智能财务AI服务；
 * 最多比较参数numb_all张单据（日期近的在前），超出时记录条数控制
 */
public class AlarmExecutor implements DecisionExecutor {

    /**
     * 悬浮气泡展示的重复单据数，其余由气泡底部的"共N张重复单据"打开
     */
    private static final int HOVER_BILL_COUNT = 3;

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        AlarmConfig config = decision.getAlarmConfig();
        // No alarm config means this executor returns no result at all, not a green one.
        if (config == null) {
            return null;
        }
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        DeductionGrade deductionGrade = new DeductionGrade(context);
        // The start condition is checked before any query; a false key in the returned pair means
        // the decision is not started.
        if (!DecisionStartCondition.canStart(config.getStartCondition(), billObj, new HashSet<>(10)).getKey()) {
            return DecisionStartCondition.notStarted(decision, deductionGrade);
        }
        String billType = billObj.getDynamicObjectType().getName();
        List<QFilter> filters = new ArrayList<>(5);
        // Excluding the bill's own id keeps it from matching itself.
        filters.add(new QFilter("id", "!=", billObj.getPkValue()));
        String dateProperty = config.getDateProperty();
        // The filter uses <=, so bills with the same date value also count as candidates; without
        // a date property every other bill of the type is a candidate.
        if (StringUtils.isNotEmpty(dateProperty)) {
            filters.add(new QFilter(dateProperty, "<=", billObj.get(dateProperty)));
        }
        // 有文本的相似检查项，其余检查项按值相等过滤
        List<AlarmConfigItem> similarItems = new ArrayList<>(2);
        StringBuilder fields = new StringBuilder("id");
        for (AlarmConfigItem item : config.getItems()) {
            Object value = billObj.get(item.getPropertyName());
            // An item goes to the similarity pass only when it is marked similar and the bill has
            // non-empty text in it. A similar item whose value is null or empty falls back to an
            // equality filter on that value.
            if (item.isSimilar() && value != null && StringUtils.isNotEmpty(value.toString())) {
                similarItems.add(item);
                fields.append(',').append(item.getPropertyName());
            } else {
                // Reference values are compared by the referenced object's primary key rather than
                // by the object itself.
                filters.add(new QFilter(item.getPropertyName(), "=",
                        value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
            }
        }
        // One row beyond the limit is fetched only to learn whether more candidates exist. With a
        // limit of 100, 101 rows set isOutOfLimit and the list is cut to the first 100, which are
        // the latest by date, or the highest ids when no date property is set.
        int limit = ParamFactory.getNumbAll();
        List<DynamicObject> sameBills = QueryServiceHelper.query(billType, fields.toString(), filters.toArray(new QFilter[0]),
                StringUtils.isEmpty(dateProperty) ? "id desc" : dateProperty + " desc", limit + 1);
        boolean isOutOfLimit = sameBills.size() > limit;
        if (isOutOfLimit) {
            sameBills = sameBills.subList(0, limit);
        }
        // The service is created only when similarity items exist, and the loop runs only over
        // those items, so it never uses a null service.
        ISimilarService similarService = similarItems.isEmpty() ? null : new SimilarServiceImpl();
        for (AlarmConfigItem item : similarItems) {
            // Once no candidates remain, later similarity items need no service call.
            if (sameBills.isEmpty()) {
                break;
            }
            List<String> textList = new ArrayList<>(sameBills.size());
            for (DynamicObject sameBill : sameBills) {
                Object text = sameBill.get(item.getPropertyName());
                // A null candidate text is sent as an empty string so that indexes in textList
                // stay aligned with sameBills.
                textList.add(text == null ? "" : text.toString());
            }
            // The returned indexes point into textList and are mapped back onto sameBills. Each
            // similarity item narrows the set again, so a bill survives only if it is similar on
            // every such item.
            Set<Integer> similarIndexSet = new HashSet<>(similarService.textSimilar(
                    billObj.get(item.getPropertyName()).toString(), textList));
            List<DynamicObject> similarBills = new ArrayList<>(similarIndexSet.size());
            // Walking the indexes in order, rather than the returned set, keeps the candidates in
            // their date order.
            for (int index = 0; index < sameBills.size(); index++) {
                if (similarIndexSet.contains(index)) {
                    similarBills.add(sameBills.get(index));
                }
            }
            sameBills = similarBills;
        }
        DecisionResult result = new DecisionResult();
        result.setDecision(decision);
        String showText;
        if (sameBills.isEmpty()) {
            showText = config.getNotDetectedText();
            result.setStatus("green");
            deductionGrade.deduct(0);
        } else {
            showText = config.getDetectedText();
            result.setStatus("alarming");
            result.setFrontEndResult(buildFrontEndResult(billType, config, sameBills));
            deductionGrade.deduct(100);
        }
        // The limit note is added whether or not duplicates were found, because bills beyond the
        // limit were never compared. The text without the prefix is kept in originalShowText.
        if (isOutOfLimit) {
            CheckLimitResult checkLimitResult = new CheckLimitResult();
            checkLimitResult.setOverLimit(true);
            checkLimitResult.setMinLimitCount(limit);
            checkLimitResult.setOriginalShowText(showText);
            result.setCheckLimitResult(checkLimitResult);
            // With a limit of 100, the number 100 fills %d and the note comes before the
            // configured text.
            showText = String.format(ResManager.loadKDString("【仅检查%d张单据】", "AlarmExecutor_0", "data-idi-core"), limit) + showText;
        }
        result.setShowText(showText);
        result.setDeductPercent(deductionGrade.getValue());
        return result;
    }

    /**
     * 重复单据气泡：表头为单据编号和各检查项，每张重复单据一行（最多HOVER_BILL_COUNT行），全部重复单据的id供打开列表
     */
    private DecisionFrontEndResult buildFrontEndResult(String billType, AlarmConfig config, List<DynamicObject> sameBills) {
        // props is a set, so a check item that is also the bill number field is loaded only once.
        String billNoField = ExecutorHelper.getBillNoOrNumberField(EntityMetadataCache.getDataEntityType(billType));
        Set<String> props = new HashSet<>(5);
        props.add(billNoField);
        for (AlarmConfigItem item : config.getItems()) {
            props.add(item.getPropertyName());
        }
        DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
        List<String> headTitleList = new ArrayList<>(props.size());
        List<Object> sameBillIds = new ArrayList<>(sameBills.size());
        for (DynamicObject sameBill : sameBills) {
            sameBillIds.add(sameBill.get("id"));
            // Every duplicate's id is collected, but only the first HOVER_BILL_COUNT (3) get a
            // row: the fourth id makes the size 4 and skips loading.
            if (sameBillIds.size() > HOVER_BILL_COUNT) {
                continue;
            }
            // Each shown bill is loaded again with the bill number and check-item properties,
            // because the query rows carry only id and the similarity columns.
            DynamicObject bill = ExecutorHelper.loadObject(sameBill.get("id"), billType, props);
            // 表头取自第一张重复单据的属性显示名
            boolean needTitle = headTitleList.isEmpty();
            if (needTitle) {
                headTitleList.add(ExecutorHelper.getValueAndNameByName(bill, billNoField, true).getName());
            }
            List<HoverContent> row = new ArrayList<>(props.size());
            // The first cell links the bill number; then there is one cell per check item in
            // config order, matching the titles taken from the first bill.
            row.add(HoverContent.createHref(ExecutorHelper.getBillNoOrNumber(bill), bill));
            for (AlarmConfigItem item : config.getItems()) {
                ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(bill, item.getPropertyName(), true);
                if (needTitle) {
                    headTitleList.add(valueAndName.getName());
                }
                Object text = ExecutorHelper.tryToString(bill, bill, valueAndName.getValue(), valueAndName.getEntityProperty());
                // A null text becomes a single space, so each row still has one cell per title.
                row.add(HoverContent.createText(text == null ? " " : text.toString()));
            }
            frontEndResult.addHoverContent(row);
        }
        frontEndResult.setHeadTitleList(headTitleList);
        Map<String, Object> customParamMap = new HashMap<>(2);
        // sameBillIds lists every duplicate, including those beyond the three rows, so that
        // together with the entity number the full list can be opened.
        customParamMap.put("sameBillIds", sameBillIds);
        customParamMap.put("entityNumber", billType);
        frontEndResult.setCustomParamMap(customParamMap);
        return frontEndResult;
    }
}
