/*
 * Holds a company's registration details with every field kept as text. Values such as capital or
 * founding date therefore arrive formatted however the source gives them and are not parsed here.
 */
package kd.data.idi.data;

/**
 * 企业工商信息，目录字段按BusinessCatalogs.newsCatalogChange给出的字段名读取
 */
public class Company {

    /**
     * 企业名称
     */
    private String companyName;

    /**
     * 法定代表人
     */
    private String legalPerson;

    /**
     * 注册资本
     */
    private String registeredCapital;

    /**
     * 成立日期
     */
    private String establishDate;

    /**
     * 经营状态
     */
    private String operatingStatus;

    /**
     * 统一社会信用代码
     */
    private String creditCode;

    /**
     * 注册地址
     */
    private String registeredAddress;

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getLegalPerson() {
        return legalPerson;
    }

    public void setLegalPerson(String legalPerson) {
        this.legalPerson = legalPerson;
    }

    public String getRegisteredCapital() {
        return registeredCapital;
    }

    /**
     * Kept as a String, so amounts that include units or currency words pass through unchanged.
     */
    public void setRegisteredCapital(String registeredCapital) {
        this.registeredCapital = registeredCapital;
    }

    public String getEstablishDate() {
        return establishDate;
    }

    /**
     * No date type is used here, so sorting or comparing dates requires parsing by the caller.
     */
    public void setEstablishDate(String establishDate) {
        this.establishDate = establishDate;
    }

    public String getOperatingStatus() {
        return operatingStatus;
    }

    /**
     * Stored as given; the set of possible status values is not restricted.
     */
    public void setOperatingStatus(String operatingStatus) {
        this.operatingStatus = operatingStatus;
    }

    public String getCreditCode() {
        return creditCode;
    }

    /**
     * Plain text, with no check on length or format.
     */
    public void setCreditCode(String creditCode) {
        this.creditCode = creditCode;
    }

    public String getRegisteredAddress() {
        return registeredAddress;
    }

    public void setRegisteredAddress(String registeredAddress) {
        this.registeredAddress = registeredAddress;
    }
}
