/*
 * One rule for an abnormal attachment check outcome: which case it covers, whether it only shows a
 * tip or also deducts, the deduction percent, and the text.
 */
package kd.data.idi.data.attachment;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 异常情况处理
 */
public class ExceptionTip {

    //异常情况
    private ExceptionTipEnum exceptionTipItem;

    //是否只提示：是则结果为空、不扣分，否则告警并扣分
    private boolean showErrorTips;

    //扣分百分比
    private int percent;

    //提示文案
    private LocaleString tipWords;

    public ExceptionTipEnum getExceptionTipItem() {
        return exceptionTipItem;
    }

    public void setExceptionTipItem(ExceptionTipEnum exceptionTipItem) {
        this.exceptionTipItem = exceptionTipItem;
    }

    public boolean getShowErrorTips() {
        return showErrorTips;
    }

    public void setShowErrorTips(boolean showErrorTips) {
        this.showErrorTips = showErrorTips;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * percent is a plain int with no range check here.
     */
    public void setPercent(int percent) {
        this.percent = percent;
    }

    public LocaleString getTipWords() {
        return tipWords;
    }

    public void setTipWords(LocaleString tipWords) {
        this.tipWords = tipWords;
    }

    /**
     * 获取提示文案的当前语言文本
     */
    public String achieveTipWords() {
        // Returns null when no tip text is set, otherwise the text for the current language.
        return tipWords == null ? null : tipWords.getLocaleValue();
    }
}
