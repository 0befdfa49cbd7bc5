/*
 * Gathers everything that one decision produced into a single mutable bean. That covers the
 * matched decision and its script, the veto flag and matched rule index, a separate slot for each
 * check type's result, and the display text, status and AI-related flags. Producers fill only the
 * slots that apply, so any result field may be null when read. Callers use plain getters and
 * setters, except removeHighLightList, which hands over the highlight list and clears it. The
 * static fields supply a shared status string and BigDecimal constants built with a
 * four-significant-digit context.
 */
package kd.data.idi.data;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.ext.data.idi.model.BaseHighLight;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;

/**
 * decision决策实体 条件变量 success normal abnormal....
 *
 */
public class DecisionResult {

    /**
     * Holds the same text as IDICoreConstant.SCHEMARESULT_STATUS_EMPTY, so a status string equal
     * to one also equals the other.
     */
    public final static String EMPTY_STATUS = "empty";

    /**
     * Rounds to four significant digits with HALF_UP, not to four decimal places. For example,
     * 12.345 becomes 12.35 and 123456 becomes 1.235E+5.
     */
    public final static MathContext DECIMAL4 = new MathContext(4, RoundingMode.HALF_UP);

    /**
     * 100 has only three digits, so building it under DECIMAL4 keeps it exact. The context applies
     * only when the value is built; later arithmetic uses whatever context the caller passes.
     */
    public final static BigDecimal HUNDRED = new BigDecimal(100, DECIMAL4);

    /**
     * Zero is built under the same context. Use compareTo, not equals, to test another BigDecimal
     * against it, because equals also compares scale.
     */
    public final static BigDecimal ZEROED = new BigDecimal(0, DECIMAL4);

    /**
     * 决策实体，decision是最简条件
     */
    private Decision decision;
    /**
     * 条件表达式
     */
    private String script;
    /**
     * 一票否决规则，true命中一票否决，false没命中一票否决
     */
    private boolean oneVoteVeto;
    /**
     * 命中规则在方案中的顺序
     * 第一条规则  0
     * 第N条规则  N-1
     * 默认规则    -1
     */
    private int matchRule = -1;
    /**
     * 前端结果
     */
    private DecisionFrontEndResult frontEndResult;
    /**
     * 单据审核结果
     */
    private TableDataResult tableDataResult;
    /**
     * 新闻结果
     */
    private NewsResult newsResult;
    /**
     * 调试返回展示文案
     */
    private String showText;
    /**
     * 调试返回状态 （控制跳转控制明细还是单据不一致）
     */
    private String status;

    /**
     * 票据审核结果
     */
    private List<InvoiceImageResult> invoiceImageResults;

    /**
     * 票据审核结果
     */
    private List<InvoiceImageRuleResult> invoiceImageRuleResults;
    /**
     * 关联单据结果
     */
    private List<LinkUpBillResult> linkUpBillResults;
    /**
     * 物流数据结果
     */
    private CourierDataResult courierDataResult;
    /**
     * 待办流程结果
     */
    private BillFlowResult billFlowResult;
    /**
     * 票据审核未通过信息
     */
    private Map<String, List<InvoiceFailureEntity>> failureInvoiceMap;
    /**
     * 数据统计结果
     */
    private StatisticsResult statisticsResult;

    /**
     * Starts as null rather than zero, so a null here means no value was set, which is not the
     * same as a zero.
     */
    private BigDecimal deductPercent = null;

    /**
     * 指标查询结果
     */
    private FasindexResult fasindexResult;
    /**
     * 非结构化附件检查结果
     */
    private List<LinkUpBillResult> attachmentResults;

    /**
     * API方案的返回结果项集合
     */
    private List<ApiDecisionResultItem> apiDecisionResultItems;

    /**
     * The list is held until removeHighLightList detaches it, whereas the getter leaves the
     * reference in place.
     */
    private List<BaseHighLight> highLightList;

    /**
     * 是否有AI参与
     */
    private boolean aiParticipation;

    /**
     * Defaults to "3" until a producer calls the setter.
     */
    private String llmParticipateStatus = "3";

    /**
     * 条数控制
     */
    private CheckLimitResult checkLimitResult;

    /**
     * Kept apart from frontEndResult, so an AI-produced front-end result and the regular one can
     * be held at the same time.
     */
    private  DecisionFrontEndResult aiFrontEndResult;

    /**
     * Has no default, so it stays null unless it is set.
     */
    private String adjustItemResultId;

    public Decision getDecision() {
        return decision;
    }

