/*
 * Defines what an attachment recognition engine provides: template fields for configuration, a
 * bill's attachments, and a recognition call whose result type T each engine chooses. The default
 * queryAttachmentInfo reads a bill's bos_attachment rows and turns each into an Attachment with a
 * full download URL, a secure guest parameter added when decrypt is set, and otherwise a local
 * file path decoded from that URL. Implementations can call this default through super and add
 * attachments of their own.
 */
package kd.data.idi.engine.attachment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;

/**
 * 第三方引擎接入处理
 *
 */
public interface IAttachmentService<T> {

    /**
     * 查询外部智能识别控件的模板字段
     */
    List<AttachmentField> queryTemplateField(AIParam fieldQueryParam);

    /**
     * 查询单据附件信息
     *
     * @param billId  单据内码
     * @param billType       单据类型
     */
    default List<Attachment> queryAttachmentInfo(Long billId, String billType, boolean decrypt) {
        List<Attachment> list = new ArrayList<Attachment>(10);
        // The list holds just the given bill id, so the emptiness check below always passes.
        List<String> attachBillPks = new ArrayList<String>(2);
        attachBillPks.add(String.valueOf(billId));
        int timeout = ParamFactory.getAttachmentConnectTimeout();
        if(!attachBillPks.isEmpty()) {
            // Rows are matched on both bill type and bill id, so the same id under another type is
            // not returned.
            QFilter[] filters = new QFilter[] { new QFilter("FBillType", "=", billType), new QFilter("FInterID", "in", attachBillPks) };
            DynamicObjectCollection dynColl = QueryServiceHelper.query("bos_attachment", "FAttachmentName,FFileId,FATTACHMENTSIZE,FNUMBER,FEXTNAME,fattachmentpanel", filters);
            if (dynColl != null && !dynColl.isEmpty()) {
                List<Map<String,Object>> attachments = new ArrayList<Map<String,Object>>(10);
                Iterator it = dynColl.iterator();
                DynamicObject obj = null;
                while(it.hasNext()) {
                    obj = (DynamicObject) it.next();
                    HashMap map = new HashMap(32);
                    String name = (String) obj.get("FAttachmentName");
                    String url = null;
                    try {
                        // The version part is removed from the file id before UTF-8 encoding; if
                        // encoding fails the error is only logged and url stays null.
                        url = URLEncoder.encode(AttachmentServiceHelper.removeUrlVersion(String.valueOf(obj.get("FFileId"))), "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        SchemaExecutorLogger.error(ex);
                    }
                    String fullUrl = UrlService.getAttachmentFullUrl(url);
                    String attUrl = fullUrl;
                    // With decrypt the URL gains the secure guest parameter and no local path is
                    // derived below.
                    if (decrypt) {
                        attUrl = AttachmentUrlUtil.appendFileUrlSecureGuestParam(fullUrl);
                    }
                    map.put("name", name);
                    // The size column is read as a String and parsed, so a non-numeric value stops
                    // the whole listing with NumberFormatException.
                    map.put("size", Long.parseLong((String) obj.get("FATTACHMENTSIZE")));
                    map.put("uid", obj.get("FNUMBER"));
                    map.put("url", attUrl);
                    String type = (String) obj.get("FEXTNAME");
                    map.put("type", type);
                    Object attachmentKey = obj.get("fattachmentpanel");
                    map.put("fattachmentpanel", attachmentKey);
                    attachments.add(map);
                }
                for (Map<String, Object> attachment : attachments) {
                    String filePath = null;
                    if (!decrypt) {
                        String url = (String) attachment.get("url");
                        // The path is everything after the first "path=" in the URL, e.g.
                        // "...?path=%2Fa%2Fb.pdf" decodes to "/a/b.pdf".
                        String path = url.substring(url.indexOf("path=") + 5);
                        try {
                            filePath = URLDecoder.decode(path, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            // A decoding failure is rethrown as a business exception, unlike the
                            // encoding failure above which is only logged.
                            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
                        }
                    }
                    // The panel key is cast to String, so rows not attached through a panel give a
                    // null panel key.
                    Attachment attachmentInfo = new Attachment((String)attachment.get("uid"),(String)attachment.get("url"),(String)attachment.get("type"),(String)attachment.get("name"),(Long) attachment.get("size"),filePath, (String)attachment.get("fattachmentpanel"), timeout);
                    list.add(attachmentInfo);
                }
            }
        }
        return list;
    }

    /**
     * 向AI引擎发起调用识别
     */
    T recognizer(AIRecognizerParam param);

}
