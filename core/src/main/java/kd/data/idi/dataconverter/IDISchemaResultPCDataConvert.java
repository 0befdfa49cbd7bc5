/*
 * Turns an insight schema run result (SchemaResult) and its Schema into a map of display models
 * for a PC page. convertObject writes the status flags, a header row chosen from the score and the
 * schema's grade list, and one CardModel per area result. createCard picks exactly one builder per
 * decision result by testing its payloads in a fixed order (news, table data, invoice rules,
 * linked bills, courier, bill flow, statistics, fasindex, attachments, then a generic row), and
 * createTotalRow then prepends pass and error summary rows counted from the rows' status icons.
 * Instance state set before conversion steers the output: the constructor's status and AI filters
 * drop rows, the adjust setters add manual-review data to rows that carry a highlight key, and
 * isHighLight, copied from the schema inside convertObject, makes row builders tag hover actions
 * with that key. Any exception while building the header or cards is logged and replaced by an
 * error header and a placeholder card.
 */
package kd.data.idi.dataconverter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.BillFlowResult;
import kd.data.idi.data.Company;
import kd.data.idi.data.Courier;
import kd.data.idi.data.CourierDataResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.FasindexConfig;
import kd.data.idi.data.FasindexResult;
import kd.data.idi.data.GradeItem;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.InvoiceCloudCodeType;
import kd.data.idi.data.InvoiceFailureEntity;
import kd.data.idi.data.InvoiceImageResult;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.LineCard;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.News;
import kd.data.idi.data.NewsConfig;
import kd.data.idi.data.NewsResult;
import kd.data.idi.data.NodeLineStatusEnum;
import kd.data.idi.data.NodeStatusEnum;
import kd.data.idi.data.NumericalUnitEnum;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.StatisticsResult;
import kd.data.idi.data.TableDataResult;
import kd.data.idi.data.TableLineNode;
import kd.data.idi.data.attachment.CheckAttachmentTypeEnum;
import kd.data.idi.data.show.BillFlowModel;
import kd.data.idi.data.show.BusinessCatalogs;
import kd.data.idi.data.show.CardModel;
import kd.data.idi.data.show.CardRowModel;
import kd.data.idi.data.show.Carousel;
import kd.data.idi.data.show.DimensionModel;
import kd.data.idi.data.show.FasindexModel;
import kd.data.idi.data.show.FasindexTableDataModel;
import kd.data.idi.data.show.HrefItemModel;
import kd.data.idi.data.show.IconItemModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.LineCardModel;
import kd.data.idi.data.show.LineCardRowModel;
import kd.data.idi.data.show.PopoverModel;
import kd.data.idi.data.show.PopoverRowModel;
import kd.data.idi.data.show.StatisticModel;
import kd.data.idi.data.show.TableLineNodeModel;
import kd.data.idi.data.show.TextItemModel;
import kd.data.idi.data.show.TimeLineFlag;
import kd.data.idi.data.show.TimeLineItemModel;
import kd.data.idi.data.show.URLItemModel;
import kd.data.idi.decision.constant.CardRowDetailDisplayType;
import kd.data.idi.decision.model.ExtDecisionInfo;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;
import kd.data.idi.decision.service.DecisionTypeExtInfoService;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.SchemaExeResultHelper;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * 洞察计划结果数据转换
 */
public class IDISchemaResultPCDataConvert extends IDISchemaResultDataConvert {

    /**
     * Keys written into the map that convertObject returns; renaming one changes the keys every
     * caller of convertObject receives.
     */
    protected static final String HEADER_LIST = "headerList";
    protected static final String CARD_MODEL_LIST = "cardModelList";
    protected static final String STATUS = "status";
    protected static final String IS_PC = "isPC";
    protected static final String GRADE_MORETHAN = "morethan";
    protected static final String GRADE_OTHER = "other";
    protected static final String ICON_AGREE = "agree";
    protected static final String ICON_EXCEPTION = "exception";
    protected static final String ISEXPEND = "isExpend";
    protected static final String ISHIGHLIGHT = "isHighLight";
    /**
     * Instance flag copied from Schema.isHighLight in convertObject before any card is built, then
     * read by both createCardRow overloads to decide whether hover contents get a highlightKey. It
     * is only assigned in the succeed/failed/running branch, so on an instance that is reused it
     * keeps the value of the last schema that reached that branch.
     */
    private boolean isHighLight = false;
    protected static final String SCHMEAID = "schemaId";
    protected static final String SCHEMARESULTID = "schemaResultId";
    protected static final String ISFILE = "isFile";

    /**
     * When non-null, cards drop their news, table, courier, bill-flow, statistic and fasindex
     * payloads entirely, and every row-producing payload keeps a row only when this function
     * returns true for that row's status string.
     */
    private Function<String, Boolean> statusFilterResult;
    /**
     * When true, rows whose source is not marked as AI participation are dropped; invoice-rule
     * rows and API result rows are dropped whenever it is true, since those paths check only this
     * flag.
     */
    private boolean filterAI = false;
    /**
     * Read once from ParamFactory in each constructor; createLineBreakStyle uses it to decide
     * whether row text gets wrapping styles or no style map at all.
     */
    private boolean isLineBreak = false;
    /**
     * 是否开启调整校验开关
     */
    private boolean adjustEnabled = false;
    /**
     * 是否原因必填
     */
    private boolean reasonRequired = false;
    /**
     * 是否只读
     */
    private boolean adjustReadonly = false;

    /**
     * 人工复核已有数据
     */
    private Map<String, String[]> adjustMap;

    /**
     * Leaves statusFilterResult null and filterAI false, so no rows are filtered and every payload
     * type is rendered.
     */
    public IDISchemaResultPCDataConvert() {
        this.isLineBreak = ParamFactory.isLineBreak();
    }

    /**
     * A non-null filterResult turns on filtering for every card built by this instance; passing
     * null behaves like the no-argument constructor apart from filterAI.
     */
    public IDISchemaResultPCDataConvert(Function<String, Boolean> filterResult, boolean filterAI) {
        this.statusFilterResult = filterResult;
        this.filterAI = filterAI;
        this.isLineBreak = ParamFactory.isLineBreak();
    }

    /**
     * These setters only store values read while rows are built, so they must be called before
     * convertObject for the adjust fields to appear on rows.
     */
    public void setAdjustEnabled(boolean adjustEnabled) {
        this.adjustEnabled = adjustEnabled;
    }

    public void setReasonRequired(boolean reasonRequired) {
        this.reasonRequired = reasonRequired;
    }

    public void setAdjustReadonly(boolean adjustReadonly) {
        this.adjustReadonly = adjustReadonly;
    }

    /**
     * Keys are the strings returned by SchemaExeResultHelper.parseHighLightToKey for a row's
     * highlight attribute; each value array is read as [0] = manual status ("1" pass, "0" fail)
     * and [1] = reason, so arrays need at least two elements.
     */
    public void setAdjustMap(Map<String, String[]> adjustMap) {
        this.adjustMap = adjustMap;
    }

    /**
     * Builds the result map in a fixed order: base flags first, so they are present on every path,
     * including a null schema and an exception. Only "succeed" is compared ignoring case; "failed"
     * and "running" must match exactly, and any other status, null included, gets an error header
     * from getErrorSchemaText with no card list.
     */
    @Override
    public Map<String, Object> convertObject(SchemaResult result, Schema schema) {
        Map<String, Object> resultMap = new HashMap<>();

        resultMap.put(STATUS, result.getStatus());
        resultMap.put(IS_PC, true);
        resultMap.put(ISEXPEND, ParamFactory.getBoolean(ISEXPEND, true));
        // Written as false up front and overwritten only after the cards are built, so an error
        // status or a null schema always reports false.
        resultMap.put(ISHIGHLIGHT, Boolean.FALSE);
        resultMap.put(IDISchemaResultPCDataConvert.ISFILE, result.isFile());
        resultMap.put("reasonRequired", reasonRequired);
        resultMap.put("adjustReadonly", adjustReadonly);


        // The id is added only when positive and is stored as its decimal string; zero or negative
        // ids leave the key absent.
        if (result.getSchemaResultId() > 0) {
            resultMap.put(SCHEMARESULTID, String.valueOf(result.getSchemaResultId()));
        }

        // With no schema the map holds only the base flags, with no schemaId, header or cards.
        if (schema == null) {
            return resultMap;
        }
        SchemaExecutorLogger.info(" schema is " + schema.getNumber() + " highLight flag is" + schema.isHighLight());


        resultMap.put(SCHMEAID, String.valueOf(schema.getId()));

        try {
            if ("succeed".equalsIgnoreCase(result.getStatus())
                    || "failed".equals(result.getStatus())
                    || "running".equals(result.getStatus())) {
                List<CardRowModel> cardRowModelList = createHeader(schema, result);
                resultMap.put(HEADER_LIST, cardRowModelList);

                // Must be assigned before the createCard loop, because createCardRow reads the
                // field while building rows for this schema.
                isHighLight = schema.isHighLight();

                // The card list key is added only when there are area results; with none the map
                // has a header but no cardModelList.
                if (result.getAreaResults() != null && !result.getAreaResults().isEmpty()) {
                    List<CardModel> cardModelList = new ArrayList<>(result.getAreaResults().size());
                    resultMap.put(CARD_MODEL_LIST, cardModelList);

                    // The index starts at 1 and increments even for areas that yield no card, so
                    // border colours alternate by area position: areas 1, 3, 5 get the green top
                    // border and areas 2, 4 the blue one.
                    int index = 1;
                    for (AreaResult areaResult : result.getAreaResults()) {
                        CardModel cm = createCard(index++, areaResult);
                        // createCard returns null for an area without decision results; cards
                        // reporting isEmpty are also left out.
                        if (cm != null && !cm.isEmpty()) {
                            cardModelList.add(cm);
                        }
                    }
                }

                resultMap.put(ISHIGHLIGHT, this.isHighLight);
            } else {
                String text = this.getErrorSchemaText(ResManager.loadKDString("数据加载异常，请联系管理员",
                        "IDISchemaResultPCDataConvert_0", "data-idi-core", new Object[0]),
                        result.getStatus());
                List<CardRowModel> cardRowModelList = createErrorHead(text);
                resultMap.put(HEADER_LIST, cardRowModelList);
            }
        } catch (Exception ex) {
            SchemaExecutorLogger.error(ex);
            resultMap.put(HEADER_LIST, this.createErrorHead(
                    ResManager.loadKDString("数据加载异常，请联系管理员",
                            "IDISchemaResultPCDataConvert_0", "data-idi-core", new Object[0])));
            resultMap.put(CARD_MODEL_LIST, this.createErrorCard());
        }

        return resultMap;
    }

    /**
     * Produces a one-row header holding the given text in grey 14px with zero row padding; used
     * for non-success statuses and for the exception fallback.
     */
    private List<CardRowModel> createErrorHead(String warnText) {
        List<CardRowModel> list = new ArrayList<>();
        CardRowModel row = new CardRowModel();


        List<ItemModel> mainDesc = new ArrayList<>();

        ItemModel rowItemModel = new TextItemModel(warnText);
        rowItemModel.addItemStyle("font-size", "14px");
        rowItemModel.addItemStyle("color", "#666666");
        mainDesc.add(rowItemModel);
        row.setMainDesc(mainDesc);

        row.addRowStyle("padding", "0px");
        list.add(row);
        return list;
    }

    /**
     * Returns a list with one borderless, 300px-tall card whose only row is a centred 120px
     * nodata.png icon.
     */
    private List<CardModel> createErrorCard() {
        CardModel cardModel = new CardModel();
        List<CardModel> list = new ArrayList<>();
        list.add(cardModel);

        List<CardRowModel> rowList = new ArrayList<>();
        CardRowModel firstRow = new CardRowModel();
        List<ItemModel> items = new ArrayList<>();

        IconItemModel icon = new IconItemModel("nodata.png");
        icon.addItemStyle("width", "120px");
        icon.addImageStyle("width", "120px");
        icon.addImageStyle("height", "120px");

        items.add(icon);
        firstRow.setMainDesc(items);
        firstRow.addMainStyle("justify-content", "center");
        rowList.add(firstRow);
        cardModel.setEntity(rowList);

        cardModel.addCardStyle("height", "300px");
        cardModel.addCardStyle("border", "none");

        return list;
    }

