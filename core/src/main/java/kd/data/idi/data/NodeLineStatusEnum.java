package kd.data.idi.data;

/**
 * 时间线连线状态
 */
public enum NodeLineStatusEnum {
    // 已完成
    COMPLETE,
    // 计划
    PLAN
}
