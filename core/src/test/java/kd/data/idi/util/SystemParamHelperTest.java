/*
 * Reads app parameters through SystemParamHelper with the start.json data, where
 * SSC_REASON_REQUIRED is stored as Boolean true and the cross-tenant check is on.
 */
package kd.data.idi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.data.idi.StandIn;

class SystemParamHelperTest {

    @Test
    void appParametersAndTheTenantTable() {
        StandIn.boot("start.json");
        assertEquals(Boolean.TRUE, SystemParamHelper.getParam(SystemParamHelper.SSC_REASON_REQUIRED));
        assertTrue(SystemParamHelper.isReasonRequired(true));
        // only a Boolean counts: the text "true" does not
        assertFalse(SystemParamHelper.isReasonRequired(false));
        assertEquals("", SystemParamHelper.getAccessTokenAppSecret());
        assertTrue(SystemParamHelper.getCheckCrossTenantParam());
    }
}
