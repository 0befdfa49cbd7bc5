/*
 * Keeps an enum label's default text together with its resource id and system type so the label
 * can be translated.
 */
package kd.data.idi.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言文本：保存文本及其资源标识，使用时按当前语言加载
 */
public class MultiLangEnumBridge {

    private final String description;

    private final String resourceId;

    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        // Looks the text up on every call, so the result follows the language in effect when it is
        // called, not when the object was built.
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