    public void setDecision(Decision decision) {
        this.decision = decision;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public boolean isOneVoteVeto() {
        return oneVoteVeto;
    }

    public void setOneVoteVeto(boolean oneVoteVeto) {
        this.oneVoteVeto = oneVoteVeto;
    }

    /**
     * Returns -1 for a result built without calling setMatchRule, which the field comment reserves
     * for the default rule. The first real rule is 0.
     */
    public int getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(int matchRule) {
        this.matchRule = matchRule;
    }

    public DecisionFrontEndResult getFrontEndResult() {
        return frontEndResult;
    }

    public void setFrontEndResult(DecisionFrontEndResult frontEndResult) {
        this.frontEndResult = frontEndResult;
    }

    public TableDataResult getTableDataResult() {
        return tableDataResult;
    }

    public void setTableDataResult(TableDataResult tableDataResult) {
        this.tableDataResult = tableDataResult;
    }

    public NewsResult getNewsResult() {
        return newsResult;
    }

    public void setNewsResult(NewsResult newsResult) {
        this.newsResult = newsResult;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getShowText() {
        return showText;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }

    public List<InvoiceImageResult> getInvoiceImageResults() {
        return invoiceImageResults;
    }

    public void setInvoiceImageResults(List<InvoiceImageResult> invoiceImageResults) {
        this.invoiceImageResults = invoiceImageResults;
    }

    public List<InvoiceImageRuleResult> getInvoiceImageRuleResults() {
        return invoiceImageRuleResults;
    }

    public void setInvoiceImageRuleResults(List<InvoiceImageRuleResult> invoiceImageRuleResults) {
        this.invoiceImageRuleResults = invoiceImageRuleResults;
    }

    public List<LinkUpBillResult> getLinkUpBillResults() {
        return linkUpBillResults;
    }

    public void setLinkUpBillResults(List<LinkUpBillResult> linkUpBillResults) {
        this.linkUpBillResults = linkUpBillResults;
    }

    public CourierDataResult getCourierDataResult() {
        return courierDataResult;
    }

    public void setCourierDataResult(CourierDataResult courierDataResult) {
        this.courierDataResult = courierDataResult;
    }

    public BillFlowResult getBillFlowResult() {
        return billFlowResult;
    }

    public void setBillFlowResult(BillFlowResult billFlowResult) {
        this.billFlowResult = billFlowResult;
    }

    /**
     * The setter keeps the map it is given by reference, so changes made to that map after setting
     * show up in what this getter returns.
     */
    public Map<String, List<InvoiceFailureEntity>> getFailureInvoiceMap() {
        return failureInvoiceMap;
    }

    public void setFailureInvoiceMap(Map<String, List<InvoiceFailureEntity>> failureInvoiceMap) {
        this.failureInvoiceMap = failureInvoiceMap;
    }

    public StatisticsResult getStatisticsResult() {
        return statisticsResult;
    }

    public void setStatisticsResult(StatisticsResult statisticsResult) {
        this.statisticsResult = statisticsResult;
    }

    /**
     * May return null, because the field starts unset.
     */
    public BigDecimal getDeductPercent() {
        return deductPercent;
    }

    public void setDeductPercent(BigDecimal deductPercent) {
        this.deductPercent = deductPercent;
    }

    public FasindexResult getFasindexResult() {
        return fasindexResult;
    }

    public void setFasindexResult(FasindexResult fasindexResult) {
        this.fasindexResult = fasindexResult;
    }

    public List<LinkUpBillResult> getAttachmentResults() {
        return attachmentResults;
    }

    public void setAttachmentResults(List<LinkUpBillResult> attachmentResults) {
        this.attachmentResults = attachmentResults;
    }

    public List<ApiDecisionResultItem> getApiDecisionResultItems() {
        return apiDecisionResultItems;
    }

    /**
     * The list is stored as it is passed, not copied.
     */
    public void setApiDecisionResultItems(List<ApiDecisionResultItem> apiDecisionResultItems) {
        this.apiDecisionResultItems = apiDecisionResultItems;
    }

    public List<BaseHighLight> getHighLightList() {
        return highLightList;
    }

    public void setHighLightList(List<BaseHighLight> highLightList) {
        this.highLightList = highLightList;
    }

    /**
     * 移除掉高亮信息
     *
     * @return 移除前的高亮信息
     */
    public List<BaseHighLight> removeHighLightList() {
        // Reads the field first and then nulls it, so the caller gets the only reference this
        // object held. A second call returns null until setHighLightList runs again.
        List<BaseHighLight> removedHighLightList = this.highLightList;
        this.highLightList = null;
        return removedHighLightList;
    }

    public boolean isAiParticipation() {
        return aiParticipation;
    }

    public void setAiParticipation(boolean aiParticipation) {
        this.aiParticipation = aiParticipation;
    }

    public String getLlmParticipateStatus() {
        return llmParticipateStatus;
    }

    public void setLlmParticipateStatus(String llmParticipateStatus) {
        this.llmParticipateStatus = llmParticipateStatus;
    }

    public CheckLimitResult getCheckLimitResult() {
        return checkLimitResult;
    }

    public void setCheckLimitResult(CheckLimitResult checkLimitResult) {
        this.checkLimitResult = checkLimitResult;
    }

    public DecisionFrontEndResult getAiFrontEndResult() {
        return aiFrontEndResult;
    }

    public void setAiFrontEndResult(DecisionFrontEndResult aiFrontEndResult) {
        this.aiFrontEndResult = aiFrontEndResult;
    }

    public String getAdjustItemResultId() {
        return adjustItemResultId;
    }

    public void setAdjustItemResultId(String adjustItemResultId) {
        this.adjustItemResultId = adjustItemResultId;
    }
}
