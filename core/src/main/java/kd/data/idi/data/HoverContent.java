/*
 * Models one cell of hover content: a type, the displayed string and, for links, a data map that
 * the front end reads to perform an action. The static factories build the cells and fill the data
 * map with an action key plus the identifiers that action needs. These are the entity name and
 * bill id to open a bill, a user id to chat, or the invoice and serial numbers to view an invoice.
 * Text and title cells carry null data. showBillFormAction singles out open-bill links from the
 * other kinds of cell.
 */
package kd.data.idi.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 悬浮内容的一个单元格：文本、标题或带数据的链接
 */
public class HoverContent {

    /**
     * 打开单据的动作
     */
    private static final String ACTION_SHOW_BILL_FORM = "showBillForm";

    /**
     * 单元格类型
     */
    private ContentType type;

    /**
     * 显示内容
     */
    private String content;

    /**
     * 链接数据，如action、单据标识，文本和标题为空
     */
    private Map<String, Object> data;

    public ContentType getType() {
        return type;
    }

    public void setType(ContentType type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * 是否为打开单据的链接，打开时需要带上高亮信息
     */
    public boolean showBillFormAction() {
        // All three checks are needed. An invoice link is also HREF but returns false because its
        // action is viewInvoice, and a CHAT cell fails the type check.
        return ContentType.HREF == type && data != null && ACTION_SHOW_BILL_FORM.equals(data.get(IDICoreConstant.HOVERCONTENT_ACTION));
    }

    /**
     * Shared builder for every factory. The data map is stored as given, not copied.
     */
    private static HoverContent create(ContentType type, String content, Map<String, Object> data) {
        HoverContent hoverContent = new HoverContent();
        hoverContent.setType(type);
        hoverContent.setContent(content);
        hoverContent.setData(data);
        return hoverContent;
    }

    public static HoverContent createText(String content) {
        return create(ContentType.TEXT, content, null);
    }

    public static HoverContent createTitle(String content) {
        return create(ContentType.TITLE, content, null);
    }

    /**
     * 打开单据的链接
     *
     * @param content 显示内容
     * @param bill 要打开的单据
     */
    public static HoverContent createHref(String content, DynamicObject bill) {
        // A capacity of 4 fits the few entries each factory puts in.
        Map<String, Object> data = new HashMap<>(4);
        data.put(IDICoreConstant.HOVERCONTENT_ACTION, ACTION_SHOW_BILL_FORM);
        // bill must not be null, since the entity name and primary key are read from it when the
        // link is built.
        data.put(IDICoreConstant.HOVERCONTENT_ENTITYNUMBER, bill.getDataEntityType().getName());
        data.put(IDICoreConstant.HOVERCONTENT_BILLID, bill.getPkValue());
        return create(ContentType.HREF, content, data);
    }

    /**
     * 与人员会话的链接
     *
     * @param content 显示内容
     * @param userRef 人员，人员对象或人员id
     */
    public static HoverContent createChat(String content, Object userRef) {
        Map<String, Object> data = new HashMap<>(4);
        data.put(IDICoreConstant.HOVERCONTENT_ACTION, "chat");
        // Accepts either form. A DynamicObject is reduced to its primary key, and any other value,
        // such as a raw id, is stored unchanged.
        data.put(IDICoreConstant.HOVERCONTENT_USERID, userRef instanceof DynamicObject ? ((DynamicObject) userRef).getPkValue() : userRef);
        return create(ContentType.CHAT, content, data);
    }

    /**
     * 查看发票的链接
     *
     * @param invoiceNo 发票号码，也是显示内容
     * @param serialNo 发票流水号
     */
    public static HoverContent createViewInvoice(String invoiceNo, String serialNo) {
        Map<String, Object> data = new HashMap<>(4);
        data.put(IDICoreConstant.HOVERCONTENT_ACTION, "viewInvoice");
        data.put("invoiceNo", invoiceNo);
        data.put(IDICoreConstant.SERIALNO, serialNo);
        // The invoice number doubles as the cell text. The cell is typed HREF, so it is shown as a
        // link.
        return create(ContentType.HREF, invoiceNo, data);
    }

    /**
     * 单元格类型：HREF和CHAT显示为链接，其余为文本
     */
    public enum ContentType {
        // 文本
        TEXT,
        // 标题
        TITLE,
        // 链接
        HREF,
        // 会话
        CHAT
    }
}
