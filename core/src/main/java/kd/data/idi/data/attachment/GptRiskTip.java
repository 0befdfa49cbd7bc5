/*
 * Configures one large-model risk check on attachments: which bill fields locate the risk, the
 * rule text, the multilingual tip, the attachment fields to check and the deduction percent.
 */
package kd.data.idi.data.attachment;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 大模型风险提示
 */
public class GptRiskTip {

    //单据定位字段
    private String[] billPositionings;

    //检查规则
    private String gptRule;

    //风险提示说明
    private LocaleString gptTip;

    //检查的附件字段，格式为 模板编码.字段
    private String[] checkAttachmentField;

    //扣分百分比
    private int percent;

    public String[] getBillPositionings() {
        return billPositionings;
    }

    /**
     * The arrays are stored and returned as the same references, so changing an element changes
     * this config.
     */
    public void setBillPositionings(String[] billPositionings) {
        this.billPositionings = billPositionings;
    }

    public String getGptRule() {
        return gptRule;
    }

    public void setGptRule(String gptRule) {
        this.gptRule = gptRule;
    }

    public LocaleString getGptTip() {
        return gptTip;
    }

    public void setGptTip(LocaleString gptTip) {
        this.gptTip = gptTip;
    }

    /**
     * Each entry has the form templateNumber.field, as in INV01.amount, naming a template and one
     * of its fields.
     */
    public String[] getCheckAttachmentField() {
        return checkAttachmentField;
    }

    public void setCheckAttachmentField(String[] checkAttachmentField) {
        this.checkAttachmentField = checkAttachmentField;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
