/*
 * Checks AutoApproveConfigHelper.processConfig. Settings stored under an id are read back with
 * their scenes and conditions. An id with nothing stored yields the built-in default instead of
 * null.
 */
package kd.data.idi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.data.idi.StandIn;
import kd.data.idi.data.approve.AutoApproveConfig;
import kd.data.idi.data.approve.SceneEnum;

class AutoApproveConfigHelperTest {

    @Test
    void storedSettingsOrTheBuiltInDefault() {
        StandIn.boot("results.json");
        // Settings 3001 turn participants on and hold two scenes, the second of type CONSENT.
        AutoApproveConfig stored = AutoApproveConfigHelper.processConfig(3001L);
        assertTrue(stored.isParticipant());
        assertEquals(2, stored.getSceneItems().size());
        assertEquals(SceneEnum.CONSENT, stored.getSceneItems().get(1).getSceneType());
        // a condition stored without a type lists result codes
        assertEquals("1", stored.getSceneItems().get(1).getCondition().getType());
        // Nothing is stored under 9999. The default turns participants off, shows 自动智审 as the
        // approving user and has three scenes.
        AutoApproveConfig fallback = AutoApproveConfigHelper.processConfig(9999L);
        assertFalse(fallback.isParticipant());
        assertEquals("自动智审", fallback.getApproveUserShow());
        assertEquals(3, fallback.getSceneItems().size());
    }
}
