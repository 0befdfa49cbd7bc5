package kd.bos.context;

/**
 * Stand-in of the platform's request context: the current user, organisation, account, tenant and
 * trace of a request, one per thread.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId = "0";
    private String userName;
    private long orgId;
    private String accountId;
    private String tenantId;
    private String traceId;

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

    /** A copy, for handing the context on to another thread. */
    public RequestContext copy() {
        RequestContext rc = new RequestContext();
        rc.userId = userId;
        rc.userName = userName;
        rc.orgId = orgId;
        rc.accountId = accountId;
        rc.tenantId = tenantId;
        rc.traceId = traceId;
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
}
