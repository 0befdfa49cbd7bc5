package kd.bos.license.api;

/**
 * Stand-in of the licence service's answer.
 */
public class LicenseCheckResult {

    private boolean hasLicense;
    private String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
