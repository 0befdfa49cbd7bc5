/*
 * Looks up the primary key of a bill of the given type whose "billid" field equals the given
 * value, reading at most one key.
 */
package kd.data.idi.util;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IsomerismBillHelper {


    public static Object queryIsomerismBillId(String IsomerismBillId, String billType) {
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys(billType, new QFilter[]{new QFilter("billid", "=", IsomerismBillId)}, null, 1);
        // Returns null when no row matches; if more than one row matched, the limit of 1 keeps
        // only one key.
        return idList.size() > 0 ? idList.get(0) : null;
    }
}
