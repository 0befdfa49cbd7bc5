/*
 * Tests how CompareColumnHelper turns the designer's filter fields of demo_expense into compare
 * columns. A base-data field gets one id column per field, tracked through a shared id set. An
 * entry field gets an id field prefixed with its entry. A plain value field gets none. Entry seq
 * columns are named after their entry.
 */
package kd.data.idi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.IFieldHandle;
import kd.data.idi.StandIn;

class CompareColumnHelperTest {

    /** The designer's filter fields of a property of the bill or of one of its entries. */
    private static List<FilterField> fields(MainEntityType type, String entity, String property) {
        EntityType holder = type.getAllEntities().get(entity);
        return ((IFieldHandle) holder.getProperty(property)).createFilterFields(type);
    }

    @Test
    void oneIdColumnForEachBaseDataField() {
        StandIn.boot("helpers.json");
        MainEntityType type = EntityMetadataCache.getDataEntityType("demo_expense");
        List<CompareType> fieldEqual = CompareColumnHelper.getFieldEqualCompareType();
        List<FilterField> customer = fields(type, "demo_expense", "customer");
        // The set is shared across calls: once a base-data field's id column is produced, later
        // fields of the same base data get none.
        Set<String> idSet = new HashSet<>();
        // The first filter field of customer gives fieldName customer_id, the caption 客户, compare
        // group "9" and the field-equal compare types passed in.
        Map<String, Object> idColumn = CompareColumnHelper.genIdColumnMap(customer.get(0), idSet, type, fieldEqual);
        assertEquals("customer_id", idColumn.get("fieldName"));
        assertEquals("客户", idColumn.get("fieldCaption"));
        assertEquals("9", idColumn.get("compareGroupID"));
        assertEquals(fieldEqual, idColumn.get("compareTypes"));
        // customer.name has the same parent: no second id column
        assertNull(CompareColumnHelper.genIdColumnMap(customer.get(1), idSet, type, fieldEqual));
        // The Origin variant still answers for the same base data with the set already filled,
        // naming the column with a dot, customer.id.
        assertEquals("customer.id", CompareColumnHelper.genIdColumnMapOrigin(customer.get(1), idSet, type).get("fieldName"));

        Map<String, Object> column = customer.get(1).createFilterColumn();
        // The base-data text field's column is switched to type "text" in place.
        CompareColumnHelper.baseDataTextFieldCompare(customer.get(1), column);
        assertEquals("text", column.get("type"));
    }

    @Test
    void idFieldOfAnEntryField() {
        StandIn.boot("helpers.json");
        MainEntityType type = EntityMetadataCache.getDataEntityType("demo_expense");
        FilterField material = fields(type, "expenseentry", "material").get(0);
        // The entry field's id field is material_id, and its full name carries the entry,
        // expenseentry.material_id. The caption is the field's own.
        FilterField idField = CompareColumnHelper.genIdField(material, new HashSet<>(), type, Collections.emptyList());
        assertEquals("material_id", idField.getFieldName());
        assertEquals("expenseentry.material_id", idField.getFullFieldName());
        assertEquals("物料", idField.getCaption().toString());
    }

    @Test
    void aFieldThatIsNotOfBaseDataHasNoIdColumn() {
        StandIn.boot("helpers.json");
        MainEntityType type = EntityMetadataCache.getDataEntityType("demo_expense");
        // amount is not base data, so both the id column and the id field come back null.
        FilterField amount = fields(type, "demo_expense", "amount").get(0);
        assertNull(CompareColumnHelper.genIdColumnMap(amount, new HashSet<>(), type, Collections.emptyList()));
        assertNull(CompareColumnHelper.genIdField(amount, new HashSet<>(), type, Collections.emptyList()));
    }

    @Test
    void seqColumnsOfTheEntriesOnlyWithTheEntryInTheirName() {
        StandIn.boot("helpers.json");
        MainEntityType type = EntityMetadataCache.getDataEntityType("demo_expense");
        // Copied into a new list so a bill column can be appended below.
        List<Map<String, Object>> columns = new ArrayList<>(CompareColumnHelper.createEntrySeq(type));
        // the bill and the sub-entry detailentry give none
        assertEquals(1, columns.size());
        columns.add(fields(type, "demo_expense", "amount").get(0).createFilterColumn());
        // After renaming, the entry's seq column reads expenseentry.seq, while the bill's amount
        // keeps its plain name.
        CompareColumnHelper.processPropertyName("demo_expense", columns);
        assertEquals("expenseentry.seq", columns.get(0).get("fieldName"));
        assertEquals("amount", columns.get(1).get("fieldName"));
    }
}
