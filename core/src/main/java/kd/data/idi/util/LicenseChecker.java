/*
 * Checks the current user's license under the two license modes that isXK tells apart.
 * checkLicense picks a user-group check plus a module check in one mode, and a performance-group
 * check in the other. checkFgptasLicense does the same for the AI attachment check and returns a
 * (passed, message) pair, with an empty message when the check passes. Both ask the platform
 * license service and keep no state.
 */
package kd.data.idi.util;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 检查许可组合
 */
public class LicenseChecker {

    /**
     * 检查当前用户是否有许可
     */
    public static boolean checkLicense() {
        // The mode is read once and passed on, so the check below uses a single reading of the
        // mode.
        boolean isXK = isXK();
        LicenseCheckResult checkLicense = checkLicense(isXK);
        return checkLicense.getHasLicense();
    }


    /**
     * Returns the platform's result object; callers that need a reason read its message.
     */
    public static LicenseCheckResult checkLicense(boolean isXK) {
        // 获得当前用户id
        RequestContext requestContext = RequestContext.get();
        long userId = requestContext.getCurrUserId();

        // 星空版检查用户是否拥有许可
        if (isXK) {
            // In this mode the user must first be in the user group; only then is the module
            // license checked.
            LicenseCheckResult checkResult = LicenseServiceHelper.checkUserInGroup(userId, 2396006517355616256L);
            if (checkResult.getHasLicense()) {
                LicenseCheckResult modulesCheckResult = LicenseServiceHelper.checkLicenseModules("IDI_ULTRA");
                if (!modulesCheckResult.getHasLicense()) {
                    // The module result is returned whether it passed or failed; only a failed
                    // result gets the localized message.
                    modulesCheckResult.setMsg(ResManager.loadKDString("没有“集团财务专业用户”中“智能数据洞察(Ultra)”模块许可，请联系管理员。", "AIAttachmentExecutor_12", "data-idi-core"));
                }
                return modulesCheckResult;
            }
            checkResult.setMsg(ResManager.loadKDString("没有“集团财务专业用户”中“智能数据洞察(Ultra)”模块许可，请联系管理员。", "AIAttachmentExecutor_12", "data-idi-core"));
            return checkResult;
        } else {
            // In the other mode, a single performance-group check decides, and its own message is
            // kept.
            LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_IDI");
            return checkResult;
        }
    }

    /**
     * 判断当前许可模式是否为星空版
     *
     */
    public static boolean isXK() {
        // Compares the platform's license mode type with a fixed value; the result selects the
        // branch in both check methods.
        return LicenseServiceHelper.getModeType() == 4;
    }


    /**
     * 检查财税电算化时使用AI附件检查的许可组合
     *
     * @return  key是检查结果，value是检查结果的描述。
     *
     */
    public static Pair<Boolean, String> checkFgptasLicense(String checkUser) {
        boolean isXK = isXK();

        //星空
        if (isXK) {
            RequestContext rc = RequestContext.get();

            long userID;
            // A non-empty checkUser lets a caller check another user; it must hold a numeric user
            // id, or parseLong throws NumberFormatException.
            if (StringUtils.isNotEmpty(checkUser)) {
                userID = Long.parseLong(checkUser);
            } else  {
                userID = rc.getCurrUserId();
            }

            LicenseCheckResult checkResult = LicenseServiceHelper.checkUserInGroup(userID, 2396012194656459776L);
            boolean hasLicense = checkResult.getHasLicense();
            if (!hasLicense) {
                String msg = ResManager.loadKDString("没有“智能审核用户”中“智能审核助手”模块许可，请联系管理员。", "AIAttachmentExecutor_11", "data-idi-core");
                return new Pair<>(false, msg);
            }
            return new Pair<>(true, "");
        } else {
            String version = LicenseServiceHelper.getProductVersion();

            // The product version string is parsed as a decimal, so "7.0" compares greater than 6
            // and "6.0" does not; a non-numeric version throws NumberFormatException.
            BigDecimal versionNum = new BigDecimal(version);
            if (versionNum.compareTo(new BigDecimal(6)) > 0) {
                RequestContext rc = RequestContext.get();

                long userID;
                if (StringUtils.isNotEmpty(checkUser)) {
                    userID = Long.parseLong(checkUser);
                } else  {
                    userID = rc.getCurrUserId();
                }

                LicenseCheckResult checkResult = LicenseServiceHelper.checkUserInGroup(userID, 618L);
                boolean hasLicense = checkResult.getHasLicense();
                if (!hasLicense) {
                    String msg = checkResult.getMsg();
                    // For versions "7.0" and "8.0", the service's message is replaced by one that
                    // names the specific license; other versions keep the message returned by the
                    // service.
                    if ("7.0".equals(version)) {
                        msg = ResManager.loadKDString("没有“AI财务助手”许可，请联系管理员。", "AIAttachmentExecutor_9", "data-idi-core");
                    }
                    if ("8.0".equals(version)) {
                        msg = ResManager.loadKDString("没有“智能审核助手”许可，请联系管理员。", "AIAttachmentExecutor_0", "data-idi-core");
                    }

                    return new Pair<>(false, msg);
                }
            } else {
                // Versions above 1 but not above 6 are refused with an upgrade message. A version
                // of 1 or lower falls through and is reported as passing.
                if (versionNum.compareTo(BigDecimal.valueOf(1)) > 0) {
                    String msg = ResManager.loadKDString("当前许可版本低，无法使用AI附件检查相关功能，请将许可升级至7.0及以上，并购买AI财务助手（7.0）或智能审核助手（8.0）许可进行使用。", "AIAttachmentExecutor_10", "data-idi-core");
                    return new Pair<>(false, msg);
                }

            }
        }

        // Reached when a user above version 6 holds the license, or when the version is 1 or
        // lower.
        return new Pair<>(true, "");
    }


}
