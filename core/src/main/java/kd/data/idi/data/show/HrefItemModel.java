/*
 * Text item that reports type "href" and carries a map of link data for the front end; the map is
 * stored as given, not copied.
 */
package kd.data.idi.data.show;

import java.util.Map;

/**
 * 链接元素：点击时把 data 交给前端的链接处理
 */
public class HrefItemModel extends TextItemModel {

    /**
     * 链接数据，如 action、单据标识
     */
    private Map<String, Object> data;

    public HrefItemModel(String content, Map<String, Object> data) {
        super(content);
        this.data = data;
    }

    @Override
    public String getType() {
        return "href";
    }

    public Map<String, Object> getData() {
        return data;
    }
}
