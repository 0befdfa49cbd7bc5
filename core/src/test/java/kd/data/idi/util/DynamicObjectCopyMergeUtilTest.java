/*
 * Tests mergeDynamicObject, which copies the fields that expense bill 701 shares with payment bill
 * 801 into the payment in place and returns it. Entry rows are matched by index, and fields the
 * target type lacks are not added. A null source returns the target untouched.
 */
package kd.data.idi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.StandIn;

class DynamicObjectCopyMergeUtilTest {

    @Test
    void copiesSharedFieldsAndEntryRowsByIndex() {
        StandIn.boot("helpers.json");
        DynamicObject source = BusinessDataServiceHelper.loadSingle(701L, "demo_expense");
        DynamicObject target = BusinessDataServiceHelper.loadSingle(801L, "demo_payment");
        // The same instance is returned, not a copy.
        assertSame(target, DynamicObjectCopyMergeUtil.mergeDynamicObject(source, target));
        assertEquals("FY-001", target.getString("billno"));
        assertEquals(0, new BigDecimal(300).compareTo(target.getBigDecimal("amount")));
        DynamicObjectCollection rows = target.getDynamicObjectCollection("expenseentry");
        // The payment starts with 3 rows, as the next test shows, and ends with 2, following the
        // source's row count. Quantities 10 and 1 come from the source rows.
        assertEquals(2, rows.size());
        assertEquals(10, rows.get(0).getInt("qty"));
        assertEquals(1, rows.get(1).getInt("qty"));
        // the payment rows have no price
        assertFalse(rows.get(0).getValues().containsKey("price"));
    }

    @Test
    void noSourceLeavesTheTargetAlone() {
        StandIn.boot("helpers.json");
        DynamicObject target = BusinessDataServiceHelper.loadSingle(801L, "demo_payment");
        // With no source, the billno FK-001 and all 3 rows are left as loaded.
        assertSame(target, DynamicObjectCopyMergeUtil.mergeDynamicObject(null, target));
        assertEquals("FK-001", target.getString("billno"));
        assertEquals(3, target.getDynamicObjectCollection("expenseentry").size());
    }
}
