/*
 * Describes one hover field: where it comes from, its property path, its default label, and an
 * optional custom label in several languages.
 */
package kd.data.idi.data;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 悬浮内容展示的一个字段
 */
public class DecisionFrontEndConfigField {

    /**
     * 字段来源：srcbill（本单）、attachmentField（附件字段）或附件模板id
     */
    private String billType;

    /**
     * 属性名，如 field、entry.field
     */
    private String propName;

    /**
     * 属性的显示名称
     */
    private String propDisplayName;

    /**
     * 自定义的显示名称，为空时用属性的显示名称
     */
    private LocaleString displayName;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getPropDisplayName() {
        return propDisplayName;
    }

    public void setPropDisplayName(String propDisplayName) {
        this.propDisplayName = propDisplayName;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /**
     * 获取自定义显示名称的当前语言文本
     */
    public String achieveDisplayName() {
        // Returns null when no custom name is set rather than falling back to propDisplayName, so
        // that fallback is the caller's job. Otherwise it gives the value for the current locale.
        return displayName == null ? null : displayName.getLocaleValue();
    }
}
