/*
 * Checks that queryIsomerismBillId finds the record id of an external bill number in the given
 * entity: 1101 for EXT-1, and null when no record has the number.
 */
package kd.data.idi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.data.idi.StandIn;

class IsomerismBillHelperTest {

    @Test
    void findsTheRecordOfTheExternalBill() {
        StandIn.boot("helpers.json");
        assertEquals(1101L, IsomerismBillHelper.queryIsomerismBillId("EXT-1", "idi_isomerismbill"));
        assertNull(IsomerismBillHelper.queryIsomerismBillId("EXT-2", "idi_isomerismbill"));
    }
}
