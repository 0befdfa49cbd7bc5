/*
 * Names the bill fields that feed courier queries. The fields are either all on the header or all
 * in one entry, in which case each row yields one shipment. The start condition gates the query,
 * and extractProperties lists every field the bill must load for it.
 */
package kd.data.idi.data;

import java.util.Set;

/**
 * 物流信息查询配置：单据上快递单的字段，表头字段或同一分录的字段
 */
public class CourierConfig {

    /**
     * 启动条件
     */
    private IDICondition startCondition;

    /**
     * 快递公司编码字段
     */
    private String companyProperty;

    /**
     * 快递公司名称字段
     */
    private String companyNameProperty;

    /**
     * 快递单号字段，为分录字段时每行一单
     */
    private String orderProperty;

    /**
     * 收/寄件人手机号字段（顺丰必填），可为空
     */
    private String mobileProperty;

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public String getCompanyProperty() {
        return companyProperty;
    }

    public void setCompanyProperty(String companyProperty) {
        this.companyProperty = companyProperty;
    }

    public String getCompanyNameProperty() {
        return companyNameProperty;
    }

    public void setCompanyNameProperty(String companyNameProperty) {
        this.companyNameProperty = companyNameProperty;
    }

    public String getOrderProperty() {
        return orderProperty;
    }

    public void setOrderProperty(String orderProperty) {
        this.orderProperty = orderProperty;
    }

    public String getMobileProperty() {
        return mobileProperty;
    }

    public void setMobileProperty(String mobileProperty) {
        this.mobileProperty = mobileProperty;
    }

    /**
     * 提取启动条件和快递单字段引用的本单属性
     *
     * @param propSet 属性路径的收集集合
     * @param billType 单据类型
     */
    public void extractProperties(Set<String> propSet, String billType) {
        // propSet must not be null, since nothing here creates it.
        if (startCondition != null) {
            // Start-condition properties are gathered with the bill type as both the owning type
            // and the only entry in the type array.
            startCondition.extractProperties(propSet, billType, new String[]{billType});
        }
        // Each field is added only when it is non-null and non-empty, so a missing mobile field is
        // simply skipped. A field named twice appears once, because propSet is a Set.
        if (companyProperty != null && !companyProperty.isEmpty()) {
            propSet.add(companyProperty);
        }
        if (companyNameProperty != null && !companyNameProperty.isEmpty()) {
            propSet.add(companyNameProperty);
        }
        if (orderProperty != null && !orderProperty.isEmpty()) {
            propSet.add(orderProperty);
        }
        if (mobileProperty != null && !mobileProperty.isEmpty()) {
            propSet.add(mobileProperty);
        }
    }
}
