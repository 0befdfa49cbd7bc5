package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's parameter service: an application's parameters are the
 * bos_appparameter records of the store (app id, org id, key, value as a JSON literal, so that
 * true is a Boolean and 5 a number); null for a parameter that is not set.
 */
public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        QFilter filter = new QFilter("app", "=", appParam.getAppId());
        filter.and(new QFilter("org", "=", appParam.getOrgId())).and(new QFilter("paramkey", "=", key));
        for (DynamicObject row : MemoryStore.query("bos_appparameter", "paramvalue", new QFilter[]{filter}, null, 1)) {
            return JSON.parse(row.getString("paramvalue"));
        }
        return null;
    }
}
