/*
 * Carries one result item of an extension decision. Items are either parsed from JSON by
 * MServiceDecisionExecutor, which fills them through the no-argument constructor and setters, or
 * built by an IDecisionPlugin. ExtDecisionExecutor reads only status and showText to fold the
 * items into one decision result. It keeps the whole list on that result, so the other fields pass
 * through for display unchanged.
 */
package kd.data.idi.decision.openapi;

import java.util.List;

import kd.data.idi.data.HoverContent;

/**
 * 扩展决策（接口、大模型）返回的一条结果，随决策结果以JSON保存
 */
public class ApiDecisionResultItem {

    /**
     * 状态：green 通过，alarming 不通过，warnning 提醒，none 异常
     */
    private String status;

    /**
     * 展示文案
     */
    private String showText;

    /**
     * 明细气泡内容，按行
     */
    private List<List<HoverContent>> hoverContents;

    /**
     * 结果类型，ANCHOR 时行上带前端事件
     */
    private String type;

    /**
     * 前端事件名
     */
    private String eventName;

    /**
     * 前端事件参数
     */
    private Object eventArgs;

    /**
     * 大模型参与状态
     */
    private String llmParticipateStatus;

    /**
     * 参与判断的附件文件名
     */
    private String[] fileNames;

    /**
     * Compared case-sensitively with equals: only exactly "green" passes. A null status counts as
     * not passing and is copied onto the folded result, and only "alarming" or "none" trigger the
     * full deduction.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The folded result shows the first item's text when every item passes, otherwise the text of
     * the first item that is not green.
     */
    public String getShowText() {
        return showText;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }

    public List<List<HoverContent>> getHoverContents() {
        return hoverContents;
    }

    public void setHoverContents(List<List<HoverContent>> hoverContents) {
        this.hoverContents = hoverContents;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Object getEventArgs() {
        return eventArgs;
    }

    public void setEventArgs(Object eventArgs) {
        this.eventArgs = eventArgs;
    }

    public String getLlmParticipateStatus() {
        return llmParticipateStatus;
    }

    public void setLlmParticipateStatus(String llmParticipateStatus) {
        this.llmParticipateStatus = llmParticipateStatus;
    }

    public String[] getFileNames() {
        return fileNames;
    }

    public void setFileNames(String[] fileNames) {
        this.fileNames = fileNames;
    }
}
