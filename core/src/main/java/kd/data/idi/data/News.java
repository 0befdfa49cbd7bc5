/*
 * Mutable holder for one news entry, filled field by field through setters and read back through
 * getters. The link and the publish time are kept as plain strings, so no URL checking, date
 * parsing or ordering happens here.
 */
package kd.data.idi.data;

/**
 * 一条新闻
 */
public class News {

    /**
     * 标题
     */
    private String title;

    /**
     * 新闻链接
     */
    private String newsUrl;

    /**
     * 来源
     */
    private String newsSource;

    /**
     * 发布时间
     */
    private String publishTime;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNewsUrl() {
        return newsUrl;
    }

    public void setNewsUrl(String newsUrl) {
        this.newsUrl = newsUrl;
    }

    public String getNewsSource() {
        return newsSource;
    }

    public void setNewsSource(String newsSource) {
        this.newsSource = newsSource;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }
}
