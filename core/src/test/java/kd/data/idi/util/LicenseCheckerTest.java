/*
 * Checks that with the start.json data both licence checks refuse, and that the FGPTAS check,
 * given an empty argument, returns false paired with its fixed refusal message.
 */
package kd.data.idi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.data.idi.StandIn;

class LicenseCheckerTest {

    @Test
    void refusedWithTheCodesMessage() {
        StandIn.boot("start.json");
        assertFalse(LicenseChecker.checkLicense());
        Pair<Boolean, String> fgptas = LicenseChecker.checkFgptasLicense("");
        assertFalse(fgptas.getKey());
        assertEquals("没有“智能审核助手”许可，请联系管理员。", fgptas.getValue());
    }
}
