/*
 * Carries the inputs of one logistics query: the courier company code and name, the tracking
 * number and a phone number. Getters and setters only, with no checks.
 */
package kd.data.idi.engine.courier.service;

/**
 * 物流查询入参
 */
public class CourierParam {

    /**
     * 快递公司编码
     */
    private String companyNum;

    /**
     * 快递单号
     */
    private String order;

    /**
     * 收/寄件人手机号（顺丰必填）
     */
    private String mobile;

    /**
     * 快递公司名称
     */
    private String comapnyName;

    public String getCompanyNum() {
        return companyNum;
    }

    public void setCompanyNum(String companyNum) {
        this.companyNum = companyNum;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * getComapnyName is the accessor the error parser reads to get the company name.
     */
    public String getComapnyName() {
        return comapnyName;
    }

    public void setComapnyName(String comapnyName) {
        this.comapnyName = comapnyName;
    }
}
