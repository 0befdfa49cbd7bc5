/*
 * Collects the check outcome for one invoice image: the image's page and number, its invoice and
 * serial numbers, the result of each rule, and the duplicate and consecutive-number invoices found
 * for it. Related invoices are kept as string rows with a fixed column order, so they can be shown
 * directly as table rows. The consecutive map uses negative keys for entries from the invoice
 * cloud, and those entries hold a different pair of columns. All fields are null until set and are
 * returned as stored.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Map;

/**
 * 一张发票影像的检查结果
 */
public class InvoiceImageResult {

    /**
     * 影像页码
     */
    private String imagePage;

    /**
     * 影像编号
     */
    private String imageNo;

    /**
     * 发票号码
     */
    private String invoiceNo;

    /**
     * 发票流水号
     */
    private String serialNo;

    /**
     * 各规则的检查结果
     */
    private List<InvoiceImageRuleResult> ruleResults;

    /**
     * 重复发票，每行为[影像页码, 影像编号, 发票号码, 流水号]
     */
    private List<List<String>> duplicatedList;

    /**
     * 连号发票，每行为[影像页码, 影像编号, 发票号码, 流水号]；负数key为发票云的连号信息[发票号码, 连号信息]
     */
    private Map<Long, List<String>> continuousListMap;

    public String getImagePage() {
        return imagePage;
    }

    public void setImagePage(String imagePage) {
        this.imagePage = imagePage;
    }

    public String getImageNo() {
        return imageNo;
    }

    public void setImageNo(String imageNo) {
        this.imageNo = imageNo;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public List<InvoiceImageRuleResult> getRuleResults() {
        return ruleResults;
    }

    public void setRuleResults(List<InvoiceImageRuleResult> ruleResults) {
        this.ruleResults = ruleResults;
    }

    public List<List<String>> getDuplicatedList() {
        return duplicatedList;
    }

    public void setDuplicatedList(List<List<String>> duplicatedList) {
        this.duplicatedList = duplicatedList;
    }

    /**
     * Readers must branch on the sign of the key. A negative key yields a two-column row of
     * invoice number and consecutive info, while any other key yields the four-column row.
     */
    public Map<Long, List<String>> getContinuousListMap() {
        return continuousListMap;
    }

    public void setContinuousListMap(Map<Long, List<String>> continuousListMap) {
        this.continuousListMap = continuousListMap;
    }
}
