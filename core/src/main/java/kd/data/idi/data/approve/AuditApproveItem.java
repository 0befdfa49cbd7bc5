/*
 * Describes one automatic-approval rule: the scene it applies to, the condition that selects
 * bills, a localized opinion text and a decision item and value pair, plus an on/off switch.
 * AutoApproveConfig holds these items in its sceneItems list. The class implements Serializable so
 * that the items can be serialized together with that config.
 */
package kd.data.idi.data.approve;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class AuditApproveItem implements Serializable {

    //场景类型
    private SceneEnum sceneType;
    //是否启用
    private boolean enable = true;
    //场景配置
    private ConditionSetting condition;
    //审批意见
    private LocaleString opinion;
    //决策项
    private String decisionItem;

    //决策结果
    private String decisionValue;

    /**
     * Returns REJECT, TOPEOPLE or CONSENT, or null if the scene was never set.
     */
    public SceneEnum getSceneType() {
        return sceneType;
    }

    public void setSceneType(SceneEnum sceneType) {
        this.sceneType = sceneType;
    }

    public ConditionSetting getCondition() {
        return condition;
    }

    public void setCondition(ConditionSetting condition) {
        this.condition = condition;
    }

    public LocaleString getOpinion() {
        return opinion;
    }

    public void setOpinion(LocaleString opinion) {
        this.opinion = opinion;
    }

    public String getDecisionItem() {
        return decisionItem;
    }

    public void setDecisionItem(String decisionItem) {
        this.decisionItem = decisionItem;
    }

    public String getDecisionValue() {
        return decisionValue;
    }

    public void setDecisionValue(String decisionValue) {
        this.decisionValue = decisionValue;
    }

    /**
     * Items start enabled because the field defaults to true, so only an explicit setEnable(false)
     * switches one off.
     */
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
