/*
 * One popover row: items appended by addItem and kept in call order, plus a row style map. Both
 * are created on their first add, so getPopoverRow returns null for a row that never received an
 * item.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 气泡中的一行
 */
public class PopoverRowModel {

    /**
     * 行内元素，首次添加时创建
     */
    private List<ItemModel> popoverRow;

    /**
     * 行样式，首次添加时创建
     */
    private Map<String, String> popoverRowStyle;

    public void addItem(ItemModel item) {
        if (popoverRow == null) {
            popoverRow = new ArrayList<>();
        }
        popoverRow.add(item);
    }

    public List<ItemModel> getPopoverRow() {
        return popoverRow;
    }

    public void addPopoverRowStyle(String key, String value) {
        if (popoverRowStyle == null) {
            popoverRowStyle = new HashMap<>(4);
        }
        popoverRowStyle.put(key, value);
    }

    public Map<String, String> getPopoverRowStyle() {
        return popoverRowStyle;
    }
}
