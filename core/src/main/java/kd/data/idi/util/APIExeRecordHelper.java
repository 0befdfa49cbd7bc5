/*
 * Writes and purges "idi_apiexerecord" records of API calls. create fills one record with the
 * service name, the current time, the JSON form of the parameters, an optional exception message,
 * an optional result and the current trace id, then saves it. Long text is cut to fit: 500
 * characters for parameters and 2000 for the message and the result. deleteRecord removes every
 * record created before the date that IDIDateUtils.getOneWeek returns for the current time.
 */
package kd.data.idi.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class APIExeRecordHelper {


    /**
     * 方法描述: 创建API调用记录
     */
    public static void create(String apiName, Object param, String exceptionMessage, Object result) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("idi_apiexerecord");
        record.set("servicename", apiName);
        record.set("createdate", new Date());
        String paramStr = IDIJSONUtils.toJsonString(param);
        // A parameter JSON of 800 characters keeps only its first 500.
        record.set("param", paramStr.length() > 500 ? paramStr.substring(0, 500) : paramStr);
        // A null or empty message leaves the field unset rather than storing an empty value.
        if (StringUtils.isNotEmpty(exceptionMessage)) {
            record.set("exceptionmessage", exceptionMessage.length() > 2000 ? exceptionMessage.substring(0, 2000) : exceptionMessage);
        }
        // Needs a current RequestContext on this thread to read the trace id.
        record.set("traceid", RequestContext.get().getTraceId());
        if (result != null) {
            String resultStr = IDIJSONUtils.toJsonString(result);
            record.set("result", resultStr.length() > 2000 ? resultStr.substring(0, 2000) : resultStr);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    public static void deleteRecord() {
        Date now = KDDateUtils.now();
        Date firstTimeOfDay = IDIDateUtils.getOneWeek(now);
        // The comparison is strictly less-than, so a record created exactly at the cutoff is kept.
        DeleteServiceHelper.delete("idi_apiexerecord", new QFilter[]{
                new QFilter("createdate", "<", firstTimeOfDay)
        });

    }

}
