/*
 * Holds one decision item of a scheme as read from JSON: its identity, score, control level and
 * rules, plus one optional settings object per decision kind. Only the object that matches
 * matchType is meaningful, and the others may stay null. Every getter returns whatever was set,
 * with no defaults except enabled. A DecisionResult refers back to a rule by its index in rules,
 * so the list order must stay stable once results exist.
 */
package kd.data.idi.data;

import java.util.List;

import kd.data.idi.data.attachment.AIAttachmentConfig;
import kd.data.idi.data.attachment.AttachmentConfig;

/**
 * 决策项，方案JSON的一部分，各类型的配置按匹配类型取用
 */
public class Decision {

    /**
     * 决策项标识，不能包含"_"
     */
    private String pk;

    /**
     * 决策项名称
     */
    private String name;

    /**
     * 匹配类型，见MatchType的type，或扩展的决策类型
     */
    private String matchType;

    /**
     * 满分
     */
    private int mark;

    /**
     * 是否启用，默认启用
     */
    private boolean enabled = true;

    /**
     * 单据控制方式
     */
    private BillControlTypeEnum billControl;

    /**
     * 规则列表，DecisionResult.matchRule为其下标
     */
    private List<DecisionRule> rules;

    /**
     * 新闻类配置
     */
    private NewsConfig news;

    /**
     * 指标查询配置
     */
    private FasindexConfig fasindexConfig;

    /**
     * 物流信息查询配置
     */
    private CourierConfig courierConfig;

    /**
     * 账表查询配置
     */
    private GeneralLedger generalLedger;

    /**
     * 预算查询配置
     */
    private BudgetConfig budgetConfig;

    /**
     * 敏感词检测配置
     */
    private KeywordConfig keywordConfig;

    /**
     * 附件检查配置
     */
    private AttachmentConfig attachmentConfig;

    /**
     * AI附件检查配置
     */
    private AIAttachmentConfig aiAttachmentConfig;

    /**
     * 未来计划展示配置
     */
    private FutureConfig futureConfig;

    /**
     * 上下游关键单据节点配置
     */
    private BillFlowConfig billFlowConfig;

    /**
     * 数据统计配置
     */
    private StatisticsConfig statisticsConfig;

    /**
     * 扩展决策类型配置
     */
    private ExtDecisionConfig extConfig;

    /**
     * 单据检查配置
     */
    private LinkUpBillConfig linkUpBillConfig;

    /**
     * 事件重复配置
     */
    private AlarmConfig alarmConfig;

    /**
     * 票据检查配置
     */
    private InvoiceConfig invoiceConfig;

    /**
     * Returned as stored. The setter does not check the rule against "_" from the field comment.
     */
    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    /**
     * Display name of the item; uniqueness within an area is not enforced.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    /**
     * Defaults to 0 when no mark is given. No range is checked, so negative values are kept.
     */
    public int getMark() {
        return mark;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }

    /**
     * The field initializer makes a missing flag mean enabled; only an explicit false turns the
     * item off.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Null when no control level is set, and callers must handle that case.
     */
    public BillControlTypeEnum getBillControl() {
        return billControl;
    }

    public void setBillControl(BillControlTypeEnum billControl) {
        this.billControl = billControl;
    }

    /**
     * Null when absent. A rule index stored in a result is valid only against this same list.
     */
    public List<DecisionRule> getRules() {
        return rules;
    }

    public void setRules(List<DecisionRule> rules) {
        this.rules = rules;
    }

    public NewsConfig getNews() {
        return news;
    }

    public void setNews(NewsConfig news) {
        this.news = news;
    }

    /**
     * fasindexConfig and the other settings fields are independent; nothing keeps them in step
     * with matchType.
     */
    public FasindexConfig getFasindexConfig() {
        return fasindexConfig;
    }

    public void setFasindexConfig(FasindexConfig fasindexConfig) {
        this.fasindexConfig = fasindexConfig;
    }

    /**
     * Calling extractProperties on the returned object tells which bill fields this decision needs
     * loaded.
     */
    public CourierConfig getCourierConfig() {
        return courierConfig;
    }

    public void setCourierConfig(CourierConfig courierConfig) {
        this.courierConfig = courierConfig;
    }

    public GeneralLedger getGeneralLedger() {
        return generalLedger;
    }

    public void setGeneralLedger(GeneralLedger generalLedger) {
        this.generalLedger = generalLedger;
    }

    /**
     * BudgetConfig likewise offers extractProperties for the bill fields it reads.
     */
    public BudgetConfig getBudgetConfig() {
        return budgetConfig;
    }

    public void setBudgetConfig(BudgetConfig budgetConfig) {
        this.budgetConfig = budgetConfig;
    }

    public KeywordConfig getKeywordConfig() {
        return keywordConfig;
    }

    public void setKeywordConfig(KeywordConfig keywordConfig) {
        this.keywordConfig = keywordConfig;
    }

    public AttachmentConfig getAttachmentConfig() {
        return attachmentConfig;
    }

    public void setAttachmentConfig(AttachmentConfig attachmentConfig) {
        this.attachmentConfig = attachmentConfig;
    }

    /**
     * The AI and plain attachment settings are separate fields, so setting one leaves the other
     * untouched.
     */
    public AIAttachmentConfig getAiAttachmentConfig() {
        return aiAttachmentConfig;
    }

    public void setAiAttachmentConfig(AIAttachmentConfig aiAttachmentConfig) {
        this.aiAttachmentConfig = aiAttachmentConfig;
    }

    public FutureConfig getFutureConfig() {
        return futureConfig;
    }

    public void setFutureConfig(FutureConfig futureConfig) {
        this.futureConfig = futureConfig;
    }

    /**
     * Returns the related-bill flow settings; the order of their node list sets the display order.
     */
    public BillFlowConfig getBillFlowConfig() {
        return billFlowConfig;
    }

    public void setBillFlowConfig(BillFlowConfig billFlowConfig) {
        this.billFlowConfig = billFlowConfig;
    }

    public StatisticsConfig getStatisticsConfig() {
        return statisticsConfig;
    }

    public void setStatisticsConfig(StatisticsConfig statisticsConfig) {
        this.statisticsConfig = statisticsConfig;
    }

    public ExtDecisionConfig getExtConfig() {
        return extConfig;
    }

    public void setExtConfig(ExtDecisionConfig extConfig) {
        this.extConfig = extConfig;
    }

    public LinkUpBillConfig getLinkUpBillConfig() {
        return linkUpBillConfig;
    }

    public void setLinkUpBillConfig(LinkUpBillConfig linkUpBillConfig) {
        this.linkUpBillConfig = linkUpBillConfig;
    }

    /**
     * Returns the duplicate-event settings, whose items and date property drive the comparison.
     */
    public AlarmConfig getAlarmConfig() {
        return alarmConfig;
    }

    public void setAlarmConfig(AlarmConfig alarmConfig) {
        this.alarmConfig = alarmConfig;
    }

    /**
     * Like every settings getter here, this returns the stored reference, so edits made through it
     * change this Decision.
     */
    public InvoiceConfig getInvoiceConfig() {
        return invoiceConfig;
    }

    public void setInvoiceConfig(InvoiceConfig invoiceConfig) {
        this.invoiceConfig = invoiceConfig;
    }
}
