/*
 * One node of a timeline, as used by BillFlowModel and PopoverModel: a status icon, a title, a
 * list of descriptions to its right, and cards under the node. The icon, title and descriptions
 * are set whole. The cards and the four wrapper and line styles are added one at a time into
 * collections created on first use. Getters return those live collections, or null when nothing
 * was added.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 节点时间线中的一个节点：状态图标、标题、标题描述和节点下的卡片
 */
public class TableLineNodeModel {

    /**
     * 节点状态图标
     */
    private IconItemModel imgModel;

    private TextItemModel titleModel;

    /**
     * 标题右侧的描述
     */
    private List<TextItemModel> titleDescrptModels;

    /**
     * 节点卡片，首次添加时创建
     */
    private List<LineCardModel> lineCards;

    private Map<String, String> titleDescrptWrapperStyle;

    private Map<String, String> headerWrapperStyle;

    /**
     * 节点连线样式
     */
    private Map<String, String> lineStatusStyle;

    private Map<String, String> lineCardWrapperStyle;

    public IconItemModel getImgModel() {
        return imgModel;
    }

    /**
     * The icon is a full IconItemModel, so its own image style and hover title travel with the
     * node.
     */
    public void setImgModel(IconItemModel imgModel) {
        this.imgModel = imgModel;
    }

    public TextItemModel getTitleModel() {
        return titleModel;
    }

    public void setTitleModel(TextItemModel titleModel) {
        this.titleModel = titleModel;
    }

    public List<TextItemModel> getTitleDescrptModels() {
        return titleDescrptModels;
    }

    /**
     * The description list is stored as given, not copied, so later changes by the caller show
     * here.
     */
    public void setTitleDescrptModels(List<TextItemModel> titleDescrptModels) {
        this.titleDescrptModels = titleDescrptModels;
    }

    /**
     * Cards are kept in the order they are added.
     */
    public void addLineCard(LineCardModel lineCard) {
        if (lineCards == null) {
            lineCards = new ArrayList<>();
        }
        lineCards.add(lineCard);
    }

    public List<LineCardModel> getLineCards() {
        return lineCards;
    }

    /**
     * The description and header wrapper maps start with capacity 4, and the line status and card
     * wrapper maps with 8. In each map, a repeated key overwrites the previous value.
     */
    public void addTitleDescrptWrapperStyle(String key, String value) {
        if (titleDescrptWrapperStyle == null) {
            titleDescrptWrapperStyle = new HashMap<>(4);
        }
        titleDescrptWrapperStyle.put(key, value);
    }

    public Map<String, String> getTitleDescrptWrapperStyle() {
        return titleDescrptWrapperStyle;
    }

    public void addHeaderWrapperStyle(String key, String value) {
        if (headerWrapperStyle == null) {
            headerWrapperStyle = new HashMap<>(4);
        }
        headerWrapperStyle.put(key, value);
    }

    public Map<String, String> getHeaderWrapperStyle() {
        return headerWrapperStyle;
    }

    public void addLineStatusStyle(String key, String value) {
        if (lineStatusStyle == null) {
            lineStatusStyle = new HashMap<>(8);
        }
        lineStatusStyle.put(key, value);
    }

    public Map<String, String> getLineStatusStyle() {
        return lineStatusStyle;
    }

    public void addLineCardWrapperStyle(String key, String value) {
        if (lineCardWrapperStyle == null) {
            lineCardWrapperStyle = new HashMap<>(8);
        }
        lineCardWrapperStyle.put(key, value);
    }

    public Map<String, String> getLineCardWrapperStyle() {
        return lineCardWrapperStyle;
    }
}
