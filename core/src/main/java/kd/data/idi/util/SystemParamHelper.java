/*
 * Reads parameters in two ways: getParam loads a parameter of the "idi" application from the
 * parameter cache, and getSysParam queries the tenant database directly for the JSON parameter
 * data stored for a form and picks one key. isReasonRequired and getAccessTokenAppSecret build on
 * getParam; getCheckCrossTenantParam builds on getSysParam. getParam lets its failures reach the
 * caller, while isReasonRequired and getSysParam log failures and return false or null.
 */
package kd.data.idi.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.data.idi.engine.SchemaExecutorLogger;

public class SystemParamHelper {

    private static final String APP_ID = "idi";

    private static final String CROSS_TENANT_AC_APPSECRET = "cross_tenant_ac_appsecret";

    /**
     * 单据源条目限制条数
     */
    public static final String SRC_ENTRY_LIMIT_COUNT = "srcentrylimitcount";

    /**
     * 单据源子条目限制条失数
     */
    public static final String SRC_CHILD_ENTRY_LIMIT_COUNT = "srcchildentrylimitcount";

    /**
     * 模板条目数限制条数
     */
    public static final String TAR_ENTRY_LIMIT_COUNT = "tarentrylimitcount";

    /**
     * 模板子条目限制条失数
     */
    public static final String TAR_CHILD_ENTRY_LIMIT_COUNT = "tarchildentrylimitcount";

    /**
     * 结果条数限制
     */
    public static final String RESULT_LIMIT_COUNT = "resultlimitcount";

    /**
     * 关键字识别方式
     */
    public static final String KEY_WORD_PROVIDER = "keywordprovider";

    /**
     * 智能识别行条数限制
     */
    public static final String NLP_LIMIT_LINENUM = "nlplimitlinenum";

    /**
     * ssc是否允许显示信息并且是必填项
     */
    public static final String SSC_OPERATION_REQUIRED_CONTROL = "sscoprequiredcontrol";

    /**
     * ssc操作原因是否允许显示信息并且是必填项
     */
    public static final String SSC_REASON_REQUIRED = "sscreasonrequired";

    /**
     * 非ssc是否允许显示信息并且是必填项
     */
    public static final String GENERAL_OPERATION_REQUIRED_CONTROL = "generaloprequiredcontrol";

    /**
     * 非ssc操作原因是否允许显示信息并且是必填项
     */
    public static final String GENERAL_REASON_REQUIRED = "generalreasonrequired";

    /**
     * ssc是否允许手动拉取下游单据
     */
    public static final String SSC_MANUAL = "sscmanual";

    /**
     * 非ssc是否允许手动拉取下游单据
     */
    public static final String GENERAL_MANUAL = "generalmanual";

    /**
     * 获取是否允许显示信息、操作原因是否是必填项
     *
     * @param isSSC 是否是ssc
     */
    public static boolean isReasonRequired(boolean isSSC) {
        try {
            String reasonKey = isSSC ? SSC_REASON_REQUIRED : GENERAL_REASON_REQUIRED;
            Object reasonObj = getParam(reasonKey);
            // A missing or non-Boolean value counts as false.
            return Boolean.TRUE.equals(reasonObj);
        } catch (Exception ex) {
            SchemaExecutorLogger.error("isReasonRequired read param failed. isSSC=" + isSSC, ex);
            // Any failure, including a failed parameter load, yields false instead of propagating.
            return false;
        }
    }

    /**
     * 获取系统参数，强转转换为泛型T
     *
     * 注意：（转换异常抛给调用者，建议调用者封装泛型参数）
     */
    public static <T> T getParam(String key) {
        AppParam appParam = getAppParam();
        // Because of erasure the cast does not check here; a wrong type surfaces as
        // ClassCastException where the caller assigns the result.
        return (T) SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }

    /**
     * 获取系统参数
     */
    public static <T> T getSysParam(String formId, String key) {
        // The database account comes from the current request context, so the read targets the
        // calling tenant's database.
        Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        Connection con = null;
        PreparedStatement pre = null;
        ResultSet rst = null;
        Map<String, Object> mapParameter = null;
        String jasonString;
        try {
            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentCenter);
            con = MCDBUtil.getConnection(currentCenter, dataBaseProperties);
            // The filter on c.FFORMID drops the rows the left join leaves without a console match.
            String sql = " select t.fdata from t_bas_sysparameter t left join t_bas_sysparaconsole c on t.FPARAMID = c.FID where  c.FFORMID = ? ";
            pre = con.prepareStatement(sql);
            pre.setString(1, formId);
            rst = pre.executeQuery();
            // Only the first row is read; if several rows match, which one wins depends on the
            // database.
            if (rst.next()) {
                jasonString = rst.getString("fdata");
                mapParameter = IDIJSONUtils.cast(jasonString, HashMap.class);
            }
        } catch (SQLException sqlException) {
            SchemaExecutorLogger.error(sqlException);
        } catch (Exception e) {
            SchemaExecutorLogger.error(e);
        } finally {
            // Runs on success and failure alike, so the result set, statement and connection are
            // always passed to cleanup.
            SQLUtils.cleanup(rst, pre, con);
        }

        // Null when no row was found, reading or parsing failed, or the key is absent from the
        // stored data.
        return mapParameter == null ? null : (T)mapParameter.get(key);
    }

    private static AppParam getAppParam() {
        AppInfo appInfo = AppMetadataCache.getAppInfo(APP_ID);
        String appId = appInfo.getId();
        // The parameter is bound to the idi application and the root organization.
        return new AppParam(appId, "10", OrgUnitServiceHelper.getRootOrgId(), 0L);
    }

    public static String getAccessTokenAppSecret() {
        Object param = SystemParamHelper.getParam(CROSS_TENANT_AC_APPSECRET);
        if (param == null) {
            // An unset secret is returned as an empty string, never null.
            return "";
        }
        return (String) param;
    }

    /**
     * 单据编号是否检查跨租户重复
     */
    public static boolean getCheckCrossTenantParam() {
        Object param = SystemParamHelper.getSysParam("gbs_twotiererp_parameter", "cross_tenant_billcheck");
        if (param == null) {
            return false;
        }
        // The unboxing cast throws if the stored value is not a Boolean.
        return (boolean)param;
    }
}
