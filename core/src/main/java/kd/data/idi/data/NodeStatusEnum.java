package kd.data.idi.data;

/**
 * 时间线节点状态
 */
public enum NodeStatusEnum {
    // 已完成
    PAST,
    // 当前
    NOW,
    // 未开始
    FUTURE
}
