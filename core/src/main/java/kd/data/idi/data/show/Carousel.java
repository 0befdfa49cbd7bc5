/*
 * Paged list of card rows for one decision item, together with the paging state and the styles of
 * the paging controls. Size, page and the three has-flags are plain values set by the builder.
 * None of them is derived from the items here, so keeping them consistent with the item list is up
 * to the code that fills it. The four style maps are created on their first add.
 */
package kd.data.idi.data.show;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 轮播：分页展示的卡片行（如物流单号）
 */
public class Carousel {

    /**
     * 轮播行，第一行为标题
     */
    private List<CardRowModel> items;

    /**
     * 决策项标识
     */
    private String decisionId;

    /**
     * 每页条数
     */
    private int size;

    /**
     * 页数
     */
    private int page;

    private boolean hasNext;

    private boolean hasPage;

    private boolean hasPrevious;

    private Map<String, String> nextStyle;

    private Map<String, String> previousStyle;

    private Map<String, String> pageWrapperStyle;

    private Map<String, String> pageNumberStyle;

    public List<CardRowModel> getItems() {
        return items;
    }

    public void setItems(List<CardRowModel> items) {
        this.items = items;
    }

    public String getDecisionId() {
        return decisionId;
    }

    public void setDecisionId(String decisionId) {
        this.decisionId = decisionId;
    }

    /**
     * Size and page are ints that default to 0 when never set, and nothing ties them to the number
     * of items.
     */
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * The flag getters use the isHasX form, so bean-style introspection derives the property names
     * hasNext, hasPage and hasPrevious from them.
     */
    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public boolean isHasPage() {
        return hasPage;
    }

    public void setHasPage(boolean hasPage) {
        this.hasPage = hasPage;
    }

    public boolean isHasPrevious() {
        return hasPrevious;
    }

    public void setHasPrevious(boolean hasPrevious) {
        this.hasPrevious = hasPrevious;
    }

    /**
     * All four style maps are created on the first add, and a repeated key replaces the old value.
     * The page-number map starts with capacity 2, the others with 4.
     */
    public void addNextStyle(String key, String value) {
        if (nextStyle == null) {
            nextStyle = new HashMap<>(4);
        }
        nextStyle.put(key, value);
    }

    public Map<String, String> getNextStyle() {
        return nextStyle;
    }

    public void addPreviousStyle(String key, String value) {
        if (previousStyle == null) {
            previousStyle = new HashMap<>(4);
        }
        previousStyle.put(key, value);
    }

    public Map<String, String> getPreviousStyle() {
        return previousStyle;
    }

    public void addPageWrapperStyle(String key, String value) {
        if (pageWrapperStyle == null) {
            pageWrapperStyle = new HashMap<>(4);
        }
        pageWrapperStyle.put(key, value);
    }

    public Map<String, String> getPageWrapperStyle() {
        return pageWrapperStyle;
    }

    public void addPageNumberStyle(String key, String value) {
        if (pageNumberStyle == null) {
            pageNumberStyle = new HashMap<>(2);
        }
        pageNumberStyle.put(key, value);
    }

    public Map<String, String> getPageNumberStyle() {
        return pageNumberStyle;
    }
}
