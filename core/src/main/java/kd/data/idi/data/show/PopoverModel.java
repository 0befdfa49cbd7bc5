/*
 * Content of a hover popover: either rows of items added one by one, or a whole node timeline,
 * such as a logistics track, set at once. Nothing stops both from being filled, and the row list
 * stays null until the first addRowItem.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.List;

/**
 * 悬浮气泡：若干行元素，或一条节点时间线
 */
public class PopoverModel {

    /**
     * 气泡行，首次添加时创建
     */
    private List<PopoverRowModel> popoverItemList;

    /**
     * 节点时间线（如物流轨迹）
     */
    private List<TableLineNodeModel> tableLineNodeList;

    public void addRowItem(PopoverRowModel row) {
        if (popoverItemList == null) {
            popoverItemList = new ArrayList<>();
        }
        popoverItemList.add(row);
    }

    public List<PopoverRowModel> getPopoverItemList() {
        return popoverItemList;
    }

    public List<TableLineNodeModel> getTableLineNodeList() {
        return tableLineNodeList;
    }

    public void setTableLineNodeList(List<TableLineNodeModel> tableLineNodeList) {
        this.tableLineNodeList = tableLineNodeList;
    }
}
