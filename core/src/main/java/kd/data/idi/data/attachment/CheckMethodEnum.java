package kd.data.idi.data.attachment;

/**
 * 附件检查方式
 */
public enum CheckMethodEnum {
    // 智能附件服务（fgptas）
    FGPTAS
}
