/*
 * Makes one node of a timeline: it reuses the text content of TextItemModel but reports the kind
 * "timeline" and also carries a sequence number and a first/last flag, and id stays 0 until setId
 * is called.
 */
package kd.data.idi.data.show;

/**
 * 时间线元素
 */
public class TimeLineItemModel extends TextItemModel {

    /**
     * 节点序号
     */
    private int id;

    /**
     * 首尾标记，中间节点为空
     */
    private TimeLineFlag flag;

    public TimeLineItemModel(String content) {
        super(content);
    }

    @Override
    public String getType() {
        return "timeline";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public TimeLineFlag getFlag() {
        return flag;
    }

    public void setFlag(TimeLineFlag flag) {
        this.flag = flag;
    }
}
