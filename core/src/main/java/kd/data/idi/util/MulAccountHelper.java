/*
 * Resolves the ids that general-ledger and recognition settings refer to, preferring a lookup by
 * the "number" field and falling back to the id the caller or GeneralLedger already holds when the
 * number is empty or matches nothing. Each single-id lookup asks QueryServiceHelper for at most
 * one primary key. getAccountTable reads the account book for an org and book type and caches the
 * row in the thread's SchemaContext when one exists. achieveAccountIds merges three sources:
 * per-org account numbers, explicit account view ids, and the single account resolved by
 * achieveAccountId.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.GeneralLedger;
import kd.data.idi.data.SchemaContext;

public class MulAccountHelper {

    /**
     * With isCustomTemplate set, only templates whose bindingdata is "1" can match. The result is
     * the first primary key as returned by the query, or templateId unchanged, which may be null.
     */
    public static Object queryTemplateId(Long templateId, String templateNumber, boolean isCustomTemplate) {
        if (StringUtils.isNotEmpty(templateNumber)) {
            QFilter numberFilter = new QFilter("number", "=", templateNumber);
            QFilter[] filters;
            if (isCustomTemplate) {
                QFilter customFilter = new QFilter("bindingdata", "=", "1");
                filters = new QFilter[]{numberFilter, customFilter};
            } else {
                filters = new QFilter[]{numberFilter};
            }

            // No order is given, so if several templates share a number, which key comes back
            // depends on the query.
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys("cvp_template_base", filters, null, 1);
            if (CollectionUtils.isNotEmpty(idList)) {
                return idList.get(0);
            }
        }
        return templateId;
    }

    /**
     * Same rule as queryTemplateId: a found number wins, otherwise recognizerId is returned as
     * passed.
     */
    public static Object queryRecognizerId(Long recognizerId, String recognizerNumber) {
        if (StringUtils.isNotEmpty(recognizerNumber)) {
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys("cvp_cls_info",
                    new QFilter[]{new QFilter("number", "=", recognizerNumber)}, null, 1);
            if (CollectionUtils.isNotEmpty(idList)) {
                return idList.get(0);
            }
        }
        return recognizerId;
    }

    /**
     * 获取科目表
     */
    public static DynamicObject getAccountTable(Number orgId, Number bookTypeId) {
        // SchemaContext may be absent; the method then works without caching and queries every
        // time.
        SchemaContext schemaContext = SchemaContext.get();
        if (schemaContext != null && schemaContext.getCurrentGLAccountTable(orgId, bookTypeId) != null) {
            return schemaContext.getCurrentGLAccountTable(orgId, bookTypeId);
        }
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        QFilter bookFilter = new QFilter("bookstype.id", "=", bookTypeId);
        // Callers read the aliased columns accountTableId, accountTableNumber and periodTypeId, so
        // renaming an alias breaks them.
        DynamicObjectCollection collection = QueryServiceHelper.query("gl_accountbook",
                "accounttable.id accountTableId,accounttable.number accountTableNumber,periodtype.id " + "periodTypeId",
                new QFilter[]{orgFilter, bookFilter}, null);
        // Only the first book row is used, and only a found row is cached, so a miss is queried
        // again on the next call.
        if (!collection.isEmpty()) {
            DynamicObject object = collection.get(0);
            if (schemaContext != null) {
                schemaContext.setCurrentGLAccountTable(orgId, bookTypeId, object);
            }
            return object;
        }
        return null;
    }

    /**
     * 获取账簿类型id
     */
    public static Long achieveBookTypeId(GeneralLedger generalLedger) {
        String bookTypeNumber = generalLedger.getBookTypeNumber();
        Long bookTypeId = generalLedger.getBookTypeId();
        if (StringUtils.isNotEmpty(bookTypeNumber)) {
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys("bd_accountbookstype",
                    new QFilter[]{new QFilter("number", "=", bookTypeNumber)}, null, 1);
            if (CollectionUtils.isNotEmpty(idList)) {
                // The cast expects the key as a Long; any other key type throws
                // ClassCastException.
                bookTypeId = (Long)idList.get(0);
            }
        }
        return bookTypeId;
    }

    /**
     * 辅助资料属性
     */
    public static String achieveAsstactTypeFlexField(GeneralLedger generalLedger) {
        String asstactTypeNumber = generalLedger.getAsstactTypeNumber();
        String asstactTypeFlexField = generalLedger.getAsstactTypeFlexField();
        // The flexfield read from the type found by number replaces the value held in
        // GeneralLedger; with no match the held value is kept.
        if (StringUtils.isNotEmpty(asstactTypeNumber)) {
            DynamicObject asstactTypeObj = QueryServiceHelper.queryOne("bd_asstacttype", "flexfield",
                    new QFilter[]{new QFilter("number", "=", asstactTypeNumber)});
            if (asstactTypeObj != null) {
                asstactTypeFlexField = asstactTypeObj.getString("flexfield");
            }
        }
        return asstactTypeFlexField;
    }

    /**
     * 获取辅助资料类型id
     */
    public static Long achieveAsstactTypeId(GeneralLedger generalLedger) {
        String asstactTypeNumber = generalLedger.getAsstactTypeNumber();
        Long asstactTypeId = generalLedger.getAsstactTypeId();
        if (StringUtils.isNotEmpty(asstactTypeNumber)) {
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys("bd_asstacttype",
                    new QFilter[]{new QFilter("number", "=", asstactTypeNumber)}, null, 1);
            if (CollectionUtils.isNotEmpty(idList)) {
                asstactTypeId = (Long)idList.get(0);
            }
        }
        return asstactTypeId;
    }

    /**
     * 获取科目id列表
     */
    public static List<Long> achieveAccountIds(GeneralLedger generalLedger) {
        Map<String, List<String>> orgToAccountMap = generalLedger.getOrgToAccountMap();
        // Both lists receive the same ids so that retainAll can shrink one while the other keeps
        // the full match for the fallback.
        List<Long> idList = new ArrayList(3);
        List<Long> retainIdList = new ArrayList(3);
        if (orgToAccountMap != null && !orgToAccountMap.isEmpty()) {
            // Account numbers from every org are merged into one set for a single query.
            Set<String> accountViewNumbers = new HashSet(10);
            orgToAccountMap.forEach((orgNumber, accountNumberList) -> {
                accountViewNumbers.addAll(accountNumberList);
            });
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("MulAccountHelper.achieveAccountIds", "bd_accountview",
                    "id,createorg.number",
                    new QFilter[]{new QFilter("number", "in", accountViewNumbers)}, null, -1)) {
                if (dataSet != null) {
                    for (Row row : dataSet) {
                        String orgNumber = row.getString("createorg.number");
                        // A row is kept when its creating org is any key of the map, not only the
                        // org under which that number was listed.
                        if (orgToAccountMap.containsKey(orgNumber)) {
                            Long id = row.getLong("id");
                            idList.add(id);
                            retainIdList.add(id);
                        }
                    }
                }
            }
        }

        List<Long> accountViewIds = generalLedger.getAccountViewIds();
        if (CollectionUtils.isNotEmpty(idList)) {
            if (CollectionUtils.isNotEmpty(accountViewIds)) {
                // Example: rows found with ids 5 and 7, accountViewIds [5]; retain becomes [5] and
                // is returned. With accountViewIds [8], retain is empty and [5, 7] is returned
                // instead.
                retainIdList.retainAll(accountViewIds);
            }
            return CollectionUtils.isEmpty(retainIdList) ? idList : retainIdList;
        } else if (CollectionUtils.isEmpty(accountViewIds)) {
            // A fresh list is needed because accountViewIds may be null here.
            accountViewIds = new ArrayList(1);
            Long accountId = achieveAccountId(generalLedger);
            if (accountId != null) {
                accountViewIds.add(accountId);
            }

            return accountViewIds;
        } else {
            return accountViewIds;
        }
    }

    public static Long achieveAccountId(GeneralLedger generalLedger) {
        Long accountId = generalLedger.getAccountId();
        String accountNUmber = generalLedger.getAccountNumber();
        String accountTableNUmber = generalLedger.getAccountTableNumber();
        // The query filters on the pair of account number and account table number, so both must
        // be present; otherwise the held accountId is returned.
        if (StringUtils.isNotEmpty(accountNUmber) && StringUtils.isNotEmpty(accountTableNUmber)) {
            List<Object> accountIdList = QueryServiceHelper.queryPrimaryKeys("bd_accountview",
                    new QFilter[]{new QFilter("number", "=", accountNUmber), new QFilter("accounttable.number", "=",
                            accountTableNUmber)}, null, 1);
            if (CollectionUtils.isNotEmpty(accountIdList)) {
                accountId = (Long) accountIdList.get(0);
            }
        }
        return accountId;
    }
}
