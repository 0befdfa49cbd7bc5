/*
 * Row inside a timeline card, with one text item on the left and any number of items on the right.
 * The row as a whole and each side are styled by their own map. The right-side list and all three
 * maps are created by their first add call and read as null until then, while the left item is set
 * directly.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 时间线卡片中的一行：左侧标题，右侧取值
 */
public class LineCardRowModel {

    private TextItemModel leftModel;

    /**
     * 右侧元素，首次添加时创建
     */
    private List<ItemModel> rightModels;

    private Map<String, String> rowStyle;

    private Map<String, String> leftStyle;

    private Map<String, String> rightStyle;

    public TextItemModel getLeftModel() {
        return leftModel;
    }

    public void setLeftModel(TextItemModel leftModel) {
        this.leftModel = leftModel;
    }

    public void addRightModels(ItemModel rightModel) {
        if (rightModels == null) {
            rightModels = new ArrayList<>();
        }
        rightModels.add(rightModel);
    }

    public List<ItemModel> getRightModels() {
        return rightModels;
    }

    public void addRowStyle(String key, String value) {
        if (rowStyle == null) {
            rowStyle = new HashMap<>(4);
        }
        rowStyle.put(key, value);
    }

    public Map<String, String> getRowStyle() {
        return rowStyle;
    }

    public void addLeftStyle(String key, String value) {
        if (leftStyle == null) {
            leftStyle = new HashMap<>(4);
        }
        leftStyle.put(key, value);
    }

    public Map<String, String> getLeftStyle() {
        return leftStyle;
    }

    /**
     * The right-side style map starts larger (8) than the row and left maps (4). Capacity only
     * presizes the map, and any number of keys still fit.
     */
    public void addRightStyle(String key, String value) {
        if (rightStyle == null) {
            rightStyle = new HashMap<>(8);
        }
        rightStyle.put(key, value);
    }

    public Map<String, String> getRightStyle() {
        return rightStyle;
    }
}
