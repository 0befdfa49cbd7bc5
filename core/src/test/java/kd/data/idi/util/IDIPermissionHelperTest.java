/*
 * Checks IDIPermissionHelper.hasQueryPermission for the current user against the app of the
 * entity. Changing the user id in RequestContext changes the answer, and an unknown entity is
 * denied rather than raising an error.
 */
package kd.data.idi.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.data.idi.StandIn;

class IDIPermissionHelperTest {

    @Test
    void queryPermissionOfTheUserOnTheEntitysApp() {
        StandIn.boot("helpers.json");
        assertTrue(IDIPermissionHelper.hasQueryPermission("idi_schema"));
        assertFalse(IDIPermissionHelper.hasQueryPermission("idi_isomerismbill"));
        // User 1002 has the query permission that the booted user lacks.
        RequestContext.get().setUserId("1002");
        assertTrue(IDIPermissionHelper.hasQueryPermission("idi_isomerismbill"));
    }

    @Test
    void anEntityThatDoesNotExistIsDenied() {
        StandIn.boot("helpers.json");
        assertFalse(IDIPermissionHelper.hasQueryPermission("idi_nosuch"));
    }
}
