package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/**
 * Stand-in of the platform's licence service. There is no licence here: every check refuses, and
 * the mode and product version answered are ones under which the callers check.
 */
public class LicenseServiceHelper {

    private static final String NO_LICENSE = "No licence is installed.";

    public static int getModeType() {
        return 0;
    }

    public static String getProductVersion() {
        return "8.0";
    }

    public static LicenseCheckResult checkUserInGroup(long userId, long groupId) {
        return new LicenseCheckResult(false, NO_LICENSE);
    }

    public static LicenseCheckResult checkLicenseModules(String module) {
        return new LicenseCheckResult(false, NO_LICENSE);
    }

    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false, NO_LICENSE);
    }
}
