package kd.data.idi.data;

import java.util.List;

/**
 * 新闻类决策配置
 */
public class NewsConfig {

    /**
     * 展示的工商信息目录关键字，见BusinessCatalogs
     */
    private List<String> businessCatalogs;

    public List<String> getBusinessCatalogs() {
        return businessCatalogs;
    }

    public void setBusinessCatalogs(List<String> businessCatalogs) {
        this.businessCatalogs = businessCatalogs;
    }
}
