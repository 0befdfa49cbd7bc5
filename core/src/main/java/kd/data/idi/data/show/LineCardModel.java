/*
 * Card under a timeline node, made of rows added one at a time plus a style map. Both the row list
 * and the map stay null until their first add, so a card that never got rows returns null from
 * getLineRows rather than an empty list.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 时间线节点下的卡片
 */
public class LineCardModel {

    /**
     * 卡片行，首次添加时创建
     */
    private List<LineCardRowModel> lineRows;

    private Map<String, String> lineCardStyle;

    public void addlineRows(LineCardRowModel lineRow) {
        if (lineRows == null) {
            lineRows = new ArrayList<>();
        }
        lineRows.add(lineRow);
    }

    public List<LineCardRowModel> getLineRows() {
        return lineRows;
    }

    public void addLineCardStyle(String key, String value) {
        if (lineCardStyle == null) {
            lineCardStyle = new HashMap<>(8);
        }
        lineCardStyle.put(key, value);
    }

    public Map<String, String> getLineCardStyle() {
        return lineCardStyle;
    }
}
