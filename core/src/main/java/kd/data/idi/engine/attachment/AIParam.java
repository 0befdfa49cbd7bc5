/*
 * Holds the recognition engine's query settings. The check method, connection credentials and bill
 * type are set once by the constructor, and the FGPTAS templates are attached afterwards through a
 * setter.
 */
package kd.data.idi.engine.attachment;

import kd.data.idi.data.attachment.CheckMethodEnum;
import kd.data.idi.data.basedata.StandardBaseDataConfig;

/**
 * 智能识别引擎的查询参数
 */
public class AIParam {

    //检查方式
    private CheckMethodEnum checkMethod;

    //以下为其他检查方式的引擎连接参数，FGPTAS引擎不使用
    private String serviceUrl;

    private String appId;

    private String appKey;

    private String appSecret;

    private String accessToken;

    private String tenantNumber;

    private String accountNumber;

    //单据类型
    private String entityType;

    //FGPTAS附件模板
    private StandardBaseDataConfig[] fgptasTemplates;

    /**
     * Connection values are stored as given, with no checks. The FGPTAS template array is not set
     * here and stays null until setFgptasTemplates is called.
     */
    public AIParam(CheckMethodEnum checkMethod, String serviceUrl, String appId, String appKey, String appSecret,
            String accessToken, String tenantNumber, String accountNumber, String entityType) {
        this.checkMethod = checkMethod;
        this.serviceUrl = serviceUrl;
        this.appId = appId;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.accessToken = accessToken;
        this.tenantNumber = tenantNumber;
        this.accountNumber = accountNumber;
        this.entityType = entityType;
    }

    public StandardBaseDataConfig[] getFgptasTemplates() {
        return fgptasTemplates;
    }

    /**
     * The array reference is stored as passed, not copied, so later changes made by the caller
     * show through.
     */
    public void setFgptasTemplates(StandardBaseDataConfig[] fgptasTemplates) {
        this.fgptasTemplates = fgptasTemplates;
    }
}
