/*
 * Checks SchemaSearcher on demo_reimburse bills booted from engine.json. match refuses without a
 * licence, and matchAll puts schemas whose conditions hold before unconditional ones.
 * findByBillAll takes enabled schemas and executing versions sorted by their order field, and
 * findSchema gives a version the enable flag of its master.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.StandIn;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;

class SchemaSearcherTest {

    @BeforeEach
    void boot() {
        StandIn.boot("engine.json");
    }

    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "demo_reimburse");
    }

    private static List<Long> ids(List<Schema> schemas) {
        return schemas.stream().map(Schema::getId).collect(Collectors.toList());
    }

    @Test
    void matchIsRefusedWithoutLicence() {
        // match answers with an array: a SchemaResult with status nolicense in slot 0 and null in
        // slot 1 when the data holds no licence.
        Object[] result = new SchemaSearcher().match(bill(701));
        assertEquals("nolicense", ((SchemaResult) result[0]).getStatus());
        assertNull(result[1]);
    }

    @Test
    void matchAllPutsHeldConditionsBeforeUnconditionalSchemas() {
        // 901: amount > 1000; 902: first entry row is 招待; 906 (version of 905): urgent and applier 张三; 903, 907: none
        assertEquals(Arrays.asList(901L, 906L, 903L, 907L), ids(new SchemaSearcher().matchAll(bill(701))));
        assertEquals(Arrays.asList(902L, 903L, 907L), ids(new SchemaSearcher().matchAll(bill(702))));
    }

    @Test
    void findByBillAllTakesEnabledSchemasAndExecutingVersions() {
        // 905 is absent and its executing version 906 stands in its place; 904, whose enable is 0
        // in the findSchema test, is not taken.
        assertEquals(Arrays.asList(901L, 902L, 903L, 906L, 907L), ids(new SchemaSearcher().findByBillAll(bill(701))));
        // they come in their order: 901 set behind the others
        DynamicObject last = BusinessDataServiceHelper.loadSingle(901L, "idi_schema");
        // Setting order to 1 moves 901 to the end, which shows that the list is sorted by the
        // order field.
        last.set("order", 1);
        SaveServiceHelper.save(new DynamicObject[]{last});
        assertEquals(Arrays.asList(902L, 903L, 906L, 907L, 901L), ids(new SchemaSearcher().findByBillAll(bill(701))));
    }

    @Test
    void findSchemaGivesVersionTheMasterEnable() {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("number", "in", Arrays.asList("S-VER", "S-OFF")));
        DynamicObjectCollection rows = new SchemaSearcher().findSchema(filters);
        // Each row is rendered as id:enable: 904 is disabled, and version 906 shows 1, the enable
        // of its master.
        assertEquals(Arrays.asList("904:0", "906:1"),
                rows.stream().map(row -> row.getLong("id") + ":" + row.getString("enable")).collect(Collectors.toList()));
    }
}
