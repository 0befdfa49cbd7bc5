/*
 * Holds the tracking result for one shipment: the carrier, the tracking number, a success flag, a
 * time note, and the tracking steps as TableLineNode entries.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 一个快递单的物流信息
 */
public class Courier {

    /**
     * 快递公司
     */
    private String company;

    /**
     * 快递单号
     */
    private String order;

    /**
     * 是否查询成功
     */
    private boolean success;

    /**
     * 时间说明
     */
    private String timeDesc;

    /**
     * 物流轨迹
     */
    private List<TableLineNode> tableLine;

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    /**
     * Defaults to false, so a Courier that is never marked successful reads as failed.
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getTimeDesc() {
        return timeDesc;
    }

    public void setTimeDesc(String timeDesc) {
        this.timeDesc = timeDesc;
    }

    /**
     * Null until setTableLine is called; no empty list is created by default.
     */
    public List<TableLineNode> getTableLine() {
        return tableLine;
    }

    public void setTableLine(List<TableLineNode> tableLine) {
        this.tableLine = tableLine;
    }
}
