/*
 * Configures an attachment check decision: when it starts, what is checked and how, the rules, the
 * texts shown when an attachment exists or not, display settings and exception handling. The
 * achieve methods turn the stored multilingual texts into the current language and return null for
 * unset texts. extractProperties collects every bill property the check needs, from the start
 * condition, the rules and the hover fields that read from the source bill, into a set shared with
 * Schema.extractProperties.
 */
package kd.data.idi.data.attachment;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionFrontEndConfigField;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.IDICondition;

/**
 * 附件检查配置
 */
public class AttachmentConfig {

    //启动条件
    private IDICondition startCondition;

    //检查类型
    private CheckAttachmentTypeEnum checkType;

    //检查方式
    private CheckMethodEnum checkMethod;

    //检查规则
    private List<DecisionRule> ruleList;

    //附件存在时的文案
    private LocaleString existWords;

    //附件不存在时的文案
    private LocaleString notExistWords;

    //全部检查通过时是否展示
    private boolean needShowAllCheckTrue;

    //前端展示配置
    private DecisionFrontEndConfig frontEndConfig;

    //异常情况处理
    private List<ExceptionTip> exceptionTipList;

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public CheckAttachmentTypeEnum getCheckType() {
        return checkType;
    }

    public void setCheckType(CheckAttachmentTypeEnum checkType) {
        this.checkType = checkType;
    }

    public CheckMethodEnum getCheckMethod() {
        return checkMethod;
    }

    public void setCheckMethod(CheckMethodEnum checkMethod) {
        this.checkMethod = checkMethod;
    }

    public List<DecisionRule> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<DecisionRule> ruleList) {
        this.ruleList = ruleList;
    }

    public LocaleString getExistWords() {
        return existWords;
    }

    public void setExistWords(LocaleString existWords) {
        this.existWords = existWords;
    }

    /**
     * 获取附件存在时文案的当前语言文本
     */
    public String achieveExistWords() {
        // Returns null rather than an empty string when no text is configured, so callers must
        // handle null.
        return existWords == null ? null : existWords.getLocaleValue();
    }

    public LocaleString getNotExistWords() {
        return notExistWords;
    }

    public void setNotExistWords(LocaleString notExistWords) {
        this.notExistWords = notExistWords;
    }

    /**
     * 获取附件不存在时文案的当前语言文本
     */
    public String achieveNotExistWords() {
        // Same null rule as achieveExistWords.
        return notExistWords == null ? null : notExistWords.getLocaleValue();
    }

    public boolean isNeedShowAllCheckTrue() {
        return needShowAllCheckTrue;
    }

    public void setNeedShowAllCheckTrue(boolean needShowAllCheckTrue) {
        this.needShowAllCheckTrue = needShowAllCheckTrue;
    }

    public DecisionFrontEndConfig getFrontEndConfig() {
        return frontEndConfig;
    }

    public void setFrontEndConfig(DecisionFrontEndConfig frontEndConfig) {
        this.frontEndConfig = frontEndConfig;
    }

    /**
     * Each tip handles one ExceptionTipEnum case with its own deduction percent and text.
     */
    public List<ExceptionTip> getExceptionTipList() {
        return exceptionTipList;
    }

    public void setExceptionTipList(List<ExceptionTip> exceptionTipList) {
        this.exceptionTipList = exceptionTipList;
    }

    /**
     * 提取启动条件、检查规则和展示字段引用的本单属性
     *
     * @param varSet 属性路径的收集集合
     * @param billType 单据类型
     */
    public void extractProperties(Set<String> varSet, String billType) {
        // One single-element array is reused for the start condition and for every rule condition.
        String[] billTypes = new String[]{billType};
        if (startCondition != null) {
            startCondition.extractProperties(varSet, billType, billTypes);
        }
        // A null rule list, or a rule without a condition, adds nothing.
        if (ruleList != null) {
            for (DecisionRule rule : ruleList) {
                if (rule.getRule() != null) {
                    rule.getRule().extractProperties(varSet, billType, billTypes);
                }
            }
        }
        // Hover fields may come from other bills; only those whose bill type equals "srcbill",
        // ignoring case, name properties of this bill. For example a field with billType SRCBILL
        // and propName amount adds amount, while a field from another bill type is skipped.
        if (frontEndConfig != null && frontEndConfig.getHoverFieldContents() != null) {
            for (DecisionFrontEndConfigField field : frontEndConfig.getHoverFieldContents()) {
                if ("srcbill".equalsIgnoreCase(field.getBillType())) {
                    varSet.add(field.getPropName());
                }
            }
        }
    }
}
