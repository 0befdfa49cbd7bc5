package kd.bos.entity;

/**
 * Stand-in of the platform's bill type: a main entity with a bill number field.
 */
public class BillEntityType extends MainEntityType {

    private String billNo;

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
