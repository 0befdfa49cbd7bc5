package kd.data.idi.data.attachment;

/**
 * 附件检查类型
 */
public enum CheckAttachmentTypeEnum {
    // 检查附件是否存在
    CHECKEXISTS,
    // 检查附件内容
    CHECKBILLCONTENT,
    // 检查附件名称
    CHECKFILENAME
}
