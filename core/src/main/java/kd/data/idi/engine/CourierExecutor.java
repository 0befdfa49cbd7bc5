/*
 * Tracks the parcels on a bill and shows their tracking history. It takes the tracking numbers
 * from the context's fast-path input or from the configured bill fields. For each number it reuses
 * a saved, already signed tracking record. Otherwise it calls the tracking interface and saves
 * what comes back: either a tracking record or an error record. Each record becomes a Courier
 * display entry, and the executor counts signed and failed parcels. The item passes only when no
 * query failed. The set filled by the start condition check limits which entry rows are read.
 */
package kd.data.idi.engine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.api.external.impl.CourierLogisticsApiAbutmentImpl;
import kd.data.idi.api.external.impl.UrlParam;
import kd.data.idi.data.Courier;
import kd.data.idi.data.CourierConfig;
import kd.data.idi.data.CourierDataResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.IDICoreConstant;
import kd.data.idi.data.NodeLineStatusEnum;
import kd.data.idi.data.NodeStatusEnum;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.TableLineNode;
import kd.data.idi.engine.courier.service.CourierParam;
import kd.data.idi.util.Pair;

/**
 * 物流信息查询决策项：经物流轨迹接口（API配置KDGJ）查询单据上各快递单的物流轨迹，保存为物流跟踪单（idi_logistics_info），
 * 查询失败的记入物流查询错误信息。已签收的快递单不再查询，取保存的跟踪单。
 * 上下文有快速通道的入参时查询入参的快递单，否则按配置的字段取单据上的快递单。各单都查到为通过，有查询失败的为不通过
 */
public class CourierExecutor implements DecisionExecutor {

