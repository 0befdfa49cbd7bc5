/*
 * One detection item: an identifier, the property path to scan, which may reach one or two entry
 * levels deep, and the ids of the word libraries to match against.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 敏感词检测项
 */
public class KeywordConfigItem {

    /**
     * 检测项标识
     */
    private String itemId;

    /**
     * 检测的属性：field、entry.field或entry.subentry.field
     */
    private String propertyName;

    /**
     * 敏感词库id
     */
    private List<Long> keywordLibraryIds;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * Several libraries can apply to one property. The list is null until set.
     */
    public List<Long> getKeywordLibraryIds() {
        return keywordLibraryIds;
    }

    public void setKeywordLibraryIds(List<Long> keywordLibraryIds) {
        this.keywordLibraryIds = keywordLibraryIds;
    }
}
