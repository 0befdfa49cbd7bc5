/*
 * Tests how AttachmentFieldHelper syncs recognised template fields with the idi_attachmentfield
 * rows. Names already stored keep their numbers, new names get generated numbers, and columns land
 * under their table. The first fields of a template create a field group under the ai group. It
 * also builds the virtual entity type from the fields and refuses to save when the ai group is
 * missing.
 */
package kd.data.idi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.data.idi.StandIn;
import kd.data.idi.data.basedata.StandardBaseDataConfig;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.AttachmentField;

class AttachmentFieldHelperTest {

    /**
     * Looks a template up by number alone, with a null id, and picks it out of the returned map by
     * that number.
     */
    private static AITemplate template(String number) {
        return AttachmentFieldHelper.queryGPTTemplateById(new StandardBaseDataConfig[]{new StandardBaseDataConfig(null, number)}).get(number);
    }

    /**
     * Renders each stored field as "name=number" in the order the query returns them, so the
     * assertions also fix that order.
     */
    private static List<String> stored(long templateId) {
        return QueryServiceHelper.query("idi_attachmentfield", "name,number", new QFilter[]{new QFilter("aitemplate", "=", templateId)})
                .stream().map(o -> o.getString("name") + "=" + o.getString("number")).collect(Collectors.toList());
    }

    @Test
    void syncKeepsNumbersAddsNewAndDeletesStale() {
        StandIn.boot("attachments.json");
        AITemplate template = template("VAT_INV");
        // The four-argument constructor marks this as a table with no parent or type.
        AttachmentField table = new AttachmentField("货物明细", "货物明细", true, template);
        List<AttachmentField> fields = new ArrayList<>(Arrays.asList(
                new AttachmentField("发票号码", "发票号码", false, template, null, "text"),
                new AttachmentField("价税合计", "价税合计", false, template, null, "amount"),
                table,
                new AttachmentField("名称", "名称", false, template, table, "text")));
        // For VAT_INV, which already has stored fields, processField returns true; the HOTEL case
        // below returns false.
        assertTrue(AttachmentFieldHelper.processField(fields, template));
        // 发票号码, the table and its column keep fvatinv01, tvatinv03 and fvatinv04. 价税合计 is new and
        // gets the number genFieldNumber makes from its name and template 801. A column is stored
        // under "table.column".
        String newNumber = AttachmentFieldHelper.genFieldNumber("价税合计", 801L);
        assertEquals(Arrays.asList("发票号码=fvatinv01", "货物明细=tvatinv03", "货物明细.名称=fvatinv04", "价税合计=" + newNumber), stored(801L));
        // processField also writes the number back into the field's name.
        assertEquals(newNumber, fields.get(1).getName());

        // Tables are left out because each column already names its table, and a table's number
        // shows up inside its columns' property names.
        MainEntityType type = AttachmentFieldHelper.createAttachmentEntityType(Collections.singletonMap(template,
                fields.stream().filter(f -> !f.isTable()).collect(Collectors.toList())));
        List<IDataEntityProperty> properties = type.getProperties();
        assertEquals("attachment_virtualentity", type.getName());
        // Property names are the template number, then a table number for columns, then the field
        // number, all joined with "|". The column of 货物明细 becomes VAT_INV|tvatinv03|fvatinv04.
        assertEquals(Arrays.asList("VAT_INV|fvatinv01", "VAT_INV|" + newNumber, "VAT_INV|tvatinv03|fvatinv04"),
                properties.stream().map(IDataEntityProperty::getName).collect(Collectors.toList()));
        // The field typed "amount" becomes a DecimalProp.
        assertTrue(properties.get(1) instanceof DecimalProp);
    }

    @Test
    void newColumnsLandUnderTheirStoredOrNewTable() {
        StandIn.boot("attachments.json");
        AITemplate template = template("VAT_INV");
        AttachmentField stored = new AttachmentField("货物明细", "货物明细", true, template);
        AttachmentField added = new AttachmentField("税目", "税目", true, template);
        // The stored table keeps tvatinv03, and its new column gets a number from "货物明细.金额". The
        // new table 税目 gets a number from genTableNumber, and its column gets one from "税目.税率";
        // both numbers use template 801.
        AttachmentFieldHelper.processField(Arrays.asList(stored, new AttachmentField("金额", "金额", false, template, stored, "num"),
                added, new AttachmentField("税率", "税率", false, template, added, "num")), template);
        // Only fields with a parent are kept, so the check sees columns and their full names.
        assertEquals(Arrays.asList("tvatinv03." + AttachmentFieldHelper.genFieldNumber("货物明细.金额", 801L),
                AttachmentFieldHelper.genTableNumber("税目", 801L) + "." + AttachmentFieldHelper.genFieldNumber("税目.税率", 801L)),
                AttachmentFieldHelper.queryLcTemplateAndField(901L).stream().filter(f -> f.getParent() != null)
                        .map(AttachmentField::getFullName).collect(Collectors.toList()));
    }

    @Test
    void firstFieldsOfATemplateGetItsGroupUnderTheAiGroup() {
        StandIn.boot("attachments.json");
        AITemplate template = template("HOTEL");
        // HOTEL has no stored fields, and processField returns false for these first fields.
        assertFalse(AttachmentFieldHelper.processField(Collections.singletonList(
                new AttachmentField("酒店名称", "酒店名称", false, template, null, "text")), template));
        DynamicObject group = QueryServiceHelper.queryOne("idi_fieldgroup", "id,longnumber,level,parent",
                new QFilter[]{new QFilter("number", "=", "HOTEL")});
        // The new group has number HOTEL, long number ai.HOTEL, level 2 and parent 900, the ai
        // group.
        assertEquals("ai.HOTEL", group.getString("longnumber"));
        assertEquals(2, group.getInt("level"));
        assertEquals(900L, group.getLong("parent"));
        // Fields can then be read back through the new group's id.
        assertEquals(Collections.singletonList("酒店名称"), AttachmentFieldHelper.queryLcTemplateAndField(group.getLong("id"))
                .stream().map(AttachmentField::getDisplayName).collect(Collectors.toList()));
    }

    @Test
    void withoutTheAiGroupNothingIsSaved() {
        StandIn.boot("attachments.json");
        // Deleting the ai group leaves nowhere to put a new template group.
        DeleteServiceHelper.delete("idi_fieldgroup", new QFilter[]{new QFilter("number", "=", "ai")});
        AITemplate template = template("HOTEL");
        KDBizException e = assertThrows(KDBizException.class, () -> AttachmentFieldHelper.processField(Collections.singletonList(
                new AttachmentField("酒店名称", "酒店名称", false, template, null, "text")), template));
        assertEquals("缺少视觉识别服务分组", e.getMessage());
        // The error is raised before any field of HOTEL, template 802, is written.
        assertTrue(stored(802L).isEmpty());
    }
}
