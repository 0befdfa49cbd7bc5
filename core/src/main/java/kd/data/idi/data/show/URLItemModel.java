/*
 * Pairs a display title with a link. Both values are fixed at construction because the class has
 * no setters, and getType always reports the kind "url".
 */
package kd.data.idi.data.show;

/**
 * 网址元素：显示标题，点击打开网址（如新闻链接）
 */
public class URLItemModel extends ItemModel {

    /**
     * 标题
     */
    private String title;

    /**
     * 网址
     */
    private String url;

    public URLItemModel(String title, String url) {
        this.title = title;
        this.url = url;
    }

    @Override
    public String getType() {
        return "url";
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
