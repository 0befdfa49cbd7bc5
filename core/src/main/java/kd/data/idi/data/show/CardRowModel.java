/*
 * One row of an insight card: a main list of display items and a secondary list shown to the
 * right, each with its own style map. It also holds the identifiers tying the row to a decision
 * item and rule, a front-end event, the manual review state and merged mobile details. The item
 * lists are passed in whole through setters. The three style maps are built key by key through add
 * methods and stay null until their first add.
 */
package kd.data.idi.data.show;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.data.idi.data.MobileRelationItem;

/**
 * 卡片中的一行：主体与次要两部分元素，以及定位、事件和人工复核信息
 */
public class CardRowModel {

    /**
     * 主体元素
     */
    private List<ItemModel> mainDesc;

    /**
     * 次要元素（右侧）
     */
    private List<ItemModel> secondDesc;

    /**
     * Style for the whole row, created by the first addRowStyle call.
     */
    private Map<String, String> rowStyle;

    /**
     * Style applied to the main items, created by the first addMainStyle call.
     */
    private Map<String, String> mainStyle;

    /**
     * Style applied to the secondary items, created by the first addSecondStyle call.
     */
    private Map<String, String> secondStyle;

    /**
     * 决策项标识
     */
    private String decisionId;

    /**
     * 规则编号
     */
    private String ruleNo;

    /**
     * 高亮标识：区域_决策项[_规则]
     */
    private String highLightAttr;

    /**
     * 明细展示方式，取 CardRowDetailDisplayType 的编码，未设置为空
     */
    private Integer detailDisplayType;

    /**
     * 前端事件名
     */
    private String eventName;

    /**
     * 前端事件参数
     */
    private Object eventArgs;

    /**
     * 是否可人工复核
     */
    private Boolean adjustEnabled;

    /**
     * 人工复核是否只读
     */
    private Boolean adjustReadonly;

    /**
     * 人工复核结果：1 通过，0 不通过
     */
    private String adjustStatus;

    /**
     * 人工复核原因
     */
    private String adjustReason;

    /**
     * 人工复核结果是否与AI结果相反
     */
    private Boolean adjustContraryToAi;

    /**
     * 移动端合并行的明细
     */
    private List<MobileRelationItem> dataList;

    public List<ItemModel> getMainDesc() {
        return mainDesc;
    }

    public void setMainDesc(List<ItemModel> mainDesc) {
        this.mainDesc = mainDesc;
    }

    public List<ItemModel> getSecondDesc() {
        return secondDesc;
    }

    public void setSecondDesc(List<ItemModel> secondDesc) {
        this.secondDesc = secondDesc;
    }

    /**
     * Each style map starts with capacity 4, and a repeated key overwrites the earlier value, so
     * the last call for a property wins.
     */
    public void addRowStyle(String key, String value) {
        if (rowStyle == null) {
            rowStyle = new HashMap<>(4);
        }
        rowStyle.put(key, value);
    }

    public Map<String, String> getRowStyle() {
        return rowStyle;
    }

    public void addMainStyle(String key, String value) {
        if (mainStyle == null) {
            mainStyle = new HashMap<>(4);
        }
        mainStyle.put(key, value);
    }

    public Map<String, String> getMainStyle() {
        return mainStyle;
    }

    public void addSecondStyle(String key, String value) {
        if (secondStyle == null) {
            secondStyle = new HashMap<>(4);
        }
        secondStyle.put(key, value);
    }

    public Map<String, String> getSecondStyle() {
        return secondStyle;
    }

    public String getDecisionId() {
        return decisionId;
    }

    public void setDecisionId(String decisionId) {
        this.decisionId = decisionId;
    }

    public String getRuleNo() {
        return ruleNo;
    }

    public void setRuleNo(String ruleNo) {
        this.ruleNo = ruleNo;
    }

    public String getHighLightAttr() {
        return highLightAttr;
    }

    public void setHighLightAttr(String highLightAttr) {
        this.highLightAttr = highLightAttr;
    }

    public Integer getDetailDisplayType() {
        return detailDisplayType;
    }

    public void setDetailDisplayType(Integer detailDisplayType) {
        this.detailDisplayType = detailDisplayType;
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

    /**
     * Typed as Object, so any value given is stored as is, and its shape is up to whoever consumes
     * the event.
     */
    public void setEventArgs(Object eventArgs) {
        this.eventArgs = eventArgs;
    }

    /**
     * The review flags are Boolean rather than boolean, so null (never set) is a third state
     * besides true and false. Callers that unbox them must check for null first.
     */
    public Boolean getAdjustEnabled() {
        return adjustEnabled;
    }

    public void setAdjustEnabled(Boolean adjustEnabled) {
        this.adjustEnabled = adjustEnabled;
    }

    public Boolean getAdjustReadonly() {
        return adjustReadonly;
    }

    public void setAdjustReadonly(Boolean adjustReadonly) {
        this.adjustReadonly = adjustReadonly;
    }

    public String getAdjustStatus() {
        return adjustStatus;
    }

    /**
     * Kept as a string, so the passed and failed states are compared as the text "1" and "0", not
     * as numbers.
     */
    public void setAdjustStatus(String adjustStatus) {
        this.adjustStatus = adjustStatus;
    }

    public String getAdjustReason() {
        return adjustReason;
    }

    public void setAdjustReason(String adjustReason) {
        this.adjustReason = adjustReason;
    }

    public Boolean getAdjustContraryToAi() {
        return adjustContraryToAi;
    }

    public void setAdjustContraryToAi(Boolean adjustContraryToAi) {
        this.adjustContraryToAi = adjustContraryToAi;
    }

    public List<MobileRelationItem> getDataList() {
        return dataList;
    }

    public void setDataList(List<MobileRelationItem> dataList) {
        this.dataList = dataList;
    }
}
