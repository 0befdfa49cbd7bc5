/*
 * Holds one piece of plain text for display; getType always reports the kind "text", and the
 * content stays null unless it is given to the constructor or the setter.
 */
package kd.data.idi.data.show;

/**
 * 文本元素
 */
public class TextItemModel extends ItemModel {

    /**
     * 文本内容
     */
    private String content;

    public TextItemModel() {
    }

    public TextItemModel(String content) {
        this.content = content;
    }

    @Override
    public String getType() {
        return "text";
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
