/*
 * Looks up the company named by a bill field through the company information API, and turns the
 * reply into company records and news for a pass/fail result. execute checks the start condition,
 * reads the keyword from the configured field, and calls queryCompany only when the keyword is
 * non-empty. queryCompany fills the lists of the NewsResult in place. The decision passes exactly
 * when at least one company came back, and QueryExecutorHelper.createResult sets the status and
 * the full or zero deduction.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.HashSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.api.external.impl.CompanyApiAbutmentImpl;
import kd.data.idi.api.external.impl.CompanyParam;
import kd.data.idi.data.Company;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.IDICoreConstant;
import kd.data.idi.data.News;
import kd.data.idi.data.NewsConfig;
import kd.data.idi.data.NewsResult;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 新闻类决策项：以单据上的企业名称（或统一社会信用代码）经企业信息接口（API配置daas_company）查询企业工商信息及其新闻，
 * 发起查询的客户公司为当前组织。查到企业为通过，未查到为不通过
 */
public class NewsExecutor implements DecisionExecutor {

    /** 接口应答：成功 */
    private static final int CODE_SUCCESS = 200;

    /** 接口应答：没有匹配的企业 */
    private static final int CODE_NOT_FOUND = 404;

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        NewsConfig newsConfig = decision.getNews();
        if (newsConfig == null) {
            // Without a news configuration the executor returns no result at all, rather than a
            // failing one.
            return null;
        }
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        DeductionGrade deductionGrade = new DeductionGrade(context);
        // The row indexes that canStart collects are not needed here, so a throwaway set is
        // passed.
        if (!DecisionStartCondition.canStart(newsConfig.getStartCondition(), billObj, new HashSet<>(1)).getKey()) {
            return DecisionStartCondition.notStarted(decision, deductionGrade);
        }
        Object value = ExecutorHelper.getValueAndNameByName(billObj, newsConfig.getPropertyName(), true).getValue();
        // A missing field value becomes an empty keyword. That skips the query and leaves the
        // decision failing.
        String keyWord = value == null ? "" : value.toString();
        NewsResult newsResult = new NewsResult();
        // Both lists exist before the query, so the not-found paths and the result text below can
        // rely on them being non-null.
        newsResult.setCompanyList(new ArrayList<>(1));
        newsResult.setNewsList(new ArrayList<>(10));
        if (StringUtils.isNotEmpty(keyWord)) {
            queryCompany(keyWord, newsResult);
        }
        boolean found = !newsResult.getCompanyList().isEmpty();
        // The text names only the first company but counts the news of every returned company,
        // because queryCompany appends all news to one list.
        String showText = found
                ? String.format(ResManager.loadKDString("%1$s：检索到%2$d条新闻", "NewsExecutor_0", "data-idi-core"),
                        newsResult.getCompanyList().get(0).getCompanyName(), newsResult.getNewsList().size())
                : String.format(ResManager.loadKDString("未检索到“%s”的企业信息", "NewsExecutor_1", "data-idi-core"), keyWord);
        DecisionResult result = QueryExecutorHelper.createResult(decision, deductionGrade, found, showText);
        result.setNewsResult(newsResult);
        return result;
    }

    /**
     * 调用企业信息接口，把应答中的企业及其新闻加入结果
     */
    private void queryCompany(String keyWord, NewsResult newsResult) {
        // The current organization identifies the requesting customer. Its name is looked up and
        // passed as null when no org row is found.
        long orgId = RequestContext.get().getOrgId();
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{new QFilter("id", "=", orgId)});
        CompanyParam companyParam = new CompanyParam(keyWord, String.valueOf(orgId), org == null ? null : org.getString("name"));
        CompanyApiAbutmentImpl api = new CompanyApiAbutmentImpl();
        // Resolves the URL configured under DAAS_COMPANY, calls the API with these parameters, and
        // parses the raw reply into JSON text.
        String content = api.parseResult(api.apiAction(api.getUrlParam(IDICoreConstant.DAAS_COMPANY, null), companyParam), companyParam);
        JSONObject reply = IDIJSONUtils.cast(content, JSONObject.class);
        // An empty or unparsable reply yields code 0. That is neither success nor not-found, so it
        // raises the error below with the raw content as the message.
        int code = reply == null ? 0 : reply.getIntValue("code");
        // Not-found returns with the lists still empty, so execute reports a failing result
        // instead of an error.
        if (code == CODE_NOT_FOUND) {
            return;
        }
        if (code != CODE_SUCCESS) {
            throw new KDBizException(String.format(ResManager.loadKDString("企业信息查询失败：%s", "NewsExecutor_2", "data-idi-core"),
                    reply == null ? content : reply.getString("message")));
        }
        JSONArray data = reply.getJSONArray("data");
        // A missing data array adds nothing. Each company's news is appended right after that
        // company, so the news list runs in company order.
        for (int i = 0; data != null && i < data.size(); i++) {
            JSONObject row = data.getJSONObject(i);
            Company company = new Company();
            company.setCompanyName(row.getString("name"));
            company.setCreditCode(row.getString("creditcode"));
            company.setLegalPerson(row.getString("legalperson"));
            company.setRegisteredCapital(row.getString("regcapital"));
            company.setOperatingStatus(row.getString("status"));
            company.setRegisteredAddress(row.getString("address"));
            company.setEstablishDate(row.getString("establishdate"));
            newsResult.getCompanyList().add(company);
            JSONArray newsArray = row.getJSONArray("news");
            for (int j = 0; newsArray != null && j < newsArray.size(); j++) {
                JSONObject newsRow = newsArray.getJSONObject(j);
                News news = new News();
                news.setTitle(newsRow.getString("title"));
                news.setNewsUrl(newsRow.getString("url"));
                news.setNewsSource(newsRow.getString("source"));
                news.setPublishTime(newsRow.getString("publishtime"));
                newsResult.getNewsList().add(news);
            }
        }
    }
}
