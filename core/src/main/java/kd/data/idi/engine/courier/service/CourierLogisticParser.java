/*
 * Turns a logistics tracking reply in JSON into unsaved business objects. parse builds a tracking
 * record with one entry row per route when the reply succeeded. parseError builds an error record
 * from the query parameters and the reply's code and message. The two serve the successful and the
 * failed reply respectively, and neither saves anything.
 */
package kd.data.idi.engine.courier.service;

import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.data.IDICoreConstant;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 物流轨迹查询应答的解析。
 * 应答：{success, code, message, data: {kuaidi_com, kuaidi_num, state, ischeck, routes: [{ftime, context, area_code, area_name, status}]}}
 */
public class CourierLogisticParser {

    /**
     * 成功的应答转为物流跟踪单（idi_logistics_info，未保存）；不成功时返回 null。
     * 发货时间取轨迹中最早的时间。
     */
    public static DynamicObject parse(String json) {
        JSONObject reply = IDIJSONUtils.cast(json, JSONObject.class);
        // A reply that cannot be read, reports success as false, or has no data object gives null
        // rather than a partial record.
        if (reply == null || !reply.getBooleanValue("success") || reply.getJSONObject("data") == null) {
            return null;
        }
        JSONObject data = reply.getJSONObject("data");
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject(IDICoreConstant.COURIER_FORMID);
        info.set(IDICoreConstant.COURIER_FIELD_COMPANY_CODE, data.getString("kuaidi_com"));
        info.set(IDICoreConstant.COURIER_FIELD_ORDER, data.getString("kuaidi_num"));
        info.set(IDICoreConstant.COURIER_FIELD_STATE, data.getString("state"));
        // Only the string "1" counts as checked; a missing or different value stores false.
        info.set(IDICoreConstant.COURIER_FIELD_ISCHECK, "1".equals(data.getString("ischeck")));
        DynamicObjectCollection entries = info.getDynamicObjectCollection(IDICoreConstant.COURIER_ENTRY);
        JSONArray routes = data.getJSONArray("routes");
        Date sendTime = null;
        // When routes are missing the entry stays empty and the start time stays null.
        for (int i = 0; routes != null && i < routes.size(); i++) {
            JSONObject route = routes.getJSONObject(i);
            Date time = route.getDate("ftime");
            DynamicObject row = entries.addNew();
            row.set(IDICoreConstant.COURIER_FIELD_AREACODE, route.getString("area_code"));
            row.set(IDICoreConstant.COURIER_FIELD_AREANAME, route.getString("area_name"));
            row.set(IDICoreConstant.COURIER_FIELD_CONTEXT, route.getString("context"));
            row.set(IDICoreConstant.COURIER_FIELD_TIME, time);
            row.set(IDICoreConstant.COURIER_FIELD_DATA_STATUS, route.getString("status"));
            // Routes need not be sorted, because the earliest non-null time wins: ftimes 10:00,
            // 08:00, 09:00 leave 08:00 as the send time.
            if (time != null && (sendTime == null || time.before(sendTime))) {
                sendTime = time;
            }
        }
        info.set(IDICoreConstant.COURIER_FIELD_STARTTIME, sendTime);
        return info;
    }

    /**
     * 不成功的应答转为物流查询错误信息（idi_logistics_errorinfo，未保存）：查询参数及应答的错误代码、错误信息；
     * 应答为空时错误信息为应答原文
     */
    public static DynamicObject parseError(String json, CourierParam courierParam) {
        // courierParam must be non-null. Its values are copied even when the reply carries
        // nothing.
        DynamicObject error = BusinessDataServiceHelper.newDynamicObject(IDICoreConstant.COURIER_ERROR_FORMID);
        error.set(IDICoreConstant.ERRORINFO_FIELD_ORDER, courierParam.getOrder());
        error.set(IDICoreConstant.ERRORINFO_FIELD_COMPANYNUM, courierParam.getCompanyNum());
        error.set(IDICoreConstant.ERRORINFO_FIELD_COMPANYNAME, courierParam.getComapnyName());
        error.set(IDICoreConstant.ERRORINFO_FIELD_MOBILE, courierParam.getMobile());
        JSONObject reply = IDIJSONUtils.cast(json, JSONObject.class);
        error.set(IDICoreConstant.ERRORINFO_FIELD_CODE, reply == null ? null : reply.getString("code"));
        // When the reply cannot be read as JSON, the raw text is kept as the message so the cause
        // is not lost, and the code stays null.
        error.set(IDICoreConstant.ERRORINFO_FIELD_MESSAGE, reply == null ? json : reply.getString("message"));
        // The creation time is the moment of parsing, not a time taken from the reply.
        error.set(IDICoreConstant.ERRORINFO_FIELD_CREATETIME, new Date());
        return error;
    }
}
