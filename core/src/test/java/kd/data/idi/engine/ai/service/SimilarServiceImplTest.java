/*
 * Checks that textSimilar, answered by the server Outside starts, returns indices into the
 * candidate list, most alike first. Unlike candidates are left out. A reply carrying an error code
 * becomes a KDBizException with a fixed message.
 */
package kd.data.idi.engine.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.data.idi.Outside;
import kd.data.idi.StandIn;
import outside.OutsideServer;

class SimilarServiceImplTest {

    @Test
    void indicesOfTheSimilarTextsMostAlikeFirst() {
        StandIn.boot("services.json");
        // The server is stopped in the finally block, so a failed assertion does not leave it
        // running for later tests.
        OutsideServer server = Outside.start();
        try {
            // Candidate 2 matches the text exactly and comes first, candidate 0 follows, and the
            // taxi fare at index 1 is not returned.
            assertEquals(Arrays.asList(2, 0), new SimilarServiceImpl().textSimilar("上海至北京 高铁 553元",
                    Arrays.asList("上海至北京高铁553元改签", "市内出租车 48元", "上海至北京 高铁 553元")));
            // a reply with a non-zero code
            KDBizException e = assertThrows(KDBizException.class, () -> new SimilarServiceImpl().textSimilar("text", null));
            assertEquals("文本相似计算遇到问题", e.getMessage());
        } finally {
            Outside.stop(server);
        }
    }
}
