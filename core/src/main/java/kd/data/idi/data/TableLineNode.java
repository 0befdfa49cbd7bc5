/*
 * One node of a timeline: its status, title, optional colored description, the state of its
 * connecting line, and its cards.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 时间线节点
 */
public class TableLineNode {

    /**
     * 节点状态
     */
    private NodeStatusEnum status;

    /**
     * 标题
     */
    private String title;

    /**
     * 标题说明，data中可带color
     */
    private List<HoverContent> titleDescrpt;

    /**
     * 连线状态，可为空
     */
    private NodeLineStatusEnum lineStatus;

    /**
     * 节点卡片
     */
    private List<LineCard> cardList;

    public NodeStatusEnum getStatus() {
        return status;
    }

    /**
     * status uses NodeStatusEnum (PAST, NOW, FUTURE) while lineStatus uses NodeLineStatusEnum
     * (COMPLETE, PLAN); the two are set independently.
     */
    public void setStatus(NodeStatusEnum status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<HoverContent> getTitleDescrpt() {
        return titleDescrpt;
    }

    public void setTitleDescrpt(List<HoverContent> titleDescrpt) {
        this.titleDescrpt = titleDescrpt;
    }

    public NodeLineStatusEnum getLineStatus() {
        return lineStatus;
    }

    /**
     * lineStatus may be left null; nothing here fills in a default.
     */
    public void setLineStatus(NodeLineStatusEnum lineStatus) {
        this.lineStatus = lineStatus;
    }

    public List<LineCard> getCardList() {
        return cardList;
    }

    public void setCardList(List<LineCard> cardList) {
        this.cardList = cardList;
    }
}
