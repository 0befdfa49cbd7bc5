/*
 * Tests how MulAccountHelper resolves a GeneralLedger decision configuration against the
 * helpers.json data: book type, flex field, account ids, an org's account table and the template
 * id. Each ledger is cast from JSON into GeneralLedger, so a test sets only the fields it needs.
 */
package kd.data.idi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.data.idi.StandIn;
import kd.data.idi.data.GeneralLedger;

class MulAccountHelperTest {

    @Test
    void numbersOverrideTheConfiguredIds() {
        StandIn.boot("helpers.json");
        GeneralLedger ledger = IDIJSONUtils.cast("{\"bookTypeNumber\":\"main\",\"bookTypeId\":1,\"asstactTypeNumber\":\"project\","
                + "\"orgToAccountMap\":{\"root\":[\"6602\",\"6601\"]},\"accountViewIds\":[702]}", GeneralLedger.class);
        // The book type number "main" wins over the configured bookTypeId 1, giving 201 from the
        // data.
        assertEquals(201L, MulAccountHelper.achieveBookTypeId(ledger));
        assertEquals("f0001", MulAccountHelper.achieveAsstactTypeFlexField(ledger));
        // accounts of the listed org, narrowed to the configured views
        assertEquals(Collections.singletonList(702L), MulAccountHelper.achieveAccountIds(ledger));
        assertEquals("CAS", MulAccountHelper.getAccountTable(100001L, 201L).getString("accountTableNumber"));
        // Org 100000 has no account table for book type 201, so the lookup gives null.
        assertNull(MulAccountHelper.getAccountTable(100000L, 201L));
        assertEquals(801L, MulAccountHelper.queryTemplateId(0L, "invoice-tpl", true));
        // a template not bound to data is no custom template
        assertEquals(0L, MulAccountHelper.queryTemplateId(0L, "plain-tpl", true));
    }

    @Test
    void accountByNumberAndTableWhenNoOrgIsListed() {
        StandIn.boot("helpers.json");
        // With no orgToAccountMap, the account is found by its number within the named account
        // table, giving the single id 701.
        GeneralLedger ledger = IDIJSONUtils.cast("{\"accountNumber\":\"6602\",\"accountTableNumber\":\"CAS\"}", GeneralLedger.class);
        assertEquals(Arrays.asList(701L), MulAccountHelper.achieveAccountIds(ledger));
    }
}
