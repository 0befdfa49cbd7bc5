/*
 * Exercises the FGPTAS attachment service. It lists a bill's attachments from both panels and the
 * image system, expands configured templates into fields with table columns after their table, and
 * runs recognition per template. Successes, per-template failures and whole-run failures are
 * reported separately in one result. Templates are configured as StandardBaseDataConfig pairs of
 * id and number.
 */
package kd.data.idi.engine.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.data.idi.StandIn;
import kd.data.idi.data.attachment.CheckMethodEnum;
import kd.data.idi.data.basedata.StandardBaseDataConfig;

class GPTAttachmentServiceImplTest {

    /**
     * Obtained from the factory by check method, so the test goes through the same selection that
     * callers use.
     */
    private final IAttachmentService<AIRecognizerResult> service = AttachmentServiceFactory.getServiceInstance(CheckMethodEnum.FGPTAS);

    /**
     * Takes a flat list of id, number pairs. For example (801L, "VAT_INV", 802L, "HOTEL") gives
     * two configs. A trailing unpaired value is dropped by the integer division.
     */
    private static StandardBaseDataConfig[] templates(Object... idsAndNumbers) {
        StandardBaseDataConfig[] configs = new StandardBaseDataConfig[idsAndNumbers.length / 2];
        for (int i = 0; i < configs.length; i++) {
            configs[i] = new StandardBaseDataConfig(idsAndNumbers[2 * i], (String) idsAndNumbers[2 * i + 1]);
        }
        return configs;
    }

    @Test
    void attachmentsOfBothPanelsThenTheImageSystem() {
        StandIn.boot("attachments.json");
        // Panel attachments come first, then the contract panel, then the image-system file. The
        // last has an empty panel name, hence the trailing comma.
        List<Attachment> plain = service.queryAttachmentInfo(5001L, "demo_expense", false);
        assertEquals("发票.pdf,酒店水单.jpg,合同.docx,扫描件1.jpg", plain.stream().map(Attachment::getFileName).collect(Collectors.joining(",")));
        assertEquals("attachmentpanel,attachmentpanel,contractpanel,", plain.stream().map(Attachment::getAttachmentPanelName).collect(Collectors.joining(",")));
        assertEquals("/acct01/demo_expense/202405/invoice.pdf", plain.get(0).getFilePath());
        // The stored path keeps the file name as saved, space included, rather than the displayed
        // name.
        assertEquals("/acct01/demo_expense/202405/hotel bill.jpg", plain.get(1).getFilePath());
        // The image-system file carries no size, reported as -1.
        assertEquals(-1, plain.get(3).getSize());

        // With true, the path is cleared and replaced by a download URL. That URL holds the
        // URL-encoded path and secureguest=true.
        List<Attachment> decrypted = service.queryAttachmentInfo(5001L, "demo_expense", true);
        assertNull(decrypted.get(0).getFilePath());
        assertEquals("http://localhost/ierp/attachment/download.do?path=%2Facct01%2Fdemo_expense%2F202405%2Finvoice.pdf&secureguest=true",
                decrypted.get(0).getUrl());
        // A bill without attachments gives an empty list, not null.
        assertTrue(service.queryAttachmentInfo(5003L, "demo_expense", false).isEmpty());
    }

    @Test
    void templateFieldsTableBeforeItsColumns() {
        StandIn.boot("attachments.json");
        // Only the entity number is set, and templates are added through the setter below.
        AIParam param = new AIParam(CheckMethodEnum.FGPTAS, null, null, null, null, null, null, null, "demo_expense");
        param.setFgptasTemplates(templates(1L, "VAT_INV"));
        List<AttachmentField> fields = service.queryTemplateField(param);
        // Each table is listed before its columns, and a column's full name is the table name, a
        // dot, then its own name.
        assertEquals("invoice_no,total,issue_date,items,items.item_name,items.item_amount",
                fields.stream().map(AttachmentField::getFullName).collect(Collectors.joining(",")));
        assertTrue(fields.get(3).isTable());
        assertSame(fields.get(3), fields.get(5).getParent());
        // The template was configured with id 1 but resolves to 801, so lookup goes by the number
        // VAT_INV.
        assertEquals(801L, fields.get(0).getTemplate().getId());

        // no template configured
        param.setFgptasTemplates(null);
        // Without templates the answer is null, not an empty list.
        assertNull(service.queryTemplateField(param));
    }

    @Test
    void recognisedFailedAndNotToRun() {
        StandIn.boot("attachments.json");
        AIRecognizerParam param = new AIRecognizerParam(CheckMethodEnum.FGPTAS, null, null, null, null, null, null, null,
                "demo_expense", null, null, null, null, null);
        param.setFgptasTemplates(templates(801L, "VAT_INV", 802L, "HOTEL"));
        param.setBillId(5001L);
        // VAT_INV is recognised and HOTEL fails, yet the overall code stays SUCCESS; the failure
        // is listed with its template.
        AIRecognizerResult result = service.recognizer(param);
        assertEquals("SUCCESS", result.getErrorCode());
        AIRecognizerSuccessInfo success = result.getDetailDatas().get(0);
        assertEquals(1, result.getDetailDatas().size());
        assertEquals("发票.pdf", success.getFileName());
        assertEquals("04412345", success.getDataDetailMap().get("invoice_no"));
        assertEquals(false, success.isAiParticipation());
        AIRecognizerErrorInfo error = result.getErrorInfos().get(0);
        assertEquals(1, result.getErrorInfos().size());
        // The error code is spelt requestFaill exactly as returned.
        assertEquals("requestFaill", error.getErrorCode());
        assertEquals("识别服务请求超时", error.getDescription());
        assertEquals("HOTEL", error.getTemplate().getNumber());

        // For bill 5002 the attachments are not yet preprocessed, so the whole run fails with an
        // ask to retry later.
        param.setBillId(5002L);
        result = service.recognizer(param);
        assertEquals("FAILED", result.getErrorCode());
        assertEquals("附件预处理未完成，请稍后再执行智能审核", result.getDescription());

        // no template configured: nothing is recognised
        param.setBillId(5001L);
        param.setFgptasTemplates(null);
        // Without templates nothing is recognised, and the run still reports SUCCESS.
        result = service.recognizer(param);
        assertEquals("SUCCESS", result.getErrorCode());
        assertTrue(result.getDetailDatas() == null || result.getDetailDatas().isEmpty());
    }
}
