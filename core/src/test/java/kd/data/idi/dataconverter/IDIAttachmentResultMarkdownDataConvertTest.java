/*
 * Renders a bill's recognised attachments as text with <br> line breaks and checks what is
 * included and what is left out.
 */
package kd.data.idi.dataconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.data.idi.StandIn;

class IDIAttachmentResultMarkdownDataConvertTest {

    @Test
    void recognisedFilesAsMarkdown() {
        StandIn.boot("attachments.json");
        String markdown = new IDIAttachmentResultMarkdownDataConvert().convertObject(5001L, "demo_expense");
        assertTrue(markdown.contains("增值税发票<br>"), markdown);
        assertTrue(markdown.contains("发票号码：04412345<br>"), markdown);
        // Table rows come out as label：value lines, with one empty <br> between rows.
        assertTrue(markdown.contains("<br>名称：办公用品<br>金额：1000<br><br>名称：税额<br>金额：130<br>"), markdown);
        assertTrue(markdown.contains("合同<br>"), markdown);
        // the failed recognition of the hotel bill is left out
        assertTrue(!markdown.contains("酒店"), markdown);
    }

    @Test
    void unknownBillTypeGivesNothing() {
        StandIn.boot("attachments.json");
        // An unknown bill type gives an empty string, not null or an exception.
        assertEquals("", new IDIAttachmentResultMarkdownDataConvert().convertObject(5001L, "nosuch_bill"));
    }
}
