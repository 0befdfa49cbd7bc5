package kd.data.idi.data.show;

/**
 * 时间线节点位置标记
 */
public enum TimeLineFlag {
    /**
     * 第一个节点
     */
    First,
    /**
     * 最后一个节点
     */
    Lastest
}
