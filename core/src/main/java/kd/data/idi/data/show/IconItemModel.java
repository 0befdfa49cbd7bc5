/*
 * Display item of type "icon" that names an image file, with an optional hover title and a lazily
 * created image style map.
 */
package kd.data.idi.data.show;

import java.util.HashMap;
import java.util.Map;

/**
 * 图标元素
 */
public class IconItemModel extends ItemModel {

    /**
     * 图标文件名，如 agree_13_13.png
     */
    private String iconName;

    /**
     * 图片样式，首次添加时创建
     */
    private Map<String, String> imageStyle;

    /**
     * 悬停提示
     */
    private String title;

    /**
     * The no-argument form leaves the icon name null until setIconName is called.
     */
    public IconItemModel() {
    }

    public IconItemModel(String iconName) {
        this.iconName = iconName;
    }

    @Override
    public String getType() {
        return "icon";
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    /**
     * The map starts with capacity 4, and a repeated key replaces the previous value. This style
     * is kept apart from the item style inherited from ItemModel.
     */
    public void addImageStyle(String key, String value) {
        if (imageStyle == null) {
            imageStyle = new HashMap<>(4);
        }
        imageStyle.put(key, value);
    }

    public Map<String, String> getImageStyle() {
        return imageStyle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
