/*
 * Records one invoice that failed verification by its image number and invoice number, as a plain
 * pair of strings with accessors.
 */
package kd.data.idi.data;

/**
 * 查验失败的发票
 */
public class InvoiceFailureEntity {

    /**
     * 影像编号
     */
    private String imageNumber;

    /**
     * 发票号码
     */
    private String invoiceNo;

    public String getImageNumber() {
        return imageNumber;
    }

    public void setImageNumber(String imageNumber) {
        this.imageNumber = imageNumber;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }
}