    /**
     * Returns null without a courier configuration, and the "not started" result when the start
     * condition fails. Otherwise returns a result carrying the courier list.
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        CourierConfig courierConfig = decision.getCourierConfig();
        if (courierConfig == null) {
            return null;
        }
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        DeductionGrade deductionGrade = new DeductionGrade(context);
        // canStart fills this set with the entry rows that meet the start condition, and
        // readCourierParams uses it to filter rows.
        Set<Integer> matchEntryIndexSet = new HashSet<>(10);
        Pair<Boolean, String> startPair = DecisionStartCondition.canStart(courierConfig.getStartCondition(), billObj, matchEntryIndexSet);
        if (!startPair.getKey()) {
            return DecisionStartCondition.notStarted(decision, deductionGrade);
        }
        // A non-empty set of context inputs wins. The bill's courier fields and the
        // start-condition row filter are then ignored.
        Collection<CourierParam> courierParams = context.getCourierParam() != null && !context.getCourierParam().isEmpty()
                ? context.getCourierParam().values() : readCourierParams(courierConfig, billObj, startPair.getValue(), matchEntryIndexSet);
        CourierLogisticsApiAbutmentImpl api = new CourierLogisticsApiAbutmentImpl();
        // Read lazily, at most once per run, and only if some parcel still needs a live query;
        // when every parcel is already signed, the interface settings are never read.
        UrlParam urlParam = null;
        List<Courier> courierList = new ArrayList<>(courierParams.size());
        int checkCount = 0, failCount = 0;
        for (CourierParam courierParam : courierParams) {
            DynamicObject info = loadChecked(billObj, courierParam);
            if (info == null) {
                if (urlParam == null) {
                    urlParam = api.getUrlParam(IDICoreConstant.API_KDGJ, null);
                }
                // The parsed result is either a tracking record or an error record. Which one it
                // is can only be told from its entity type name, as keep and createCourier both
                // do.
                info = api.parseResult(api.apiAction(urlParam, courierParam), courierParam);
                keep(billObj, courierParam, info);
            }
            Courier courier = createCourier(courierParam, info);
            courierList.add(courier);
            // Signed parcels are counted only among the successful ones, because the signed flag
            // is read only from a tracking record.
            if (!courier.isSuccess()) {
                failCount++;
            } else if (info.getBoolean(IDICoreConstant.COURIER_FIELD_ISCHECK)) {
                checkCount++;
            }
        }
        CourierDataResult courierDataResult = new CourierDataResult();
        courierDataResult.setTitle(decision.getName());
        // Example: three parcels, one signed and one failed. The total text reports 3 parcels, 1
        // signed, and the show text reports 1 failed query.
        courierDataResult.setTotalDesc(String.format(ResManager.loadKDString("共%1$d单，已签收%2$d单", "CourierExecutor_0", "data-idi-core"),
                courierList.size(), checkCount));
        courierDataResult.setCourierList(courierList);
        String showText = failCount == 0 ? courierDataResult.getTotalDesc()
                : String.format(ResManager.loadKDString("%d单物流信息查询失败", "CourierExecutor_1", "data-idi-core"), failCount);
        DecisionResult result = QueryExecutorHelper.createResult(decision, deductionGrade, failCount == 0, showText);
        result.setCourierDataResult(courierDataResult);
        return result;
    }

    /**
     * 按配置的字段取单据上的快递单：快递单号为分录字段时每行一单（启动条件引用同一分录时只取满足的行），表头字段的值用于各行；没有单号的行略过
     */
    private List<CourierParam> readCourierParams(CourierConfig courierConfig, DynamicObject billObj, String startEntryName,
            Set<Integer> matchEntryIndexSet) {
        Object orders = readValue(billObj, courierConfig.getOrderProperty());
        Object companyNums = readValue(billObj, courierConfig.getCompanyProperty());
        Object companyNames = readValue(billObj, courierConfig.getCompanyNameProperty());
        Object mobiles = readValue(billObj, courierConfig.getMobileProperty());
        boolean isEntry = orders instanceof List;
        // The entry name is the part of the order property before the first dot, compared with the
        // entry that the start condition uses ("" when it uses none).
        boolean sameEntry = isEntry && courierConfig.getOrderProperty().split("\\.")[0].equals(startEntryName);
        // A header-level order field gives one parcel, built from the single value.
        int size = isEntry ? ((List<?>) orders).size() : 1;
        List<CourierParam> courierParams = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            String order = rowValue(orders, i);
            // Rows with no order number are skipped, as are rows not matched by a same-entry start
            // condition.
            if (StringUtils.isEmpty(order) || (sameEntry && !matchEntryIndexSet.contains(i))) {
                continue;
            }
            CourierParam courierParam = new CourierParam();
            courierParam.setOrder(order);
            courierParam.setCompanyNum(rowValue(companyNums, i));
            courierParam.setComapnyName(rowValue(companyNames, i));
            courierParam.setMobile(rowValue(mobiles, i));
            courierParams.add(courierParam);
        }
        return courierParams;
    }

    private Object readValue(DynamicObject billObj, String property) {
        // A blank property gives null, which becomes a null parcel field through rowValue.
        return StringUtils.isEmpty(property) ? null : ExecutorHelper.getValueAndNameByName(billObj, property, true).getValue();
    }

    /**
     * 分录字段取第index行的值，表头字段取其值
     */
    private String rowValue(Object value, int index) {
        // Non-list values, including null, are used for every row; list values are read at the
        // given row.
        Object rowValue = value instanceof List ? ((List<?>) value).get(index) : value;
        return rowValue == null ? null : rowValue.toString();
    }

    private QFilter[] infoFilters(DynamicObject billObj, CourierParam courierParam) {
        // A tracking record is identified by bill type, bill id and tracking number. The same
        // filters select records for reuse and for deletion.
        return new QFilter[]{new QFilter(IDICoreConstant.COURIER_FIELD_BILLTYPE, "=", billObj.getDynamicObjectType().getName()),
                new QFilter(IDICoreConstant.COURIER_FIELD_BILLID, "=", billObj.getPkValue()),
                new QFilter(IDICoreConstant.COURIER_FIELD_ORDER, "=", courierParam.getOrder())};
    }

    /**
     * 本单已保存且已签收的物流跟踪单，没有时为null
     */
    private DynamicObject loadChecked(DynamicObject billObj, CourierParam courierParam) {
        QFilter[] filters = infoFilters(billObj, courierParam);
        QFilter checkFilter = new QFilter(IDICoreConstant.COURIER_FIELD_ISCHECK, "=", Boolean.TRUE);
        DynamicObject[] infos = BusinessDataServiceHelper.load(IDICoreConstant.COURIER_FORMID,
                "state,kuaidinum,ischeck,companycode,kuadicomname,sendtime,dataentryentity",
                new QFilter[]{filters[0], filters[1], filters[2], checkFilter});
        // Unsigned records are never reused, so unsigned parcels are queried again on every run.
        // When several records match, the first one is used.
        return infos.length == 0 ? null : infos[0];
    }

    /**
     * 查到的跟踪单替换本单该快递单保存的跟踪单；查询失败的记入错误信息
     */
    private void keep(DynamicObject billObj, CourierParam courierParam, DynamicObject info) {
        String billType = billObj.getDynamicObjectType().getName();
        // On success, every saved tracking record for this bill and number is deleted before the
        // new one is saved. This keeps one current record per parcel.
        if (IDICoreConstant.COURIER_FORMID.equals(info.getDynamicObjectType().getName())) {
            info.set(IDICoreConstant.COURIER_FIELD_BILLTYPE, billType);
            info.set(IDICoreConstant.COURIER_FIELD_BILLID, billObj.getPkValue());
            DeleteServiceHelper.delete(IDICoreConstant.COURIER_FORMID, infoFilters(billObj, courierParam));
        } else {
            // Error records are stamped with the bill's type, id and number. Older error records
            // are not deleted, so each failed query adds another one.
            info.set(IDICoreConstant.ERRORINFO_FIELD_BILLTYPE, billType);
            info.set(IDICoreConstant.ERRORINFO_FIELD_BILLID, billObj.getPkValue());
            info.set(IDICoreConstant.ERRORINFO_FIELD_BILLNO, ExecutorHelper.getBillNoOrNumber(billObj));
        }
        SaveServiceHelper.save(new DynamicObject[]{info});
    }

    /**
     * 一个快递单的展示：查到的显示物流状态、最新轨迹时间和轨迹（最新的为当前节点），查询失败的显示错误信息
     */
    private Courier createCourier(CourierParam courierParam, DynamicObject info) {
        Courier courier = new Courier();
        courier.setOrder(courierParam.getOrder());
        // Success is decided only by the result's entity type: a tracking record means success,
        // anything else is an error record.
        courier.setSuccess(IDICoreConstant.COURIER_FORMID.equals(info.getDynamicObjectType().getName()));
        String companyName = courier.isSuccess() ? info.getString(IDICoreConstant.COURIER_FIELD_COMPANY_NAME) : courierParam.getComapnyName();
        // The company shown is the record's name on success or the input name on failure, falling
        // back to the input company code when that name is blank.
        courier.setCompany(StringUtils.isEmpty(companyName) ? courierParam.getCompanyNum() : companyName);
        if (!courier.isSuccess()) {
            // A failed parcel shows the error message in place of the time text and has no track.
            courier.setTimeDesc(info.getString(IDICoreConstant.ERRORINFO_FIELD_MESSAGE));
            return courier;
        }
        // Created for each call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<TableLineNode> tableLine = new ArrayList<>();
        for (DynamicObject row : info.getDynamicObjectCollection(IDICoreConstant.COURIER_ENTRY)) {
            TableLineNode node = new TableLineNode();
            // The first stored row becomes the current node and the rest become past nodes, so the
            // stored row order decides which step is treated as newest.
            node.setStatus(tableLine.isEmpty() ? NodeStatusEnum.NOW : NodeStatusEnum.PAST);
            node.setLineStatus(NodeLineStatusEnum.COMPLETE);
            node.setTitle(row.getString(IDICoreConstant.COURIER_FIELD_CONTEXT));
            Date time = row.getDate(IDICoreConstant.COURIER_FIELD_TIME);
            node.setTitleDescrpt(Collections.singletonList(HoverContent.createText(time == null ? "" : format.format(time))));
            tableLine.add(node);
        }
        courier.setTableLine(tableLine);
        String timeDesc = getStateText(info.getString(IDICoreConstant.COURIER_FIELD_STATE));
        // The time text is the state text, then a space, then the first row's formatted time. With
        // no track rows it is the state text alone.
        if (!tableLine.isEmpty()) {
            timeDesc = timeDesc + " " + tableLine.get(0).getTitleDescrpt().get(0).getContent();
        }
        courier.setTimeDesc(timeDesc);
        return courier;
    }

    /**
     * A null state gives empty text, and an unknown state code is shown as it is.
     */
    private String getStateText(String state) {
        if (state == null) {
            return "";
        }
        switch (state) {
            case IDICoreConstant.COURIER_STATUS_ONTHEWAY:
                return ResManager.loadKDString("在途", "CourierExecutor_2", "data-idi-core");
            case IDICoreConstant.COURIER_STATUS_COLLECT:
                return ResManager.loadKDString("揽件", "CourierExecutor_3", "data-idi-core");
            case IDICoreConstant.COURIER_STATUS_DIFFICULT:
                return ResManager.loadKDString("疑难", "CourierExecutor_4", "data-idi-core");
            case IDICoreConstant.COURIER_STATUS_CHECK:
                return ResManager.loadKDString("签收", "CourierExecutor_5", "data-idi-core");
            case IDICoreConstant.COURIER_STATUS_REJECT:
                return ResManager.loadKDString("退签", "CourierExecutor_6", "data-idi-core");
            case IDICoreConstant.COURIER_STATUS_DELIVERY:
                return ResManager.loadKDString("派件", "CourierExecutor_7", "data-idi-core");
            case IDICoreConstant.COURIER_STATUS_RETURN:
                return ResManager.loadKDString("退回", "CourierExecutor_8", "data-idi-core");
            case IDICoreConstant.COURIER_STATUS_TRANSFER:
                return ResManager.loadKDString("转投", "CourierExecutor_9", "data-idi-core");
            default:
                return state;
        }
    }
}
