/*
 * Runs queries on the in-memory store; the platform runs them on the database instead.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's query service over the in-memory store. top -1 means all rows.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return MemoryStore.query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return MemoryStore.query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return MemoryStore.query(entity, fields, filters, orderBy, top);
    }

    /**
     * algoKey is ignored here, and so is in every overload that takes it.
     */
    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return MemoryStore.query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return MemoryStore.query(entity, fields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = MemoryStore.query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !MemoryStore.select(entity, filters).isEmpty();
    }

    /**
     * Drops repeated ids before it applies top, so top counts distinct keys.
     */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : MemoryStore.query(entity, "id", filters, orderBy, -1)) {
            if (!pks.contains(row.get("id")) && (top < 0 || pks.size() < top)) {
                pks.add(row.get("id"));
            }
        }
        return pks;
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entity, QFilter[] filters, String orderBy, int top) {
        return queryPrimaryKeys(entity, filters, orderBy, top);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return new DataSet(MemoryStore.query(entity, fields, filters, orderBy, -1));
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return new DataSet(MemoryStore.query(entity, fields, filters, orderBy, top));
    }
}
