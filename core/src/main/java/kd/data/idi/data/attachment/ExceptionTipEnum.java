/*
 * Abnormal cases of an attachment check, each carrying a multilingual description.
 */
package kd.data.idi.data.attachment;

import kd.data.idi.constant.MultiLangEnumBridge;

/**
 * 附件检查的异常情况
 */
public enum ExceptionTipEnum {
    // 附件不存在
    NOEXISTS(new MultiLangEnumBridge("附件不存在", "ExceptionTipEnum_0", "data-idi-core")),
    // 未匹配检查规则
    NO_MATCH_RULE(new MultiLangEnumBridge("未匹配检查规则", "ExceptionTipEnum_1", "data-idi-core")),
    // 不满足启动条件
    NO_MATCH_START(new MultiLangEnumBridge("不满足启动条件", "ExceptionTipEnum_2", "data-idi-core"));

    private MultiLangEnumBridge bridge;

    ExceptionTipEnum(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * 异常情况的描述，按当前语言加载
     */
    public String convertDescription() {
        // The description is loaded through the bridge on every call rather than cached in the
        // enum.
        return bridge.loadKDString();
    }
}
