/*
 * Checks that the precise keyword detector reports every occurrence of every keyword, reached both
 * through IKeywordDetect.getInstance and by direct construction. Matching ignores case and gives
 * back each keyword in lower case. Occurrences that lie inside a whitelisted phrase are dropped.
 * An empty keyword list is refused rather than answered with nothing.
 */
package kd.data.idi.engine.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.data.idi.StandIn;

class PreciseKeywordDetectImplTest {

    @Test
    void everyOccurrenceOverlapsIncludedButNotTheWhitelisted() {
        // Booting with services.json comes before getInstance, so the lookup resolves to
        // PreciseKeywordDetectImpl, which the next assertion pins down.
        StandIn.boot("services.json");
        IKeywordDetect detect = IKeywordDetect.getInstance();
        assertInstanceOf(PreciseKeywordDetectImpl.class, detect);
        // "ushers" holds she, he (through the failure link of "sh") and hers; 购物卡 is whitelisted
        assertEquals(Arrays.asList("he", "she", "hers", "卡", "礼品卡", "卡"),
                detect.detect("U Shers 买礼品卡、购物卡和 会员卡", "m1",
                        Arrays.asList("She", "he", "HERS", "礼品卡", "购物卡", "卡"), Collections.singletonList("购物卡")));
    }

    @Test
    void whitelistedWordsAreNotPatterns() {
        // Parentheses and the asterisk in the whitelist are taken literally, so the 卡 inside both
        // whitelisted phrases is dropped and only the one in 会员卡 is reported.
        assertEquals(Collections.singletonList("卡"), new PreciseKeywordDetectImpl().detect("加油卡(赠)、*号卡、会员卡", "m1",
                Collections.singletonList("卡"), Arrays.asList("加油卡(赠)", "*号卡")));
        // a blank entry whitelists nothing
        assertEquals(Collections.singletonList("会员卡"), new PreciseKeywordDetectImpl().detect("会员卡", "m1",
                Collections.singletonList("会员卡"), Collections.singletonList(" ")));
    }

    @Test
    void noKeywordsIsRefused() {
        // The refusal does not depend on the whitelist, which here is null.
        assertThrows(IllegalArgumentException.class,
                () -> new PreciseKeywordDetectImpl().detect("text", "m1", Collections.emptyList(), null));
    }
}
