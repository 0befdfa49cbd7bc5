/*
 * Checks that ParamFactory reads timeouts and flags from the stored parameters of start.json, and
 * falls back to a default when a row has no value.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.data.idi.StandIn;
import kd.data.idi.util.Pair;

class ParamFactoryTest {

    @Test
    void storedValueOrDefault() {
        StandIn.boot("start.json");
        assertEquals(8000, ParamFactory.getTimeOut());
        assertEquals(180000, ParamFactory.getReadTimeOut());
        // keywordTimeout has a row without a value
        Pair<Integer, Integer> keyword = ParamFactory.batchGetKeywordTimeOut();
        assertEquals(3000, keyword.getKey());
        assertEquals(9000, keyword.getValue());
    }

    @Test
    void onlyLowerCaseTrueIsTrue() {
        StandIn.boot("start.json");
        // isLineBreak is false for the value stored in start.json.
        assertFalse(ParamFactory.isLineBreak());
    }
}
