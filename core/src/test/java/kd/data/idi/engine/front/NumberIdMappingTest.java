package kd.data.idi.engine.front;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.data.idi.StandIn;
import kd.data.idi.data.basedata.StandardBaseDataConfig;

class NumberIdMappingTest {

    @Test
    void configuredIdsMapToTheCurrentOnesByNumber() {
        StandIn.boot("attachments.json");
        NumberIdMapping mapping = NumberIdMapping.createMapping(new StandardBaseDataConfig[]{
                new StandardBaseDataConfig(11L, "HOTEL"), new StandardBaseDataConfig(12L, "DELETED")}, "fgptas_attachtemplate");
        assertEquals(Collections.singletonMap(802L, "HOTEL"), mapping.getNewIdToNumberMap());
        assertEquals(802L, mapping.getNewIdByNumber("HOTEL"));
        assertEquals("DELETED", mapping.getNumberByOldId(12L));
        assertNull(mapping.getNewIdByNumber("DELETED"));
        assertTrue(NumberIdMapping.createMapping(null, "fgptas_attachtemplate").getNewIdToNumberMap().isEmpty());
    }
}
