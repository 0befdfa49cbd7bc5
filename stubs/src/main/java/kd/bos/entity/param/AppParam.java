package kd.bos.entity.param;

/**
 * Stand-in of the platform's key of an application's parameters: the application and the organisation (the view
 * type and the account book do not matter here).
 */
public class AppParam {

    private final String appId;
    private final Long orgId;

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
