/*
 * Maps invoice-cloud error codes to localized messages. Only OTHER is declared, with a null code,
 * and every lookup falls back to it.
 */
package kd.data.idi.data;

import kd.data.idi.constant.MultiLangEnumBridge;

/**
 * 发票云查验错误码
 */
public enum InvoiceCloudCodeType {
    // 其它查验失败
    OTHER(null, new MultiLangEnumBridge("发票查验失败", "InvoiceCloudCodeType_0", "data-idi-core"));

    /**
     * 错误码
     */
    private String code;

    private MultiLangEnumBridge bridge;

    InvoiceCloudCodeType(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * 错误信息，按当前语言加载
     */
    public String getErrorMessage() {
        // The text is resolved through the bridge on each call, so it follows the current
        // language.
        return bridge.loadKDString();
    }

    /**
     * 根据错误码取类型，未登记的错误码为OTHER
     */
    public static InvoiceCloudCodeType typeToCloudCodeType(String errorCode) {
        if (errorCode != null) {
            for (InvoiceCloudCodeType e : values()) {
                // errorCode.equals(null) is false, so OTHER's null code never matches here.
                // Unknown codes and null input both reach the OTHER fallback.
                if (errorCode.equals(e.code)) {
                    return e;
                }
            }
        }
        return OTHER;
    }
}