    /**
     * Chooses the grade entry by scanning the schema's list in order: the first "morethan" item
     * whose grade is at most the score wins and ends the scan, and the first "other" item seen
     * before that is kept as fallback. For example, with [morethan 90, morethan 60, other] a score
     * of 75 matches the 60 entry; list order matters, so [morethan 60, morethan 90] picks 60 even
     * for a score of 95.
     */
    protected List<CardRowModel> createHeader(Schema schema, SchemaResult result) {
        List<GradeItem> gradeList = schema.getGrade();
        GradeItem matchItem = null;
        GradeItem defaultMatchItem = null;

        if (gradeList != null) {
            for (GradeItem item : gradeList) {
                if (IDISchemaResultPCDataConvert.GRADE_MORETHAN.equalsIgnoreCase(item.getCondition())) {

                    if (result.getScore() >= item.getGrade()) {
                        matchItem = item;
                        break;
                    }

                } else if (IDISchemaResultPCDataConvert.GRADE_OTHER.equalsIgnoreCase(item.getCondition())) {
                    if (defaultMatchItem == null) {
                        defaultMatchItem = item;
                    }
                }
            }
        }

        if (matchItem == null) {
            matchItem = defaultMatchItem;
        }
        //兜底
        if (matchItem == null) {
            // When the schema has no grades or none apply, a synthetic grey item with the default
            // text keeps later getShowColor and getShowScript calls from seeing null.
            matchItem = new GradeItem();
            matchItem.setShowColor("#333333");
            matchItem.setShowScript(defaultHeadertxt());
        }


        List<CardRowModel> list = new ArrayList<CardRowModel>();
        CardRowModel cardRowModel = new CardRowModel();

        List<ItemModel> mainList = new ArrayList<ItemModel>();
        // The header text has three cases: a score of 0 or more shows the score item plus the
        // matched grade's script; exactly -1 keeps the default text with no score item; below -1
        // shows the loading text.
        String showText = defaultHeadertxt();
        if (result.getScore() >= 0) {
            ItemModel scoreItemModel = new TextItemModel(String
                    .format(ResManager
                            .loadKDString(
                                    "%d分"
                                    , "IDISchemaResultPCDataConvert_16", "data-idi-core", new Object[0])
                            , result.getScore()));
            mainList.add(scoreItemModel);
            scoreItemModel.addItemStyle("color", getColor(matchItem.getShowColor()));
            scoreItemModel.addItemStyle("font-size", "14px");
            scoreItemModel.addItemStyle("margin-right", "6px");

            // The minimum width grows with the digit count so scores line up: 100 gives 39px,
            // 10–99 gives 31px, and 0–9 gives 23px; any score above 100 also falls into the 31px
            // case.
            if (result.getScore() == 100) {
                scoreItemModel.addItemStyle("min-width", "39px");
            } else if (result.getScore() > 9) {
                scoreItemModel.addItemStyle("min-width", "31px");
            } else {
                scoreItemModel.addItemStyle("min-width", "23px");
            }
            showText = getShowScript(matchItem);

        } else if (result.getScore() < -1) {
            showText = ResManager.loadKDString("洞察结果加载中……", "IDISchemaResultPCDataConvert_18", "data-idi-core", new Object[0]);
        }

        ItemModel textItemModel = new TextItemModel(showText);
        textItemModel.addItemStyle("color", "#333333");
        textItemModel.addItemStyle("font-size", "14px");
        cardRowModel.addMainStyle("white-space", "normal");
        textItemModel.addItemStyle("white-space", "normal");

        mainList.add(textItemModel);
        cardRowModel.setMainDesc(mainList);
        cardRowModel.addMainStyle("max-width", "192px");
        cardRowModel.addRowStyle("padding", "0px");
        list.add(cardRowModel);
        return list;
    }

    /**
     * Overridable hook that decides the header text for a matched grade; the default returns the
     * grade's script unchanged.
     */
    protected String getShowScript(GradeItem matchItem) {
        return matchItem.getShowScript();
    }

    /**
     * Default header text, used both when no score is shown and as the script of the fallback
     * grade item.
     */
    protected String defaultHeadertxt() {
        return ResManager.loadKDString("请查阅以下洞察内容"
                , "IDISchemaResultPCDataConvert_9", "data-idi-core", new Object[0]);
    }


    /**
     * Returns null when the area has no decision results, and otherwise a card whose id and title
     * come from the area, so area must be non-null. Each result feeds exactly one branch below;
     * rows go into cardRowModelList, and only rows that start with a status icon are also put in
     * statisticsList so that createTotalRow can count them.
     */
    protected CardModel createCard(int i, AreaResult areaResult) {
        Area area = areaResult.getArea();
        List<DecisionResult> decisionResults = areaResult.getDecisionResults();
        if (CollectionUtils.isEmpty(decisionResults)) {
            return null;
        }
        CardModel cardModel = new CardModel();
        cardModel.setId(area.getPk());
        cardModel.setTitle(area.getTitle());

        String borderTopColor;
        // Even indexes get #A9BEFF and odd ones #32AA70; convertObject starts counting at 1, so
        // the first area is green.
        if (i % 2 == 0) {
            borderTopColor = "#A9BEFF";
        } else {
            borderTopColor = "#32AA70";
        }
        cardModel.addCardStyle("border-top-color", borderTopColor);
        cardModel.addCardStyle("border-top-width", "2px");

        SchemaExecutorLogger.info(String.format("createCard areaResult : %s", IDIJSONUtils.toJsonString(decisionResults)));
        List<CardRowModel> statisticsList = new ArrayList<>();
        List<CardRowModel> cardRowModelList = new ArrayList<>();
        for (DecisionResult result : decisionResults) {
            if (result == null) {
                continue;
            }
            Decision decision = result.getDecision();
            // A result may have no decision, in which case the id and match type passed on are
            // null; the news and attachment branches still call getDecision() directly, so those
            // payloads need a decision.
            String decisionId = decision == null ? null : decision.getPk();
            String matchType = decision == null ? null : decision.getMatchType();
            // Any status filter suppresses the news block entirely instead of filtering by status;
            // the same holds for the table, courier, bill-flow, statistic and fasindex branches
            // below.
            if (result.getNewsResult() != null) {
                if (statusFilterResult != null) {
                    continue;
                }
                cardModel.setName("news");
                List<CardRowModel> resultRowList = createNewsData(result.getNewsResult(), result.getDecision().getNews(), decisionId);
                cardRowModelList.addAll(resultRowList);
            } else if (result.getTableDataResult() != null) {
                if (statusFilterResult != null) {
                    continue;
                }
                cardModel.setName("timeline");
                cardRowModelList.addAll(createTableData(result.getTableDataResult(), decisionId));
            } else if (result.getInvoiceImageRuleResults() != null
                    && !result.getInvoiceImageRuleResults().isEmpty()) {


                // The card button carries the full invoice image result list as JSON, while the
                // rows come from the rule results.
                cardModel.setButtonTitle(ResManager.loadKDString("查看票据影像", "IDISchemaResultPCDataConvert_17", "data-idi-core", new Object[0]));
                cardModel.setButtonData(IDIJSONUtils.toJsonString(result.getInvoiceImageResults()));

                // Invoice rows go to both lists, so each rule row's status icon counts toward the
                // summary rows.
                List<CardRowModel> rowModelList = createInvoiceCard(result, area.getPk(), decisionId);
                cardRowModelList.addAll(rowModelList);
                statisticsList.addAll(rowModelList);


            } else if (result.getLinkUpBillResults() != null
                    && !result.getLinkUpBillResults().isEmpty()) {

                // Passes null for notShow so that every linked bill result is considered, subject
                // only to the status and AI filters.
                createCardRowByLinkupBillResult(result.getLinkUpBillResults(),
                        cardRowModelList,
                        statisticsList,
                        null,
                        area.getPk(),
                        decisionId,
                        matchType);

            } else if (result.getCourierDataResult() != null) {
                if (statusFilterResult != null) {
                    continue;
                }
                Carousel carousel = createCarousel(result.getCourierDataResult(), decisionId);
                cardModel.setCarousel(carousel);
            } else if (result.getBillFlowResult() != null) {
                if (statusFilterResult != null) {
                    continue;
                }
                BillFlowModel billFlow = createBillFlow(result.getBillFlowResult(), result, decisionId);
                cardModel.setBillFlowModel(billFlow);
            } else if (result.getStatisticsResult() != null) {
                if (statusFilterResult != null) {
                    continue;
                }
                StatisticModel statisticModel = createStatistic(result.getStatisticsResult(), result);
                cardModel.addStatisticModel(statisticModel);
            } else if (result.getFasindexResult() != null) {
                if (statusFilterResult != null) {
                    continue;
                }
                FasindexModel fasindexModel = createFasindex(result.getFasindexResult(), result, decisionId);
                cardModel.addFasindexModel(fasindexModel);
            } else if (result.getAttachmentResults() != null && !result.getAttachmentResults().isEmpty()) {
                // The exclusion set is empty, so no attachment result is skipped by it; rows are
                // built with the same linked-bill row builder as the branch above.
                Set<LinkUpBillResult> notShow = new HashSet<>(3);
                createCardRowByLinkupBillResult(result.getAttachmentResults(),
                        cardRowModelList,
                        statisticsList,
                        notShow,
                        area.getPk(),
                        result.getDecision().getPk(),
                        matchType
                );
            } else {
                // 非内置匹配类型：优先按接口返回的结果逐条生成行
                if (null != result.getDecision() && !MatchType.containsType(result.getDecision().getMatchType())) {
                    // For match types outside the built-in set, rows come from the API result
                    // items; when that yields rows, continue skips the result-level filters below
                    // because each item was already filtered by status. An empty list (no items,
                    // all filtered, or filterAI on) falls through to the single generic row.
                    List<CardRowModel> list = createCardRowsOfMServiceApiResult(result.getApiDecisionResultItems(), result.getDecision(), decisionId);
                    if (CollectionUtils.isNotEmpty(list)) {
                        cardRowModelList.addAll(list);
                        statisticsList.addAll(list);
                        continue;
                    }
                }
                // Status filtering happens before the AI check, and both must pass for the generic
                // row to be added.
                if (statusFilterResult != null && this.statusFilterResult.apply(result.getStatus()) == false) {
                    continue;
                }
                if (filterAI && !result.isAiParticipation()) {
                    continue;
                }
                CardRowModel resultRow = createCardRow(result, area.getPk(), decisionId, matchType);
                cardRowModelList.add(resultRow);
                statisticsList.add(resultRow);
            }
        }
        // Summary rows are inserted at the front of the display list only after every decision
        // result has been processed, so the counts cover the whole card.
        createTotalRow(cardRowModelList, statisticsList);
        cardModel.setEntity(cardRowModelList);
        return cardModel;
    }

    /**
     * Turns each API item into a temporary DecisionResult sharing the real decision, so
     * createCardRow takes the item's status for the icon, its text for the label and its hover
     * contents for the popover. A null area and match type are passed, so no AI-attachment
     * handling applies. Returns an empty list when there are no items.
     */
    private List<CardRowModel> createCardRowsOfMServiceApiResult(List<ApiDecisionResultItem> results, Decision decision, String decisionId) {
        List<CardRowModel> cardRowModelList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(results)) {
            return cardRowModelList;
        }

        // The extension info is looked up once per call by the decision's match type and, when
        // found, sets every row's detail display type, overriding whatever createCardRow chose.
        DecisionTypeExtInfoService decisionTypeExtInfoService = new DecisionTypeExtInfoService();
        ExtDecisionInfo extDecisionInfo = decisionTypeExtInfoService.queryByMatchType(decision.getMatchType());

