/*
 * Bundles the courier results for a bill: a title, a summary line, and one Courier per shipment in
 * list order.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 物流信息查询结果
 */
public class CourierDataResult {

    /**
     * 标题
     */
    private String title;

    /**
     * 汇总说明
     */
    private String totalDesc;

    /**
     * 各快递单的物流信息
     */
    private List<Courier> courierList;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTotalDesc() {
        return totalDesc;
    }

    public void setTotalDesc(String totalDesc) {
        this.totalDesc = totalDesc;
    }

    public List<Courier> getCourierList() {
        return courierList;
    }

    /**
     * The list is stored as given. A null list means no shipments were set.
     */
    public void setCourierList(List<Courier> courierList) {
        this.courierList = courierList;
    }
}
