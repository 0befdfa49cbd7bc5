/*
 * Collects what one insight card area shows: plain rows, and optionally a carousel, an
 * upstream/downstream bill flow, statistics and indicator queries, plus a title, a button and a
 * style. Single-valued parts are set directly. The statistic, indicator and style collections
 * start as null and are created by their first add call, so a null collection means nothing of
 * that kind was added. isEmpty relies on this to tell whether the card has any content to show.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 洞察卡片：一个区域的展示内容
 */
public class CardModel {

    /**
     * 区域标识
     */
    private String id;

    private String title;

    /**
     * 卡片类别，如 news、timeline
     */
    private String name;

    /**
     * 卡片按钮标题
     */
    private String buttonTitle;

    /**
     * 卡片按钮数据（JSON）
     */
    private String buttonData;

    /**
     * 物流轮播
     */
    private Carousel carousel;

    /**
     * 上下游单据节点
     */
    private BillFlowModel billFlowModel;

    /**
     * 数据统计，首次添加时创建
     */
    private List<StatisticModel> statisticModelList;

    /**
     * 指标查询，首次添加时创建
     */
    private List<FasindexModel> fasindexModelList;

    /**
     * 卡片行
     */
    private List<CardRowModel> entity;

    private Map<String, String> cardStyle;

    /**
     * 没有行、轮播、节点、统计和指标时为空卡片
     */
    public boolean isEmpty() {
        // Title, button and style are not checked, so a card with only a title still counts as
        // empty. An empty row list counts the same as none. The statistic and indicator lists are
        // tested only for null, because their add methods create them and add to them in one step.
        return (entity == null || entity.isEmpty())
                && carousel == null
                && billFlowModel == null
                && statisticModelList == null
                && fasindexModelList == null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public void setButtonTitle(String buttonTitle) {
        this.buttonTitle = buttonTitle;
    }

    public String getButtonData() {
        return buttonData;
    }

    public void setButtonData(String buttonData) {
        this.buttonData = buttonData;
    }

    public Carousel getCarousel() {
        return carousel;
    }

    public void setCarousel(Carousel carousel) {
        this.carousel = carousel;
    }

    public BillFlowModel getBillFlowModel() {
        return billFlowModel;
    }

    public void setBillFlowModel(BillFlowModel billFlowModel) {
        this.billFlowModel = billFlowModel;
    }

    public void addStatisticModel(StatisticModel statisticModel) {
        if (statisticModelList == null) {
            // Initial capacity 2 only presizes the backing array; the list grows beyond it as
            // needed.
            statisticModelList = new ArrayList<>(2);
        }
        statisticModelList.add(statisticModel);
    }

    public List<StatisticModel> getStatisticModelList() {
        return statisticModelList;
    }

    public void addFasindexModel(FasindexModel fasindexModel) {
        if (fasindexModelList == null) {
            fasindexModelList = new ArrayList<>(2);
        }
        fasindexModelList.add(fasindexModel);
    }

    public List<FasindexModel> getFasindexModelList() {
        return fasindexModelList;
    }

    public List<CardRowModel> getEntity() {
        return entity;
    }

    public void setEntity(List<CardRowModel> entity) {
        this.entity = entity;
    }

    /**
     * Putting an existing key again replaces its value.
     */
    public void addCardStyle(String key, String value) {
        if (cardStyle == null) {
            cardStyle = new HashMap<>(8);
        }
        cardStyle.put(key, value);
    }

    public Map<String, String> getCardStyle() {
        return cardStyle;
    }
}