        for (ApiDecisionResultItem item : results) {
            DecisionResult tmpResult = new DecisionResult();
            tmpResult.setDecision(decision);
            tmpResult.setStatus(item.getStatus());

            if (statusFilterResult != null && this.statusFilterResult.apply(item.getStatus()) == false) {
                continue;
            }
            // Skips every item whenever filterAI is on, because API items carry no AI
            // participation flag here; the caller then falls back to its generic row path.
            if (filterAI) {
                continue;
            }
            tmpResult.setShowText(item.getShowText());
            // Hover contents are wrapped in a new front-end result only when present, so items
            // without them get neither a popover nor a data icon.
            if (CollectionUtils.isNotEmpty(item.getHoverContents())) {
                DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
                decisionFrontEndResult.setHoverContent(item.getHoverContents());
                tmpResult.setFrontEndResult(decisionFrontEndResult);
            }

            CardRowModel resultRow = createCardRow(tmpResult, null, decisionId, null);
            if (extDecisionInfo != null) {
                resultRow.setDetailDisplayType(extDecisionInfo.getDetailDisplayType());
            }

            // Only items of type "ANCHOR" carry an event name and arguments onto the row; other
            // types leave both unset.
            if ("ANCHOR".equals(item.getType())) {
                resultRow.setEventName(item.getEventName());
                resultRow.setEventArgs(item.getEventArgs());
            }

            cardRowModelList.add(resultRow);
        }
        return cardRowModelList;
    }

    /**
     * Appends one row per linked bill result to both the display list and the statistics list, in
     * input order. Membership in notShow is tested with LinkUpBillResult's equals and hashCode,
     * and a null notShow disables that check.
     */
    private void createCardRowByLinkupBillResult(List<LinkUpBillResult> linkUpBillResultList,
                                                 List<CardRowModel> cardRowModelList,
                                                 List<CardRowModel> statisticsList,
                                                 Set<LinkUpBillResult> notShow,
                                                 String areaPk,
                                                 String decisionPk,
                                                 String matchType
    ) {
        for (LinkUpBillResult billResult : linkUpBillResultList) {
            if (notShow != null && notShow.contains(billResult)) {
                continue;
            }
            String status = billResult.getStatus();
            if (statusFilterResult != null && this.statusFilterResult.apply(status) == false) {
                continue;
            }
            if (filterAI && !billResult.isAiParticipation()) {
                continue;
            }
            CardRowModel resultRow = createCardRow(billResult, areaPk, decisionPk);
            cardRowModelList.add(resultRow);
            statisticsList.add(resultRow);
        }
    }


    /**
     * Builds a fasindex table where each card-data entry becomes a row with a formatted value and
     * its dimension pairs. Entries with a value keep their input order and entries without one are
     * moved after them, also in order; for values [5, null, 3] the rows come out as 5, 3, then the
     * empty one. The decision must have a FasindexConfig and every entry a value type and
     * dimension list.
     */
    private FasindexModel createFasindex(FasindexResult fasindexResult, DecisionResult result, String decisionId) {
        FasindexModel fasindexModel = new FasindexModel();
        fasindexModel.setTitle(fasindexResult.getTitle());
        fasindexModel.setDecisionId(decisionId);

        List<FasindexResult.FasindexCardDataResult> fasindexCardDataResultList = fasindexResult.getCardData();
        List<FasindexTableDataModel> fasindexTableDataModelList = new ArrayList<>(fasindexCardDataResultList.size());

        FasindexConfig fc = result.getDecision().getFasindexConfig();
        int precision = fc.getPrecision();
        // Precision is capped at 10; larger configured values are treated as 10, and smaller ones
        // pass through unchanged.
        precision = precision >= 10 ? 10 : precision;

        NumericalUnitEnum numericalUnitEnum = fc.getNumericalUnit();
        //空值的数据放到列表末尾
        List<FasindexTableDataModel> nullFasindexTableDataModelList = new ArrayList<>(fasindexCardDataResultList.size());

        for (FasindexResult.FasindexCardDataResult cardDataResult : fasindexCardDataResultList) {
            FasindexTableDataModel fasindexTableDataModel = new FasindexTableDataModel();

            // Value types C_03 and C_01 always use PERCENTAGE whatever unit is configured; other
            // types use the configured unit, or NULL when none is set.
            String valueTypeAlias = cardDataResult.getValueType().getAlias();
            NumericalUnitEnum processEnum =
                    //优先判定百分比类型
                    cardDataResult.getValueType() == FasindexConfig.ValueTypeEnum.C_03
                            || cardDataResult.getValueType() == FasindexConfig.ValueTypeEnum.C_01
                            ? NumericalUnitEnum.PERCENTAGE : (numericalUnitEnum == null ? NumericalUnitEnum.NULL : numericalUnitEnum);

            Object value = cardDataResult.getValue();
            final String valueTxt;
            if (value != null) {
                // The value goes through String.valueOf into BigDecimal, which accepts any Number
                // or numeric string; non-numeric text throws NumberFormatException, and
                // convertObject then shows the error card.
                BigDecimal castValue = new BigDecimal(String.valueOf(value));
                Object processValue;
                // compareTo is used so zeros of any scale, such as 0.00, skip unit scaling and
                // print as plain 0.
                if (BigDecimal.ZERO.compareTo(castValue) == 0) {
                    processValue = BigDecimal.ZERO;
                } else {
                    processValue = processEnum.calUnitScale(castValue, precision);
                }

                // The unit's name is appended directly to the scaled number, with no separator.
                valueTxt = processValue + processEnum.getName();
                fasindexTableDataModelList.add(fasindexTableDataModel);
            } else {
                valueTxt = null;
                nullFasindexTableDataModelList.add(fasindexTableDataModel);
            }
            fasindexTableDataModel.setValue(valueTxt);
            fasindexTableDataModel.setValueType(valueTypeAlias);

            List<FasindexResult.FasindexRow> pairList = cardDataResult.getDimension();
            List<DimensionModel> dimensionModelList = new ArrayList<>(pairList.size());

            for (FasindexResult.FasindexRow row : pairList) {
                DimensionModel dm = new DimensionModel();
                // Dimension keys and values go through String.valueOf, so null fields appear as
                // the text "null".
                dm.setKey(String.valueOf(row.displayDimension));
                dm.setValue(String.valueOf(row.value));
                dimensionModelList.add(dm);
            }
            fasindexTableDataModel.setDimension(dimensionModelList);
        }
        // Null-valued rows are appended only after all the valued rows, which is what puts them at
        // the end.
        fasindexTableDataModelList.addAll(nullFasindexTableDataModelList);
        fasindexModel.setTableData(fasindexTableDataModelList);
        return fasindexModel;
    }


    /**
     * The title comes from the decision name. Outside head mode the table is passed through as-is,
     * and the table flag is the inverse of isNotTable. In either mode a null or empty data table
     * leaves the model with only its title.
     */
    private StatisticModel createStatistic(StatisticsResult statisticsResult, DecisionResult result) {
        StatisticModel sm = new StatisticModel();
        sm.setTitle(result.getDecision().getName());
        if (!statisticsResult.isHeadMode()) {
            List<List<Object>> table = statisticsResult.getDataTable();
            if (table != null && !table.isEmpty()) {
                sm.setTable(!statisticsResult.isNotTable());
                sm.setHeadList(statisticsResult.getTitleList());
                sm.setTableData(statisticsResult.getDataTable());
            }
        } else {
            List<List<Object>> table = statisticsResult.getDataTable();
            if (table != null && !table.isEmpty()) {
                // With several rows in head mode the first column is dropped from both the titles
                // and every row; these are subList views of the original lists, not copies.
                if (table.size() > 1) {
                    sm.setTable(true);
                    List<String> oldTitleList = statisticsResult.getTitleList();
                    List<String> titleList = oldTitleList.subList(1, oldTitleList.size());
                    List<List<Object>> tableDataList = new ArrayList<>(table.size());
                    List<Object> rowDataList;
                    for (int i = 0; i < table.size(); i++) {
                        rowDataList = table.get(i);
                        tableDataList.add(rowDataList.subList(1, rowDataList.size()));
                    }
                    sm.setHeadList(titleList);
                    sm.setTableData(tableDataList);
                } else {
                    // A single row in head mode is pivoted into two-column title/value pairs. When
                    // there are more titles than cells, the pairing starts at the second title:
                    // titles [A,B,C] with row [1,2] give (B,1),(C,2), while titles [A,B] give
                    // (A,1),(B,2).
                    List<Object> rowDataList = table.get(0);
                    List<String> oldTitleList = statisticsResult.getTitleList();

                    List<List<Object>> tableDataList = new ArrayList<>(rowDataList.size());
                    sm.setTable(false);
                    sm.setTableData(tableDataList);
                    List<Object> newRowDataList;
                    boolean notLast = oldTitleList.size() > rowDataList.size();
                    for (int i = 0; i < rowDataList.size(); i++) {
                        newRowDataList = new ArrayList<>(2);
                        newRowDataList.add(notLast ? oldTitleList.get(i + 1) : oldTitleList.get(i));
                        newRowDataList.add(rowDataList.get(i));

                        tableDataList.add(newRowDataList);
                    }

                }
            }

        }
        return sm;
    }

    /**
     * The title row is added only when the decision name is non-empty; the node timeline is built
     * in non-popover layout and only for a non-empty node list.
     */
    private BillFlowModel createBillFlow(BillFlowResult billFlowResult, DecisionResult result, String decisionId) {
        BillFlowModel billFlowModel = new BillFlowModel();
        billFlowModel.setDecisionId(decisionId);

        String title = result.getDecision().getName();
        if (!StringUtils.isEmpty(title)) {

            CardRowModel titleRow = new CardRowModel();
            List<ItemModel> itemList = new ArrayList<>();
            TextItemModel titleModel = new TextItemModel(result.getDecision().getName());
            titleModel.addItemStyle("color", "#333333");
            titleModel.addItemStyle("font-size", "12px");
            itemList.add(titleModel);
            titleRow.setMainDesc(itemList);
            titleRow.addMainStyle("width", "80%");
            titleRow.addMainStyle("margin-bottom", "4px");
            titleRow.setDecisionId(decisionId);
            billFlowModel.setTitle(titleRow);
        }
        List<TableLineNode> list = billFlowResult.getNodeList();
        if (list != null && !list.isEmpty()) {
            List<TableLineNodeModel> modelList = createTableLine(list, false);
            billFlowModel.setTableLineNodeList(modelList);
        }
        return billFlowModel;
    }

    /**
     * Counts passes and errors from the first main item of each statistics row, which must be an
     * IconItemModel. A summary row is added only when its count is above 1. Both summaries are
     * inserted at index 0, error first and success second, so the success summary ends up above
     * it: 3 passes and 2 errors give "3 compliant", then "2 not detected", then the original rows.
     */
    protected void createTotalRow(List<CardRowModel> cardRowModelList, List<CardRowModel> statisticCardRowModelList) {
        List<ItemModel> itemList;
        int successCount = 0;
        int errorCount = 0;
        for (CardRowModel cardRowModel : statisticCardRowModelList) {
            itemList = cardRowModel.getMainDesc();
            ItemModel item = itemList.get(0);
            String iconName = ((IconItemModel) item).getIconName();
            // Icon names are matched by substring. Any name containing "agree", or the pass icon's
            // "more" variant, counts as a pass and any containing "exception" as an error; other
            // icons count as neither.
            if (iconName.contains(ICON_AGREE) || "more_g.png".equals(iconName)) {
                successCount++;
            } else if (iconName.contains(ICON_EXCEPTION)) {
                IconItemModel iconItemModel = (IconItemModel) item;
                iconItemModel.addImageStyle("width", "16px");
                iconItemModel.addImageStyle("height", "16px");
                errorCount++;
            }
        }
        // The error summary is built through createCardRow with status "none" and no decision, so
        // it gets that status's icon; with no highlight attribute, fillAdjustByHighLight leaves it
        // untouched.
        if (errorCount > 1) {
            DecisionResult errorResult = new DecisionResult();
            errorResult.setShowText(String.format(ResManager.loadKDString("%d项检查项未正常检测出", "IDISchemaResultPCDataConvert_5", "data-idi-core", new Object[0]), errorCount));
            errorResult.setStatus("none");
            CardRowModel errorCardRow = createCardRow(errorResult, null, null, null);
            errorCardRow.addRowStyle("background", " #fff");
            List<ItemModel> errorItemList = errorCardRow.getMainDesc();
            ItemModel item = errorItemList.get(0);
            IconItemModel iconItemModel = (IconItemModel) item;
            iconItemModel.addImageStyle("width", "16px");
            iconItemModel.addImageStyle("height", "16px");
            cardRowModelList.add(0, errorCardRow);
        }
        // The success summary uses status "green"; summary rows are not in the statistics list, so
        // they never count themselves.
        if (successCount > 1) {
            DecisionResult successResult = new DecisionResult();
            successResult.setShowText(String.format(ResManager.loadKDString("%d项检查项合规", "IDISchemaResultPCDataConvert_4", "data-idi-core", new Object[0]), successCount));
            successResult.setStatus("green");
            CardRowModel successCardRow = createCardRow(successResult, null, null, null);
            successCardRow.addRowStyle("background", " #fff");
            cardRowModelList.add(0, successCardRow);
        }
    }

    /**
     * Builds a company row from only the first company, followed by either one row per news item
     * or a single "no news" row. The company popover lists each configured business catalog as a
     * caption and value pair; those values are read reflectively from Company.
     */
    private List<CardRowModel> createNewsData(NewsResult newsResult, NewsConfig newsConfig, String decisionId) {
        List<CardRowModel> rtn = new ArrayList<>();
        List<Company> companyList = newsResult.getCompanyList();
        if (companyList != null && !companyList.isEmpty()) {
            Company company = companyList.get(0);
            if (company != null) {
                CardRowModel cardRowModel = new CardRowModel();
                cardRowModel.setDecisionId(decisionId);
                List<ItemModel> itemList = new ArrayList<>();

                TextItemModel textItemModel = new TextItemModel(company.getCompanyName());
                textItemModel.addItemStyle("color", "#4570D3");
                itemList.add(textItemModel);

                DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
                List<String> newsCatalogs = newsConfig.getBusinessCatalogs();
                if (newsCatalogs != null && !newsCatalogs.isEmpty()) {
                    for (String catalogs : newsCatalogs) {
                        BusinessCatalogs businessCatalogs = BusinessCatalogs.convertFromKeyWord(catalogs);
                        String value = null;
                        try {
                            // Reads a declared field of Company by the name newsCatalogChange maps
                            // the catalog to; an IllegalAccessException is logged and the value
                            // stays null. A non-null value is cast to String, so the field must
                            // hold text.
                            Object val = FieldUtils.readDeclaredField(company, BusinessCatalogs.newsCatalogChange(catalogs), true);
                            if (val != null) {
                                value = (String) val;
                            }
                        } catch (IllegalAccessException ex) {
                            SchemaExecutorLogger.error(catalogs, ex);
                        }
                        // A pair is added for every configured catalog, even when its value is
                        // null, so the popover always shows each configured caption.
                        frontEndResult.addHoverContent(HoverContent.createText(businessCatalogs.getCaption()), HoverContent.createText(value));
                    }
                }
                PopoverModel popover = createCardPopover(frontEndResult);
                textItemModel.addItemStyle("cursor", "pointer");
                textItemModel.addItemStyle("color", "#5582F3");
                textItemModel.setPopover(popover);
                cardRowModel.setMainDesc(itemList);
                cardRowModel.addMainStyle("width", "80%");

                rtn.add(cardRowModel);
            }
        }

        // Each news item becomes a column row: a linked title, then a grey second line built from
        // source, a " · " separator and publish time.
        List<News> newsList = newsResult.getNewsList();
        if (newsList != null && !newsList.isEmpty()) {
            CardRowModel cardRowModel;
            for (News news : newsList) {
                cardRowModel = new CardRowModel();


                ItemModel main = new URLItemModel(news.getTitle(), news.getNewsUrl());
                main.addItemStyle("color", "#666");
                main.addItemStyle("font-size", "12px");

                List<ItemModel> mainList = new ArrayList<>();
                mainList.add(main);

                List<ItemModel> secondList = new ArrayList<>(3);

                for (String s : new String[]{news.getNewsSource(), " · ", news.getPublishTime()}) {
                    ItemModel rowItemModel = new TextItemModel(s);
                    secondList.add(rowItemModel);
                }
                cardRowModel.addRowStyle("flex-direction", "column");
                cardRowModel.addRowStyle("align-items", "flex-start");
                cardRowModel.setMainDesc(mainList);
                cardRowModel.setSecondDesc(secondList);
                cardRowModel.addSecondStyle("color", "#A4A8AB");
                cardRowModel.addSecondStyle("font-size", "10px");
                cardRowModel.addSecondStyle("line-height", "16px");
                cardRowModel.addSecondStyle("margin-top", "4px");
                rtn.add(cardRowModel);
            }
        } else {
            // With no news list the block shows a none.png icon and the message, styled through
            // cardRowStyle with an empty second list, which gives the 91% main width.
            String noNewsMesg = ResManager.loadKDString("未检索到新闻", "IDISchemaResultPCDataConvert_22", "data-idi-core", new Object[0]);
            CardRowModel noNewCardRowModel = new CardRowModel();
            List<ItemModel> mainList = new ArrayList<>();
            IconItemModel iconItemModel = new IconItemModel("none.png");
            mainList.add(iconItemModel);
            mainList.add(new TextItemModel(noNewsMesg));
            noNewCardRowModel.setMainDesc(mainList);
            List<ItemModel> secondList = new ArrayList<>();
            cardRowStyle(noNewCardRowModel, null, secondList);
            rtn.add(noNewCardRowModel);
        }


        return rtn;
    }

    /**
     * The first row holds the title, and each data entry adds a timeline row. getPopover() must
     * have at least as many entries as getData(), and each data row must have at least two cells:
     * cell 0 is the timeline text and cell 1 the right-hand text or link.
     */
    private List<CardRowModel> createTableData(TableDataResult tableDataResult, String decisionId) {
        List<HoverContent> row;
        List<CardRowModel> rtn = new ArrayList<CardRowModel>(10);
        CardRowModel cardRowModel = new CardRowModel();
        List<ItemModel> itemList = new ArrayList<ItemModel>();
        itemList.add(new TextItemModel(tableDataResult.getTitle()));
        cardRowModel.setMainDesc(itemList);
        cardRowModel.addMainStyle("width", "50%");
        cardRowModel.setDecisionId(decisionId);
        rtn.add(cardRowModel);
        List<List<HoverContent>> tableList = tableDataResult.getData();
        if (tableList != null && !tableList.isEmpty()) {

            int len = tableList.size();
            HoverContent popover;
            for (int i = 0; i < len; i++) {
                row = tableDataResult.getData().get(i);
                popover = tableDataResult.getPopover().get(i);
                cardRowModel = new CardRowModel();
                cardRowModel.setDecisionId(decisionId);
                List<ItemModel> mainList = new ArrayList<ItemModel>();
                TimeLineItemModel timeLineModel = new TimeLineItemModel(row.get(0).getContent());
                timeLineModel.setId(i);
                // The first entry is flagged First and the last Lastest; with a single entry only
                // First is set, because the index-0 check runs first.
                if (i == 0) {
                    timeLineModel.setFlag(TimeLineFlag.First);
                } else if (i == len - 1) {
                    timeLineModel.setFlag(TimeLineFlag.Lastest);
                }
                mainList.add(timeLineModel);
                // Each timeline row gets a remark icon that is hidden by default. It receives a
                // pointer cursor and a popover only when that entry's popover has non-empty
                // content.
                IconItemModel iconModel = new IconItemModel("remark_hover.png");
                iconModel.setItemStyle(new HashMap<String, String>() {
                    {
                        put("visibility", "hidden");
                        put("margin-left", "20px");
                    }
                });
                mainList.add(iconModel);
                if (popover != null && StringUtils.isNotEmpty(popover.getContent())) {
                    iconModel.addItemStyle("cursor", "pointer");
                    iconModel.setPopover(createCardPopover(popover));
                }
                // Overridable hook applied to every remark icon after its default styles; the base
                // implementation leaves it unchanged.
                this.tableDataIconStyleChange(iconModel);
                cardRowModel.setMainDesc(mainList);
                cardRowModel.addMainStyle("width", "60%");
                List<ItemModel> secondList = new ArrayList<ItemModel>();
                // HREF and CHAT contents become link items that carry their data map; every other
                // type renders as plain text.
                HoverContent rightHoverContent = row.get(1);
                TextItemModel textItemModel;
                if (HoverContent.ContentType.HREF == rightHoverContent.getType()
                        || HoverContent.ContentType.CHAT == rightHoverContent.getType()) {
                    textItemModel = new HrefItemModel(rightHoverContent.getContent(), rightHoverContent.getData());
                } else {
                    textItemModel = new TextItemModel(rightHoverContent.getContent());
                }

                secondList.add(textItemModel);
                cardRowModel.setSecondDesc(secondList);
                cardRowModel.addSecondStyle("width", "36%");
                cardRowModel.addSecondStyle("justify-content", "flex-end");
                rtn.add(cardRowModel);
            }
        }
        return rtn;
    }

    /**
     * Hook for subclasses that restyle the timeline remark icons; intentionally empty here.
     */
    protected void tableDataIconStyleChange(IconItemModel iconModel) {
    }

    /**
     * Builds one row per invoice rule result, with a hover table listing the images that failed
     * that rule. Tables for rules with negative continuous-list keys are deferred and attached
     * after the loop. Rows carry the rule number, and those whose rule begins with "C00" also get
     * a highlight attribute and adjust data.
     */
    private List<CardRowModel> createInvoiceCard(DecisionResult decisionResult, String areaPk, String decisionId) {
        List<CardRowModel> rtn = new ArrayList<>(decisionResult.getInvoiceImageRuleResults().size());
        List<InvoiceImageResult> invoiceResultList = decisionResult.getInvoiceImageResults();
        Map<String, List<InvoiceImageResult>> invoiceResultMap = new HashMap<>();

        // Inverts the image results into rule number → failing images; an image that fails several
        // rules appears in each of those lists, and passing rules add nothing.
        for (InvoiceImageResult invoiceResult : invoiceResultList) {
            List<InvoiceImageRuleResult> ruleResults = invoiceResult.getRuleResults();
            for (InvoiceImageRuleResult ruleResult : ruleResults) {
                if (!ruleResult.isPass()) {
                    String ruleNo = ruleResult.getRuleNo();
                    List<InvoiceImageResult> list = invoiceResultMap.computeIfAbsent(ruleNo, k -> new ArrayList<>());
                    list.add(invoiceResult);
                }
            }
        }

        // True when an enabled ("A") bas_imageconfig record numbered FPY exists. The image-page
        // column is then left out of the headings, the getImagePage cells are not added, and the
        // duplicate and continuous rows skip their first cell.
        boolean notShowImagePage = QueryServiceHelper.exists("bas_imageconfig", new QFilter[]{
                new QFilter("number", "=", "FPY"),
                new QFilter("enable", "=", "A")
        });

        // Deferred state for continuous-number data whose map has any negative key; only the last
        // such rule row is kept, and its popover is built after the loop.
        CardRowModel continuousCardRowModel = null;
        Map<Long, List<String>> invoiceCloudContinuousListMap = null;

        List<List<HoverContent>> hoverContent;

        for (InvoiceImageRuleResult ruleResult : decisionResult.getInvoiceImageRuleResults()) {
            if (ruleResult == null) {
                continue;
            }
            CardRowModel cardRowModel = new CardRowModel();

            DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();

            List<ItemModel> mainList = new ArrayList<>();
            IconItemModel iconItemModel = new IconItemModel("block.png");
            mainList.add(iconItemModel);

            String showText = ruleResult.getText();
            String status = ruleResult.getStatus();
            // Filtered rules are skipped after their row objects are created, so they add nothing
            // to the result; with filterAI on, every rule row is skipped.
            if (statusFilterResult != null && this.statusFilterResult.apply(status) == false) {
                continue;
            }
            if (filterAI) {
                continue;
            }
            // An empty status keeps the default block.png icon; otherwise the icon comes from
            // getIcon.
            if (!StringUtils.isEmpty(status)) {
                iconItemModel.setIconName(getIcon(status));
            }

            TextItemModel mainDesc = new TextItemModel(showText);
            mainDesc.setItemStyle(this.createLineBreakStyle());
            mainList.add(mainDesc);
            cardRowModel.setMainDesc(mainList);
            cardRowModel.addMainStyle("width", "91%");
            cardRowModel.setDecisionId(decisionId);

            cardRowModel.setRuleNo(ruleResult.getRuleNo());
            hoverContent = new ArrayList<>();
            // Rule A009 gets no image table, so its hover stays empty unless the A010 or amount
            // sections below add rows.
            if (!"A009".equalsIgnoreCase(ruleResult.getRuleNo())) {

                List<HoverContent> title = new ArrayList<>();

                // A003 uses duplicate-invoice headings: this page, duplicate page and duplicate
                // image number, with the two page columns dropped when pages are hidden. Every
                // other rule uses page and image number, and every rule ends with the
                // invoice-number heading.
                if ("A003".equalsIgnoreCase(ruleResult.getRuleNo())) {
                    if (!notShowImagePage) {
                        title.add(HoverContent.createTitle(ResManager.loadKDString("本单页码", "IDISchemaResultPCDataConvert_14", "data-idi-core", new Object[0])));
                        title.add(HoverContent.createTitle(ResManager.loadKDString("重复发票的影像页码", "IDISchemaResultPCDataConvert_12", "data-idi-core", new Object[0])));
                    }
                    title.add(HoverContent.createTitle(ResManager.loadKDString("重复发票的影像编号", "IDISchemaResultPCDataConvert_13", "data-idi-core", new Object[0])));
                } else {
                    if (!notShowImagePage) {
                        title.add(HoverContent.createTitle(ResManager.loadKDString("影像页码", "IDISchemaResultPCDataConvert_6", "data-idi-core", new Object[0])));
                    }
                    title.add(HoverContent.createTitle(ResManager.loadKDString("影像编号", "IDISchemaResultPCDataConvert_8", "data-idi-core", new Object[0])));
                }
                title.add(HoverContent.createTitle(ResManager.loadKDString("发票号码", "IDISchemaResultPCDataConvert_7", "data-idi-core", new Object[0])));

                hoverContent.add(title);

                List<InvoiceImageResult> list = invoiceResultMap.get(ruleResult.getRuleNo());
                if (list != null && !list.isEmpty()) {
                    // A fresh map per rule row collects the continuous-number lists from all of
                    // that rule's failing images.
                    Map<Long, List<String>> continuousListMap = new HashMap<>(8);

                    for (InvoiceImageResult invoiceResult : list) {
                        // A003 rows come from each image's duplicated list: the image's own page
                        // (when pages are shown) followed by the row's cells, with null rows
                        // skipped.
                        if ("A003".equalsIgnoreCase(ruleResult.getRuleNo())) {

                            List<List<String>> duplicatedList = invoiceResult.getDuplicatedList();
                            if (duplicatedList != null) {
                                for (List<String> rowList : duplicatedList) {
                                    if (rowList != null) {
                                        List<HoverContent> rowHoverContentList = new ArrayList<>(rowList.size());

                                        if (!notShowImagePage) {
                                            rowHoverContentList.add(HoverContent.createText(invoiceResult.getImagePage()));
                                        }
                                        // Rows with four or more cells merge their last two into
                                        // one view-invoice link made of text and serial. For
                                        // [a,b,no,ser] with pages shown the output is page, a, b,
                                        // link(no,ser); the index++ then ends the loop.
                                        boolean lastNoProcess = rowList.size() >= 4;
                                        for (int index = notShowImagePage ? 1 : 0; index < rowList.size(); index++) {
                                            String s = rowList.get(index);
                                            if (lastNoProcess && index == rowList.size() - 2) {
                                                rowHoverContentList.add(HoverContent.createViewInvoice(s, rowList.get(index + 1)));
                                                index++;
                                            } else {
                                                rowHoverContentList.add(HoverContent.createText(s));
                                            }
                                        }

                                        hoverContent.add(rowHoverContentList);
                                    }
                                }
                            }
                        } else if ("A011".equalsIgnoreCase(ruleResult.getRuleNo())) {
                            // putAll lets a later image overwrite an earlier image's list under
                            // the same key.
                            continuousListMap.putAll(invoiceResult.getContinuousListMap());
                        } else {
                            // Other rules add one row per failing image: page (when shown), image
                            // number, and the invoice number as a view link when a serial number
                            // exists or as plain text when it does not.
                            List<HoverContent> row = new ArrayList<>();

                            if (!notShowImagePage) {
                                row.add(HoverContent.createText(invoiceResult.getImagePage()));
                            }

                            row.add(HoverContent.createText(invoiceResult.getImageNo()));
                            row.add(StringUtils.isEmpty(invoiceResult.getSerialNo())
                                    ? HoverContent.createText(invoiceResult.getInvoiceNo())
                                    : HoverContent.createViewInvoice(invoiceResult.getInvoiceNo(), invoiceResult.getSerialNo()));
                            hoverContent.add(row);
                        }
                    }

                    if (!continuousListMap.isEmpty()) {

                        // A single negative key sends the whole map to the deferred popover after
                        // the loop, which renders only the negative-key entries; otherwise the
                        // rows are rendered into this rule's table here.
                        Optional<Long> invocieCloudcontinuousId = continuousListMap.keySet().stream().filter(k -> k < 0).findAny();

                        if (!invocieCloudcontinuousId.isPresent()) {
                            List<List<String>> continuousList = new ArrayList<>(continuousListMap.values());
                            // Rows are sorted by the number in cell 2, so every row here needs at
                            // least three cells and numeric text at index 2. Otherwise parsing
                            // throws and convertObject falls back to the error card.
                            continuousList.sort((v1, v2) ->
                                    new BigDecimal(v1.get(2)).compareTo(new BigDecimal(v2.get(2))));

                            // Null lists are skipped. Because of the sort below, any non-null list
                            // shorter than three cells would already have failed while parsing
                            // cell 2.
                            for (List<String> rowList : continuousList) {
                                if (rowList != null) {
                                    List<HoverContent> rowHoverContentList = new ArrayList<>(rowList.size());

                                    // In rows with more than three cells, the second-to-last cell
                                    // becomes a view-invoice link with the last cell as serial, or
                                    // plain text when that serial is empty; the break then stops,
                                    // so the serial is never rendered as its own cell.
                                    boolean linkInvoice = rowList.size() > 3;
                                    for (int index = notShowImagePage ? 1 : 0; index < rowList.size(); index++) {
                                        String s = rowList.get(index);
                                        if (linkInvoice && index == rowList.size() - 2) {
                                            String serno = rowList.get(index + 1);
                                            rowHoverContentList.add(StringUtils.isEmpty(serno)
                                                    ? HoverContent.createText(s)
                                                    : HoverContent.createViewInvoice(s, serno));
                                            break;
                                        } else {
                                            rowHoverContentList.add(HoverContent.createText(s));
                                        }
                                    }
                                    hoverContent.add(rowHoverContentList);
                                }
                            }
                        } else {
                            // The row object is kept by reference after being added to the result,
                            // so the deferred popover can still be attached to it once the loop
                            // ends.
                            continuousCardRowModel = cardRowModel;
                            invoiceCloudContinuousListMap = continuousListMap;
                        }
                    }
                }
                // Every rule except A009 shows its hover in table style; the amount section below
                // can switch this off.
                frontEndResult.setTableStyle(true);
            }

            // For A010 with status "none", a non-empty failure map replaces the whole hover table:
            // addFailureInvoiceHoverContent builds a new list and does not read the one passed in.
            if ("none".equalsIgnoreCase(status) && "A010".equalsIgnoreCase(ruleResult.getRuleNo())) {
                Map<String, List<InvoiceFailureEntity>> invoiceFailureMap = decisionResult.getFailureInvoiceMap();

                if (invoiceFailureMap != null && !invoiceFailureMap.isEmpty()) {
                    hoverContent = this.addFailureInvoiceHoverContent(hoverContent, invoiceFailureMap);
                    frontEndResult.setTableStyle(true);
                }
            }
            // Full amounts add two label/value rows: total invoice amount from index 0 and source
            // bill amount from index 1, so the array needs at least two entries. Table style is
            // then turned off.
            if (ruleResult.getFullAmounts() != null) {
                String[] amounts = ruleResult.getFullAmounts();
                int invoiceAmount = 0;
                int billAmount = 1;
                List<HoverContent> invoiceRow = new ArrayList<>();

                invoiceRow.add(HoverContent.createText(ResManager.loadKDString("发票总金额", "IDISchemaResultPCDataConvert_10", "data-idi-core", new Object[0])));
                invoiceRow.add(HoverContent.createText(amounts[invoiceAmount]));
                hoverContent.add(invoiceRow);
                List<HoverContent> billRow = new ArrayList<>();

                billRow.add(HoverContent.createText(ResManager.loadKDString("源单金额", "IDISchemaResultPCDataConvert_11", "data-idi-core", new Object[0])));
                billRow.add(HoverContent.createText(amounts[billAmount]));
                hoverContent.add(billRow);
                frontEndResult.setTableStyle(false);

            }

            // A table with only its heading row is not worth a popover, so a second row is
            // required before the data icon appears.
            if (hoverContent.size() > 1) {
                frontEndResult.setHoverContent(hoverContent);

                PopoverModel popover = createCardPopover(frontEndResult);
                if ("A003".equalsIgnoreCase(ruleResult.getRuleNo())
                        || "A011".equalsIgnoreCase(ruleResult.getRuleNo())) {

                    // Column widths are set only when the page column is shown. For A011 each
                    // popover row then needs at least three items, because items 1 and 2 are
                    // resized as well.
                    if (!notShowImagePage) {
                        List<PopoverRowModel> rowList = popover.getPopoverItemList();

                        if (rowList != null && !rowList.isEmpty()) {
                            for (PopoverRowModel row : rowList) {
                                List<ItemModel> itemList = row.getPopoverRow();
                                if (itemList != null && !itemList.isEmpty()) {
                                    itemList.get(0).addItemStyle("width", "60px");
                                    if ("A011".equalsIgnoreCase(ruleResult.getRuleNo())) {
                                        itemList.get(1).addItemStyle("width", "200px");
                                        itemList.get(2).addItemStyle("width", "100px");
                                    }
                                }
                            }
                        }
                    }
                }

                // The data icon goes into the second description, then moveHoverToPrefixIcon may
                // move its popover onto the status icon and remove it from the list.
                List<ItemModel> secondList = new ArrayList<>();
                IconItemModel iconModel = new IconItemModel("attach_data.png");
                iconModel.setPopover(popover);
                secondList.add(iconModel);
                cardRowModel.setSecondDesc(secondList);
                this.invoiceRowStyle(iconModel, cardRowModel);
                this.moveHoverToPrefixIcon(mainList, iconModel, secondList);
            }
            // Rows whose rule number starts with "C00" get the highlight attribute
            // area_decision_rule; they pass the rule's pass flag, so adjust contradiction is
            // judged by pass and not by status.
            if (ruleResult.getRuleNo().startsWith("C00")) {
                cardRowModel.setHighLightAttr(areaPk + "_" + decisionResult.getDecision().getPk() + "_" + ruleResult.getRuleNo());
                this.fillAdjustByHighLight(cardRowModel, ruleResult.getStatus(), ruleResult.isPass());
            }
            rtn.add(cardRowModel);
        }

        // Runs only when a rule row was deferred and its map has entries. Only negative-key
        // entries become rows, each message list forming one row under the invoice-number and
        // continuous-info headings.
        if (continuousCardRowModel != null
                && invoiceCloudContinuousListMap != null
                && !invoiceCloudContinuousListMap.isEmpty()) {

            DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
            frontEndResult.setTableStyle(true);

            List<HoverContent> title = new ArrayList<>();
            title.add(HoverContent.createTitle(ResManager.loadKDString("发票号码", "IDISchemaResultPCDataConvert_7", "data-idi-core", new Object[0])));
            title.add(HoverContent.createTitle(ResManager.loadKDString("连号信息", "IDISchemaResultPCDataConvert_23", "data-idi-core", new Object[0])));

            List<List<HoverContent>> contentList = new ArrayList<>(2);
            contentList.add(title);

            invoiceCloudContinuousListMap.forEach((invoiceId, msg) -> {
                if (invoiceId < 0 && CollectionUtils.isNotEmpty(msg)) {
                    List<HoverContent> hoverContentList = new ArrayList<>(5);
                    for (String s : msg) {
                        hoverContentList.add(HoverContent.createText(s));
                    }
                    contentList.add(hoverContentList);
                }
            });

            frontEndResult.setHoverContent(contentList);

            PopoverModel popover = createCardPopover(frontEndResult);

            // A row whose own table had no data rows has no second list, or lost its icon to the
            // prefix move, so a new data icon is created; otherwise the deferred popover replaces
            // the popover of its first second-list item.
            List<ItemModel> secondList = continuousCardRowModel.getSecondDesc();
            if (CollectionUtils.isEmpty(secondList)) {
                secondList = new ArrayList<>(2);
                IconItemModel iconModel = new IconItemModel("attach_data.png");
                iconModel.setPopover(popover);
                secondList.add(iconModel);
                continuousCardRowModel.setSecondDesc(secondList);
                this.invoiceRowStyle(iconModel, continuousCardRowModel);
                this.moveHoverToPrefixIcon(continuousCardRowModel.getMainDesc(), iconModel, secondList);
            } else {
                secondList.get(0).setPopover(popover);
            }

            List<PopoverRowModel> rowModelList = popover.getPopoverItemList();

            // The continuous-info column is widened to 300px; a style map is created first when
            // the item has none.
            for (PopoverRowModel popoverRowModel : rowModelList) {
                List<ItemModel> itemList = popoverRowModel.getPopoverRow();
                if (itemList.size() > 1) {
                    ItemModel itemModel = itemList.get(1);
                    Map<String, String> styleMap = itemModel.getItemStyle();
                    if (styleMap == null) {
                        styleMap = new HashMap<>(2);
                        itemModel.setItemStyle(styleMap);
                    }
                    styleMap.put("width", "300px");
                }
            }

        }
        return rtn;
    }


    /**
     * Replaces the icon's whole style map with only a left margin, adds a pointer cursor, and
     * splits the row into 78% main and 22% right-aligned second description.
     */
    protected void invoiceRowStyle(IconItemModel iconModel, CardRowModel cardRowModel) {
        iconModel.setItemStyle(new HashMap<String, String>() {
            {
                put("margin-left", "20px");
            }
        });
        iconModel.addItemStyle("cursor", "pointer");
        cardRowModel.addSecondStyle("width", "22%");
        cardRowModel.addSecondStyle("justify-content", "flex-end");
        cardRowModel.addMainStyle("width", "78%");
    }


    /**
     * Builds a status-icon row for one decision result. The right side can hold an AI icon, an AI
     * data popover icon, and a hover text or data icon from the front-end result. One popover icon
     * may then move onto the status icon, and adjust data is filled last. decisionId and matchType
     * come from the caller and are not re-derived from the decision.
     */
    protected CardRowModel createCardRow(DecisionResult decisionResult, String areaPk, String decisionId, String matchType) {
        Decision decision = decisionResult.getDecision();
        CardRowModel cardRowModel = new CardRowModel();
        cardRowModel.setDecisionId(decisionId);
        List<ItemModel> mainList = new ArrayList<>();
        IconItemModel iconItemModel = createCardRowIcon(decisionResult);
        if (iconItemModel != null) {
            mainList.add(iconItemModel);
        }

        // An empty show text falls back to the decision name, so a result without text must have a
        // decision.
        String showText = decisionResult.getShowText();
        if (StringUtils.isEmpty(showText)) {
            showText = decision.getName();
        }


        TextItemModel mainDesc = new TextItemModel(showText);
        Map<String, String> lineBreakStyleMap = this.createLineBreakStyle();
        mainDesc.setItemStyle(lineBreakStyleMap);
        mainList.add(mainDesc);
        cardRowModel.setMainDesc(mainList);
        // Only check-type decisions get a highlight attribute, area_pk, which later links hovers
        // and adjust data to this row; the suffix variant applies to the attachment and
        // AI-attachment check-exists configurations.
        if (decision != null && MatchType.isCheckType(decision.getMatchType())) {
            if ((MatchType.ATTACHMENT.getType().equals(decision.getMatchType())
                    && decision.getAttachmentConfig().getCheckType() == CheckAttachmentTypeEnum.CHECKEXISTS)
                    || (MatchType.AIATTACHMENT.getType().equals(decision.getMatchType())
                    && decision.getAiAttachmentConfig().getCheckType() == CheckAttachmentTypeEnum.CHECKEXISTS)
            ) {
                //以 Integer.MAX_VALUE 作为复核规则后缀
                cardRowModel.setHighLightAttr(areaPk + "_" + decision.getPk() + "_" + Integer.MAX_VALUE);
            } else {
                cardRowModel.setHighLightAttr(areaPk + "_" + decision.getPk());
            }
        }

        List<ItemModel> secondList = new ArrayList<>();
        DecisionFrontEndResult slideFrontEndResult = decisionResult.getFrontEndResult();
        Map<String, Object> slideParamMap = slideFrontEndResult != null ? slideFrontEndResult.getCustomParamMap() : null;
        // hasAiSlide is read from the custom parameters before the front-end block below clears
        // them, so this must stay ahead of that block. It is true only for AI attachments whose
        // setDetailDisplayType equals FOLD's type as a string.
        boolean hasAiSlide = MatchType.AIATTACHMENT.getType().equals(matchType)
                && slideParamMap != null
                && String.valueOf(CardRowDetailDisplayType.FOLD.getType())
                .equals(slideParamMap.get("setDetailDisplayType"));

        // The AI icon is always the first item added to secondList, which is what the cast near
        // the end relies on.
        if (decisionResult.isAiParticipation()) {
            IconItemModel aiIconModel = new IconItemModel();
            String image = hasAiSlide ? "ai45s_down.png" : "ai90s.png";
            aiIconModel.setIconName(image);
            this.applyAiIconSize(aiIconModel);

            String title = hasAiSlide
                    ? ResManager.loadKDString("AI参与附件内容提取与审核分析。", "IDISchemaResultPCDataConvert_24", "data-idi-core", new Object[0])
                    : ResManager.loadKDString("AI参与附件内容提取", "IDISchemaResultPCDataConvert_25", "data-idi-core", new Object[0]);
            aiIconModel.setTitle(title);
            secondList.add(aiIconModel);
        }
        IconItemModel billHoverIcon = null;

        DecisionFrontEndResult aiFrontEndResult = decisionResult.getAiFrontEndResult();
        // For AI attachment rows, the AI front-end result gets its own data icon and popover, and
        // that icon becomes the one eligible to move to the prefix.
        if (MatchType.AIATTACHMENT.getType().equals(matchType) && aiFrontEndResult != null) {
            if (isHighLight) {
                this.increaseHighLightMesg(cardRowModel, aiFrontEndResult);
            }

            PopoverModel popover = createCardPopover(aiFrontEndResult, decision != null ? decision.getMatchType() : null);

            IconItemModel aiIconModel = new IconItemModel("attach_data.png");

            aiIconModel.addItemStyle("cursor", "pointer");
            aiIconModel.setPopover(popover);
            secondList.add(aiIconModel);

            billHoverIcon = aiIconModel;
        }
        IconItemModel iconModel = null;
        DecisionFrontEndResult frontEndResult = decisionResult.getFrontEndResult();
        if (frontEndResult != null) {
            Map<String, Object> customParamMap = frontEndResult.getCustomParamMap();
            // Custom parameters are cleared on the result's own front-end object before its
            // popover is built. The display type defaults to FOLD when absent and FOLD maps to
            // AIATTACHMENT_FOLD; a non-numeric value makes Integer.parseInt throw.
            if (customParamMap != null
                    && !customParamMap.isEmpty()
                    && MatchType.AIATTACHMENT.getType().equals(matchType)) {
                frontEndResult.setCustomParamMap(null);
                String displayTypeStr = (String) customParamMap.get("setDetailDisplayType");
                int displayType = displayTypeStr != null ? Integer.parseInt(displayTypeStr) : CardRowDetailDisplayType.FOLD.getType();

                if (displayType == CardRowDetailDisplayType.FOLD.getType()) {
                    displayType = CardRowDetailDisplayType.AIATTACHMENT_FOLD.getType();
                }
                cardRowModel.setDetailDisplayType(displayType);
            }

            if (isHighLight) {
                this.increaseHighLightMesg(cardRowModel, frontEndResult);
            }

            PopoverModel popover = createCardPopover(frontEndResult, decision != null ? decision.getMatchType() : null);

            // A hover text shows as a clickable blue label and is never moved; without one, a data
            // icon carries the popover.
            if (!StringUtils.isEmpty(frontEndResult.getHoverText())) {
                String content = frontEndResult.getHoverText();
                TextItemModel dataContent = new TextItemModel(content);
                if (popover != null) {
                    dataContent.addItemStyle("cursor", "pointer");
                    dataContent.addItemStyle("color", "#5582F3");
                    dataContent.setPopover(popover);
                }
                secondList.add(dataContent);
            } else {
                iconModel = new IconItemModel("attach_data.png");
                iconModel.setPopover(popover);
                secondList.add(iconModel);

                // Unless hasAiSlide is set, the plain data icon replaces the AI data icon as the
                // move candidate, so when both exist the AI icon stays on the right.
                if (!hasAiSlide) {
                    billHoverIcon = iconModel;
                }
            }
        }
        // The popover moves to the prefix only when no display type is set, or when it is HOVER or
        // AIATTACHMENT_FOLD; other display types keep the icon on the right.
        Integer detailDisplayType = cardRowModel.getDetailDisplayType();
        boolean allowPrefixMove = detailDisplayType == null
                || detailDisplayType == CardRowDetailDisplayType.HOVER.getType()
                || detailDisplayType == CardRowDetailDisplayType.AIATTACHMENT_FOLD.getType();
        if (allowPrefixMove) {
            this.moveHoverToPrefixIcon(mainList, billHoverIcon, secondList);
        }

        this.cardRowStyle(cardRowModel, iconModel, secondList);
        // General-ledger rows override the widths cardRowStyle just set with an even 50/50 split.
        if (decision != null && MatchType.GENERALLEDGER.getType().equals(decision.getMatchType())) {
            cardRowModel.addMainStyle("width", "50%");
            cardRowModel.addSecondStyle("width", "50%");
        }
        // With AI participation and one item left, that item is the AI icon added first, so the
        // cast holds; its style map is replaced with narrow side margins.
        if (decisionResult.isAiParticipation() && secondList.size() == 1) {
            IconItemModel aiIconModel = (IconItemModel) secondList.get(0);
            Map<String, String> itemStyle = new HashMap<>(10);
            itemStyle.put("margin-left", "4px");
            itemStyle.put("margin-right", "4px");
            aiIconModel.setItemStyle(itemStyle);
        }
        // Adjust data is filled from the status string alone, since this overload passes no pass
        // flag.
        this.fillAdjustByHighLight(cardRowModel, decisionResult.getStatus());
        return cardRowModel;
    }

    /**
     * The AI badge image is sized 34×18px.
     */
    private void applyAiIconSize(IconItemModel aiIconModel) {
        aiIconModel.addImageStyle("width", "34px");
        aiIconModel.addImageStyle("height", "18px");
    }

    /**
     * Status-only form: a null pass flag makes the contradiction check derive the AI verdict from
     * the status string.
     */
    protected void fillAdjustByHighLight(CardRowModel row, String aiStatus) {
        fillAdjustByHighLight(row, aiStatus, null);
    }

    /**
     * Does nothing unless adjusting is enabled and the row has a highlight attribute. Otherwise
     * the row is marked adjustable and read-only as configured, then any saved adjustment is
     * looked up by the parsed key. When one exists, its status and reason are copied and compared
     * against the AI verdict.
     */
    protected void fillAdjustByHighLight(CardRowModel row, String aiStatus, Boolean pass) {
        if (!adjustEnabled) {
            return;
        }
        String highLightAttr = row.getHighLightAttr();
        if (StringUtils.isEmpty(highLightAttr)) {
            return;
        }
        row.setAdjustEnabled(Boolean.TRUE);
        row.setAdjustReadonly(adjustReadonly);
        // With no saved adjustments the row stays adjustable but shows no previous status or
        // reason.
        if (adjustMap == null || adjustMap.isEmpty()) {
            return;
        }
        String key = SchemaExeResultHelper.parseHighLightToKey(highLightAttr);
        if (key == null) {
            return;
        }
        String[] adj = adjustMap.get(key);
        if (adj == null) {
            return;
        }
        String adjustStatus = adj[0];
        row.setAdjustStatus(adjustStatus);
        row.setAdjustReason(adj[1]);
        if (StringUtils.isNotEmpty(adjustStatus)) {
            boolean aiPass;
            boolean aiFail;
            // A non-null pass flag decides the AI verdict directly. Otherwise "green" counts as
            // pass and "alarming", "nocontrolbillcontrolalarming" or "none" count as fail, all
            // ignoring case; any other status is neither, so it is never marked contrary.
            if (pass != null) {
                aiPass = pass;
                aiFail = !pass;
            } else {
                aiPass = "green".equalsIgnoreCase(aiStatus);
                aiFail = "alarming".equalsIgnoreCase(aiStatus)
                        || "nocontrolbillcontrolalarming".equalsIgnoreCase(aiStatus)
                        || "none".equalsIgnoreCase(aiStatus);
            }
            boolean manualPass = "1".equals(adjustStatus);
            boolean manualFail = "0".equals(adjustStatus);
            // A manual verdict that opposes the AI marks the row: for example, AI status "green"
            // with saved ["0", reason] is contrary, and so is status "none" with "1".
            if ((aiPass && manualFail) || (aiFail && manualPass)) {
                row.setAdjustContraryToAi(Boolean.TRUE);
            }
        }
    }

    /**
     * Does nothing when the row has no highlight attribute; otherwise each non-null hover content
     * with a bill-form action gets the row's attribute as highLightKey in its data map, which must
     * be non-null for those contents.
     */
    private void increaseHighLightMesg(CardRowModel cardRowModel, DecisionFrontEndResult frontEndResult) {
        String highLightAttr = cardRowModel.getHighLightAttr();
        if (!StringUtils.isEmpty(highLightAttr)) {
            List<List<HoverContent>> contentList = frontEndResult.getHoverContent();
            if (CollectionUtils.isNotEmpty(contentList)) {
                for (List<HoverContent> hoverContents : contentList) {
                    if (CollectionUtils.isEmpty(hoverContents)) {
                        continue;
                    }
                    for (HoverContent hoverContent : hoverContents) {
                        if (hoverContent != null && hoverContent.showBillFormAction()) {
                            hoverContent.getData().put("highLightKey", highLightAttr);
                        }
                    }
                }
            }
        }
    }

    /**
     * Overridable status icon for decision rows: block.png when the status is empty, otherwise
     * getIcon(status). createTotalRow and moveHoverToPrefixIcon expect this icon first in the main
     * list.
     */
    protected IconItemModel createCardRowIcon(DecisionResult decisionResult) {
        IconItemModel iconItemModel = new IconItemModel("block.png");
        String status = decisionResult.getStatus();
        if (!StringUtils.isEmpty(status)) {
            iconItemModel.setIconName(getIcon(status));
        }
        return iconItemModel;
    }

    /**
     * An empty second list gives the main text 91% width and sets no second description; otherwise
     * the row splits 78/22 with the second side right-aligned. The pointer cursor is added only
     * when an icon is passed.
     */
    protected void cardRowStyle(CardRowModel cardRowModel, IconItemModel iconModel, List<ItemModel> secondList) {
        if (iconModel != null) {
            iconModel.addItemStyle("cursor", "pointer");
        }
        if (CollectionUtils.isEmpty(secondList)) {
            //主体完全展示
            cardRowModel.addMainStyle("width", "91%");
        } else {
            cardRowModel.addMainStyle("width", "78%");
            cardRowModel.setSecondDesc(secondList);
            cardRowModel.addSecondStyle("width", "22%");
            cardRowModel.addSecondStyle("justify-content", "flex-end");
        }
    }




    /**
     * Moves the hover icon's popover onto the leading status icon and swaps that icon for its
     * "more" variant. It is skipped when there is no popover, when the first main item is not an
     * icon, or when the icon has no "more" mapping, in which case the hover icon stays on the
     * right.
     */
    private void moveHoverToPrefixIcon(List<ItemModel> mainList, IconItemModel hoverIcon, List<ItemModel> secondList) {
        if (CollectionUtils.isEmpty(mainList) || hoverIcon == null || hoverIcon.getPopover() == null) {
            return;
        }
        ItemModel first = mainList.get(0);
        if (!(first instanceof IconItemModel)) {
            return;
        }
        IconItemModel prefixIcon = (IconItemModel) first;
        String moreIcon = mapIconToMore(prefixIcon.getIconName());
        if (moreIcon == null) {
            return;
        }
        prefixIcon.setIconName(moreIcon);
        prefixIcon.setPopover(hoverIcon.getPopover());
        prefixIcon.addItemStyle("cursor", "pointer");
        // Removing the hover icon here is why callers run cardRowStyle after this call, because
        // the width split depends on what is left.
        if (secondList != null) {
            secondList.remove(hoverIcon);
        }
    }

    /**
     * Only the fail, remind and agree icons have "more" variants. The pass variant more_g.png is
     * also counted as a pass in createTotalRow, so moved pass rows are still counted.
     */
    private String mapIconToMore(String iconName) {
        if (iconName == null) {
            return null;
        }
        switch (iconName) {
            case "fail.png":
                return "more.png";
            case "remind_28_28.png":
                return "more_y.png";
            case "agree_13_13.png":
                return "more_g.png";
            default:
                return null;
        }
    }

    /**
     * Row for a linked bill or attachment result. Unlike the decision overload, it always gets a
     * highlight attribute (area_decision_matchRule) and adjust data judged by the pass flag, and
     * the plain data icon is always the move candidate.
     */
    private CardRowModel createCardRow(LinkUpBillResult linkUpBillResult, String areaPk, String decisionPk) {
        CardRowModel cardRowModel = new CardRowModel();
        cardRowModel.setDecisionId(decisionPk);
        cardRowModel.setRuleNo(String.valueOf(linkUpBillResult.getMatchRule()));
        List<ItemModel> mainList = new ArrayList<>();
        IconItemModel iconItemModel = createCardRowIcon(linkUpBillResult);
        if (iconItemModel != null) {
            mainList.add(iconItemModel);
        }

        String showText = linkUpBillResult.getShowText();


        TextItemModel mainDesc = new TextItemModel(showText);
        mainDesc.setItemStyle(this.createLineBreakStyle());
        mainList.add(mainDesc);
        cardRowModel.setMainDesc(mainList);

        // The attribute is set before fillAdjustByHighLight, which returns early without one.
        cardRowModel.setHighLightAttr(areaPk + "_" + decisionPk + "_" + linkUpBillResult.getMatchRule());
        this.fillAdjustByHighLight(cardRowModel, linkUpBillResult.getStatus(), linkUpBillResult.isPass());

        List<ItemModel> secondList = new ArrayList<>();
        if (linkUpBillResult.isAiParticipation()) {
            IconItemModel aiIconModel = new IconItemModel();
            aiIconModel.setIconName("ai90s.png");
            this.applyAiIconSize(aiIconModel);

            String title = ResManager.loadKDString("AI参与附件内容提取", "IDISchemaResultPCDataConvert_25", "data-idi-core", new Object[0]);
            aiIconModel.setTitle(title);
            secondList.add(aiIconModel);
        }
        IconItemModel iconModel = null;
        DecisionFrontEndResult frontEndResult = linkUpBillResult.getFrontEndResult();
        if (frontEndResult != null) {
            if (this.isHighLight) {
                this.increaseHighLightMesg(cardRowModel, frontEndResult);
            }
            PopoverModel popover = createCardPopover(frontEndResult);
            if (!StringUtils.isEmpty(frontEndResult.getHoverText())) {
                String content = frontEndResult.getHoverText();
                TextItemModel dataContent = new TextItemModel(content);
                if (popover != null) {
                    dataContent.addItemStyle("cursor", "pointer");
                    dataContent.addItemStyle("color", "#5582F3");
                    dataContent.setPopover(popover);
                }
                secondList.add(dataContent);
            } else {
                iconModel = new IconItemModel("attach_data.png");
                iconModel.setPopover(popover);
                secondList.add(iconModel);
            }
        }
        // The move runs before cardRowStyle, so a row whose only right item was the moved icon
        // ends up with the 91% full-width layout.
        this.moveHoverToPrefixIcon(mainList, iconModel, secondList);
        this.cardRowStyle(cardRowModel, iconModel, secondList);
        if (linkUpBillResult.isAiParticipation() && secondList.size() == 1) {
            IconItemModel aiIconModel = (IconItemModel) secondList.get(0);
            Map<String, String> itemStyle = new HashMap<>(10);
            itemStyle.put("margin-left", "4px");
            itemStyle.put("margin-right", "4px");
            aiIconModel.setItemStyle(itemStyle);
        }
        return cardRowModel;
    }

    /**
     * Overridable status icon for linked bill rows, with the same block.png default as the
     * decision form.
     */
    protected IconItemModel createCardRowIcon(LinkUpBillResult linkUpBillResult) {
        IconItemModel iconItemModel = new IconItemModel("block.png");
        String status = linkUpBillResult.getStatus();
        if (!StringUtils.isEmpty(status)) {
            iconItemModel.setIconName(getIcon(status));
        }
        return iconItemModel;
    }

    /**
     * Builds a carousel whose first item is the title row, with a grey total description when one
     * is present, followed by one column row per courier. Paging flags and styles are set only
     * when the courier list is non-empty.
     */
    private Carousel createCarousel(CourierDataResult courierDataResult, String decisionId) {
        List<Courier> courierList = courierDataResult.getCourierList();
        List<CardRowModel> rtn = new ArrayList<>(2);
        Carousel carousel = new Carousel();
        carousel.setItems(rtn);
        carousel.setDecisionId(decisionId);
        // Page size is fixed at 5 and applies to the courier rows; the title row is not counted in
        // the total.
        int size = 5;
        carousel.setSize(size);
        CardRowModel cardRowModel = new CardRowModel();
        cardRowModel.setDecisionId(decisionId);
        List<ItemModel> itemList = new ArrayList<>();
        TextItemModel titleModel = new TextItemModel(courierDataResult.getTitle());
        titleModel.addItemStyle("color", "#333333");
        itemList.add(titleModel);
        if (!StringUtils.isEmpty(courierDataResult.getTotalDesc())) {
            TextItemModel descModel = new TextItemModel();
            descModel.addItemStyle("font-size", "10px");
            descModel.addItemStyle("color", "#98A1A8");
            descModel.addItemStyle("margin-left", "4px");
            descModel.setContent(courierDataResult.getTotalDesc());
            itemList.add(descModel);
        }
        cardRowModel.setMainDesc(itemList);
        cardRowModel.addMainStyle("width", "80%");
        rtn.add(cardRowModel);
        if (courierList != null && !courierList.isEmpty()) {
            int total = courierList.size();


            for (Courier courier : courierList) {
                cardRowModel = new CardRowModel();
                cardRowModel.setDecisionId(decisionId);
                List<ItemModel> mainList = new ArrayList<>(2);
                ItemModel company = new TextItemModel(courier.getCompany());
                company.addItemStyle("color", "#333333");
                company.addItemStyle("font-size", "12px");
                mainList.add(company);
                ItemModel order = new TextItemModel(courier.getOrder());
                if (courier.isSuccess()) {
                    order.addItemStyle("color", "#5582F3");
                } else {
                    order.addItemStyle("color", "#666666");
                }
                order.addItemStyle("cursor", "default");
                order.addItemStyle("font-size", "12px");
                order.addItemStyle("margin-left", "6px");
                //物流轨迹的弹出表格
                List<TableLineNodeModel> orderTableLine = createTableLine(courier.getTableLine(), true);
                if (orderTableLine != null) {
                    PopoverModel pm = new PopoverModel();
                    pm.setTableLineNodeList(orderTableLine);
                    order.setPopover(pm);
                }

                mainList.add(order);
                cardRowModel.setMainDesc(mainList);
                cardRowModel.addMainStyle("flex-direction", "row");
                cardRowModel.addMainStyle("align-items", "flex-start");

                List<ItemModel> secondList = new ArrayList<>(1);
                ItemModel time = new TextItemModel(courier.getTimeDesc());
                time.addItemStyle("color", "#98A1A8");
                time.addItemStyle("font-size", "12px");
                secondList.add(time);

                cardRowModel.setSecondDesc(secondList);
                cardRowModel.addSecondStyle("margin-top", "4px");

                cardRowModel.addRowStyle("flex-direction", "column");
                cardRowModel.addRowStyle("align-items", "flex-start");
                cardRowModel.addRowStyle("padding-bottom", "8px");
                rtn.add(cardRowModel);
            }
            // Ceiling division: 12 couriers give 3 pages and 10 give 2.
            int pageCount = total % size != 0 ? total / size + 1 : total / size;
            // pageCount is at least 1 whenever this block runs, so next, previous and page flags
            // are all true together.
            boolean isMore = pageCount > 0;
            carousel.setPage(pageCount);
            carousel.setHasNext(isMore);

            carousel.addNextStyle("width", "18px");
            carousel.addNextStyle("height", "40px");
            carousel.addNextStyle("background-color", "#F6F7F9");
            carousel.addNextStyle("cursor", "pointer");
            carousel.setHasPage(isMore);
            carousel.setHasPrevious(isMore);
            carousel.addPreviousStyle("width", "18px");
            carousel.addPreviousStyle("height", "40px");
            carousel.addPreviousStyle("background-color", "#F6F7F9");
            carousel.addPreviousStyle("cursor", "pointer");

            carousel.addPageWrapperStyle("height", "280px");
            carousel.addPageWrapperStyle("width", "100%");
            carousel.addPageWrapperStyle("background-color", "#ffffff");
            carousel.addPageWrapperStyle("overflow", "hidden");
            carousel.addPageNumberStyle("text-align", "center");
        }
        return carousel;
    }


    /**
     * 功能描述: 生成节点时间线模型，节点为空时返回 null
     */
    private List<TableLineNodeModel> createTableLine(List<TableLineNode> tableLineNodes, boolean isPopover) {
        // Returns null for a null or empty node list; createBillFlow checks emptiness itself and
        // createCarousel checks for null.
        if (tableLineNodes == null || tableLineNodes.isEmpty()) {
            return null;
        }
        List<TableLineNodeModel> list = new ArrayList<>(tableLineNodes.size());

        for (TableLineNode node : tableLineNodes) {
            TableLineNodeModel nodeModel = new TableLineNodeModel();
            NodeStatusEnum nodeStatus = node.getStatus();
            // The node icon comes from the node status. Statuses other than PAST, NOW and FUTURE
            // map to a null icon name.
            IconItemModel imgModel = new IconItemModel(this.getTableNodeIcon(nodeStatus));
            nodeModel.setImgModel(imgModel);
            imgModel.addItemStyle("width", "18px");
            TextItemModel titleModel = new TextItemModel(node.getTitle());
            titleModel.addItemStyle("color", "#333333");
            titleModel.addItemStyle("font-size", "12px");
            nodeModel.setTitleModel(titleModel);

            List<HoverContent> titleDescriptList = node.getTitleDescrpt();
            if (titleDescriptList != null && !titleDescriptList.isEmpty()) {
                List<TextItemModel> titleDescrptModels = new ArrayList<>(titleDescriptList.size());
                nodeModel.setTitleDescrptModels(titleDescrptModels);
                for (HoverContent hc : titleDescriptList) {
                    TextItemModel titleDescModel = new TextItemModel(hc.getContent());
                    titleDescModel.addItemStyle("color", "#98A1A8");
                    Map<String, Object> colorMap = hc.getData();
                    // A "color" entry in the content's data overrides the default grey; its value
                    // is used through String.valueOf.
                    Object color = colorMap != null && !colorMap.isEmpty() ? colorMap.get("color") : null;
                    if (color != null) {
                        titleDescModel.addItemStyle("color", String.valueOf(color));
                    }
                    titleDescrptModels.add(titleDescModel);
                }
                nodeModel.addTitleDescrptWrapperStyle("display", "flex");
                nodeModel.addTitleDescrptWrapperStyle("flex-grow", "1");
                nodeModel.addTitleDescrptWrapperStyle("justify-content", "flex-end");
            }

            nodeModel.addHeaderWrapperStyle("display", "flex");
            // The connecting line is coloured only when a line status is set; its width, height
            // and margins are applied either way.
            if (node.getLineStatus() != null) {
                nodeModel.addLineStatusStyle("background", this.getTableLineColor(node.getLineStatus()));
            }
            nodeModel.addLineStatusStyle("width", "1px");
            nodeModel.addLineStatusStyle("height", "100%");
            nodeModel.addLineStatusStyle("margin-left", "7px");
            nodeModel.addLineStatusStyle("min-height", "12px");


            nodeModel.addLineCardWrapperStyle("background", "#F8F9FB");
            nodeModel.addLineCardWrapperStyle("margin-left", "6px");
            nodeModel.addLineCardWrapperStyle("margin-top", "4px");
            nodeModel.addLineCardWrapperStyle("margin-bottom", "12px");
            nodeModel.addLineCardWrapperStyle("width", "100%");

            List<LineCard> lineCards = node.getCardList();

            if (lineCards != null && !lineCards.isEmpty()) {
                LineCard lc;

                for (int i = 0; i < lineCards.size(); i++) {
                    lc = lineCards.get(i);

                    List<HoverContent> titles = lc.getLeftText();
                    List<List<HoverContent>> valueOrDescList = lc.getRightText();

                    // Cards without left texts are skipped, but the index keeps counting, so the
                    // border rule below depends on list position.
                    if (titles == null || titles.isEmpty()) {
                        continue;
                    }
                    LineCardModel lcm = new LineCardModel();
                    lcm.addLineCardStyle("background", "#F8F9FB");
                    lcm.addLineCardStyle("padding-top", "4px");
                    lcm.addLineCardStyle("padding-bottom", "4px");
                    lcm.addLineCardStyle("padding-left", "6px");
                    // Cards at index 2 and later get a top border; the first two do not.
                    if (i > 1) {
                        lcm.addLineCardStyle("border-top-color", "#E6E8EE");
                        lcm.addLineCardStyle("border-top-width", "1px");
                        lcm.addLineCardStyle("border-top-style", "solid");
                    }
                    for (int j = 0; j < titles.size(); j++) {
                        HoverContent rowHoverContent = titles.get(j);
                        // Right-side values are matched to titles by index; a title without a
                        // matching list, or an empty one, shows only the title.
                        List<HoverContent> valueOrDescs = valueOrDescList != null && valueOrDescList.size() > j ? valueOrDescList.get(j) : null;


                        LineCardRowModel rowModel = new LineCardRowModel();
                        TextItemModel rowTitleModel = new TextItemModel(rowHoverContent.getContent());

                        rowTitleModel.addItemStyle("color", "#666666");
                        rowTitleModel.addItemStyle("font-size", "12px");
                        rowTitleModel.addItemStyle("text-overflow", "inherit");
                        rowTitleModel.addItemStyle("white-space", "inherit");

                        rowModel.addRowStyle("padding-bottom", "4px");
                        // Popover timelines give the title 90% of the row, while inline ones give
                        // it 40%.
                        rowModel.addLeftStyle("width", isPopover ? "90%" : "40%");
                        rowModel.addLeftStyle("text-align", "left");
                        rowModel.setLeftModel(rowTitleModel);
                        if (valueOrDescs != null && !valueOrDescs.isEmpty()) {

                            for (HoverContent hc : valueOrDescs) {
                                if (HoverContent.ContentType.HREF == hc.getType()
                                        || HoverContent.ContentType.CHAT == hc.getType()) {
                                    rowModel.addRightModels(new HrefItemModel(hc.getContent(), hc.getData()));
                                } else {
                                    TextItemModel rowValueOrDescModel = new TextItemModel(hc.getContent());
                                    rowValueOrDescModel.addItemStyle("color", "#333333");
                                    rowValueOrDescModel.addItemStyle("font-size", "12px");
                                    Map<String, Object> colorMap = hc.getData();
                                    Object color = colorMap != null && !colorMap.isEmpty() ? colorMap.get("color") : null;
                                    if (color != null) {
                                        rowValueOrDescModel.addItemStyle("color", String.valueOf(color));
                                    }
                                    rowModel.addRightModels(rowValueOrDescModel);
                                }
                            }
                        }
                        rowModel.addRightStyle("width", "60%");
                        rowModel.addRightStyle("text-align", "right");
                        rowModel.addRightStyle("display", "flex");
                        rowModel.addRightStyle("justify-content", "flex-end");
                        rowModel.addRightStyle("flex-grow", "1");

                        rowModel.addRowStyle("display", "flex");
                        rowModel.addRowStyle("flex-direction", "row");

                        lcm.addlineRows(rowModel);
                    }
                    nodeModel.addLineCard(lcm);
                }
            }
            list.add(nodeModel);

        }
        return list;
    }

    /**
     * Returns a new table of failure reason, image number and invoice number, with one row per
     * failed invoice under each error code. The passed-in hoverContent is not read, so the
     * caller's table is replaced.
     */
    public List<List<HoverContent>> addFailureInvoiceHoverContent(List<List<HoverContent>> hoverContent, Map<String, List<InvoiceFailureEntity>> invoiceFailureMap) {
        List<HoverContent> title = new ArrayList<>();

        List<List<HoverContent>> newHoverContent = new ArrayList<>();

        title.add(HoverContent.createTitle(ResManager.loadKDString("失败原因", "IDISchemaResultPCDataConvert_15", "data-idi-core", new Object[0])));
        title.add(HoverContent.createTitle(ResManager.loadKDString("影像编号", "IDISchemaResultPCDataConvert_8", "data-idi-core", new Object[0])));
        title.add(HoverContent.createTitle(ResManager.loadKDString("发票号码", "IDISchemaResultPCDataConvert_7", "data-idi-core", new Object[0])));
        newHoverContent.add(title);


        for (Map.Entry<String, List<InvoiceFailureEntity>> invoiceFailureEntry : invoiceFailureMap.entrySet()) {
            String errorCode = invoiceFailureEntry.getKey();
            List<InvoiceFailureEntity> invoiceFailureEntityList = invoiceFailureEntry.getValue();
            // The error code is resolved through InvoiceCloudCodeType, and that message is
            // repeated on every row in the group.
            String errorMessage = InvoiceCloudCodeType.typeToCloudCodeType(errorCode).getErrorMessage();

            for (int i = 0; i < invoiceFailureEntityList.size(); i++) {
                List<HoverContent> rowHoverContentList = new ArrayList<>(invoiceFailureEntityList.size());

                rowHoverContentList.add(HoverContent.createText(errorMessage));
                rowHoverContentList.add(HoverContent.createText(invoiceFailureEntityList.get(i).getImageNumber()));
                rowHoverContentList.add(HoverContent.createText(invoiceFailureEntityList.get(i).getInvoiceNo()));
                newHoverContent.add(rowHoverContentList);
            }
        }
        return newHoverContent;
    }

    /**
     * Maps node status to an icon name and returns null for any other value.
     */
    private String getTableNodeIcon(NodeStatusEnum nodeStatus) {
        switch (nodeStatus) {
            case PAST:
                return "agree_13_13.png";
            case NOW:
                return "running.png";
            case FUTURE:
                return "end.png";

        }
        return null;
    }

    /**
     * COMPLETE gives green, PLAN gives grey, and anything else gives null.
     */
    private String getTableLineColor(NodeLineStatusEnum nodeLineStatus) {
        switch (nodeLineStatus) {
            case COMPLETE:
                return "#26B175";
            case PLAN:
                return "#CCCCCC";

        }
        return null;
    }

    /**
     * Returns a new wrapping style map on each call when line breaking is on, or null otherwise.
     * Callers pass the result to setItemStyle, which replaces the item's styles.
     */
    private Map<String, String> createLineBreakStyle() {
        if (isLineBreak) {
            Map<String, String> styleMap = new HashMap<>(5);
            styleMap.put("overflow-wrap", "break-word");
            styleMap.put("WORD-BREAK", "break-all");
            styleMap.put("overflow", "visible");
            styleMap.put("text-overflow", "clip");
            styleMap.put("white-space", "normal");
            return styleMap;
        }
        return null;
    }
}
