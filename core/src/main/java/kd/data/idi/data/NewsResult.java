/*
 * Result of a news decision: the enterprise records and the related news items, each list set as a
 * whole and handed back as the same reference.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 新闻类决策结果：企业工商信息及相关新闻
 */
public class NewsResult {

    /**
     * 企业信息
     */
    private List<Company> companyList;

    /**
     * 新闻列表
     */
    private List<News> newsList;

    public List<Company> getCompanyList() {
        return companyList;
    }

    public void setCompanyList(List<Company> companyList) {
        this.companyList = companyList;
    }

    public List<News> getNewsList() {
        return newsList;
    }

    public void setNewsList(List<News> newsList) {
        this.newsList = newsList;
    }
}
