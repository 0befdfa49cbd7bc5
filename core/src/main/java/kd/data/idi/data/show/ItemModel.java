/*
 * Shared base for display items. Each subclass returns its own fixed type string (for example
 * "href" or "icon") and inherits an item style map and an optional popover.
 */
package kd.data.idi.data.show;

import java.util.HashMap;
import java.util.Map;

/**
 * 展示元素基类：样式与气泡，type 区分元素种类供前端渲染
 */
public abstract class ItemModel {

    /**
     * 元素样式，首次添加时创建
     */
    private Map<String, String> itemStyle;

    /**
     * 悬浮气泡
     */
    private PopoverModel popover;

    /**
     * 元素种类
     */
    public abstract String getType();

    public void addItemStyle(String key, String value) {
        if (itemStyle == null) {
            itemStyle = new HashMap<>(8);
        }
        itemStyle.put(key, value);
    }

    public Map<String, String> getItemStyle() {
        return itemStyle;
    }

    /**
     * Replaces the whole map, including one built by earlier addItemStyle calls. Passing null
     * makes the next add start a fresh map.
     */
    public void setItemStyle(Map<String, String> itemStyle) {
        this.itemStyle = itemStyle;
    }

    public PopoverModel getPopover() {
        return popover;
    }

    public void setPopover(PopoverModel popover) {
        this.popover = popover;
    }
}
