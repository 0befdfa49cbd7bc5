/*
 * Keeps one context per thread in a ThreadLocal. get returns the thread's context, or creates one
 * with a hex nanoTime trace id and installs it; create always replaces the current context. userId
 * starts as "0", so getCurrUserId gives 0 until it is set, and a non-numeric user id makes
 * getCurrUserId throw NumberFormatException.
 */
package kd.bos.context;

/**
 * Stand-in of the platform's request context: the current user, organisation, account, tenant and
 * trace of a request, one per thread, and the request's other attributes as plain texts.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId = "0";
    private String userName;
    private long orgId;
    private String accountId;
    private String tenantId;
    private String traceId;
    private String requestId;
    private String sandboxId;
    private String client;
    private String userAgent;
    private String globalSessionId;
    private String localSessionId;
    private String tenantCode;
    private String userOpenId;
    private String userType;
    private String clientFullContextPath;
    private String clientContextPath;
    private String clientUrl;
    private String lang;
    private String tenantInfo;
    private String loginIP;
    private String loginTime;
    private String debugInfo;
    private String yzjAppId;
    private String yzjAppTicket;
    private String uid;
    private String tccTransactionId;
    private String tccBranchId;
    private String accCompanyId;
    private String api3rdAppId;
    private String bizPartnerId;
    private String authType;

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        return rc != null ? rc : create(true);
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    /** Creates a new context and makes it the current one of this thread. */
    public static RequestContext create(boolean newTraceId) {
        RequestContext rc = new RequestContext();
        if (newTraceId) {
            rc.traceId = Long.toHexString(System.nanoTime());
        }
        CURRENT.set(rc);
        return rc;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getSandboxId() {
        return sandboxId;
    }

    public void setSandboxId(String sandboxId) {
        this.sandboxId = sandboxId;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public String getLocalSessionId() {
        return localSessionId;
    }

    public void setLocalSessionId(String localSessionId) {
        this.localSessionId = localSessionId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getUserOpenId() {
        return userOpenId;
    }

    public void setUserOpenId(String userOpenId) {
        this.userOpenId = userOpenId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }

    public String getClientContextPath() {
        return clientContextPath;
    }

    public void setClientContextPath(String clientContextPath) {
        this.clientContextPath = clientContextPath;
    }

    public String getClientUrl() {
        return clientUrl;
    }

    public void setClientUrl(String clientUrl) {
        this.clientUrl = clientUrl;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getTenantInfo() {
        return tenantInfo;
    }

    public void setTenantInfo(String tenantInfo) {
        this.tenantInfo = tenantInfo;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(String loginTime) {
        this.loginTime = loginTime;
    }

    public String getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(String debugInfo) {
        this.debugInfo = debugInfo;
    }

    public String getYzjAppId() {
        return yzjAppId;
    }

    public void setYzjAppId(String yzjAppId) {
        this.yzjAppId = yzjAppId;
    }

    public String getYzjAppTicket() {
        return yzjAppTicket;
    }

    public void setYzjAppTicket(String yzjAppTicket) {
        this.yzjAppTicket = yzjAppTicket;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTccTransactionId() {
        return tccTransactionId;
    }

    public void setTccTransactionId(String tccTransactionId) {
        this.tccTransactionId = tccTransactionId;
    }

    public String getTccBranchId() {
        return tccBranchId;
    }

    public void setTccBranchId(String tccBranchId) {
        this.tccBranchId = tccBranchId;
    }

    public String getAccCompanyId() {
        return accCompanyId;
    }

    public void setAccCompanyId(String accCompanyId) {
        this.accCompanyId = accCompanyId;
    }

    public String getApi3rdAppId() {
        return api3rdAppId;
    }

    public void setApi3rdAppId(String api3rdAppId) {
        this.api3rdAppId = api3rdAppId;
    }

    public String getBizPartnerId() {
        return bizPartnerId;
    }

    public void setBizPartnerId(String bizPartnerId) {
        this.bizPartnerId = bizPartnerId;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }
}
