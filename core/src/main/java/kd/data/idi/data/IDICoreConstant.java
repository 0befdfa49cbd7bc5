/*
 * Collects the string and number constants that the core module shares. These include statuses
 * reported after a schema run, page permission ids, page-cache keys, license keys, field and form
 * ids for logistics tracking and its error log, and result-storage entities. They also include
 * display-colour statuses, AI attachment-check status codes, template ids and request header
 * names. The one method, buildTemplateAndFileLockKey, joins a template id and a file digest into a
 * lock key. Several values repeat across groups: "1" is both ADJUST_SOURCE_SSC and
 * ADJUST_STATUS_PASS, and "billid" is both COURIER_FIELD_BILLID and ERRORINFO_FIELD_BILLID, so a
 * string alone does not tell which group it came from.
 */
package kd.data.idi.data;

/**
 * Every field is public static final and the one method is static, so the class is used without
 * creating instances. Status and code values, such as the courier codes "0" to "7" and the
 * attachment codes "0", "400" and "500", are Strings, so they must be compared with equals and
 * never as numbers or with ==.
 */
public class IDICoreConstant {

    // 方案表
    // 方案执行的状态 (用于前端异步调用方案后方法显示的状态)
    /**
     * 方案未开启
     */
    public static final String SCHEMARESULT_STATUS_DISABLE = "disable";
    /**
     * 方案开启但未开始执行
     */
    public static final String SCHEMARESULT_STATUS_NOSTART = "nostart";
    /**
     * 方案执行无结果情况
     */
    public static final String SCHEMARESULT_STATUS_EMPTY = "empty";
    /**
     * 方案未授权
     */
    public static final String SCHEMARESULT_STATUS_NOLICENSE = "nolicense";
    /**
     * 方案执行成功
     */
    public static final String SCHEMARESULT_STATUS_SUCCEED = "succeed";
    /**
     * 方案执行异常
     */
    public static final String SCHEMARESULT_STATUS_EXCEPTION = "exception";
    /**
     * 方案执行失败
     */
    public static final String SCHEMARESULT_STATUS_FAILED = "failed";
    /**
     * 异步执行中
     */
    public static final String SCHEMARESULT_STATUS_RUNNING = "running";
    /**
     * 方案驳回，暂无结果
     */
    public static final String SCHEMARESULT_STATUS_PREFAILED = "prefailed";

    // 页面权限
    public static final String PERMISSION_NEW = "47156aff000000ac";
    /**
     * Permission ids are kept as opaque strings. Nothing here parses or builds them, so a change
     * must be made to the literal itself.
     */
    public static final String PERMISSION_COPY = "4730fc9f000020ae";
    /**
     * Like PERMISSION_NEW and PERMISSION_COPY, this is a 16-character id, and the three differ
     * only in their literal text.
     */
    public static final String PERMISSION_MODIFY = "4715a0df000000ac";

    // 页面缓存使用字段
    // 单据ID
    public static final String HOVERCONTENT_BILLID = "billId";
    // 当前单据标识
    public static final String HOVERCONTENT_ENTITYNUMBER = "entityNumber";
    // 当前动作
    public static final String HOVERCONTENT_ACTION = "action";
    // 当前所属用户ID
    public static final String HOVERCONTENT_USERID = "userId";
    // 高亮标识
    public static final String HOVERCONTENT_HIGHLIGHTKEY = "highLightKey";
    // 记录方案执行id
    public static final String SERIALNO = "serialNo";

    // 授权相关信息

    public static final String LICENSE_IDI = "PRO_IDI";

    /**
     * The two license name constants are plain text keys, while the numeric license constants next
     * to them are typed int and long.
     */
    public static final String LICENSE_XK_IDI = "IDI_ULTRA";

    /**
     * This is an int, so comparisons against it need a numeric value rather than a String.
     */
    public static final int LICENSE_MODELTYPE_XK = 4;

    /**
     * Needs the L suffix because the literal is beyond the int range.
     */
    public static final long LICENSE_PROS_ULTRA = 2396006517355616256L;

    /**
     * 物流跟踪单主表
     */
    public static final String COURIER_FORMID = "idi_logistics_info";
    /**
     * 单据类型
     */
    public static final String COURIER_FIELD_BILLTYPE = "sourceentitynumber";
    /**
     * 单据ID
     */
    public static final String COURIER_FIELD_BILLID = "billid";
    /**
     * 物流状态
     */
    public static final String COURIER_FIELD_STATE = "state";
    /**
     * 物流单号
     */
    public static final String COURIER_FIELD_ORDER = "kuaidinum";
    /**
     * 是否签收
     */
    public static final String COURIER_FIELD_ISCHECK = "ischeck";
    /**
     * 物流公司编码
     */
    public static final String COURIER_FIELD_COMPANY_CODE = "companycode";
    /**
     * 物流公司名称
     */
    public static final String COURIER_FIELD_COMPANY_NAME = "kuadicomname";
    /**
     * 发货时间
     */
    public static final String COURIER_FIELD_STARTTIME = "sendtime";
    /**
     * 物流详情
     */
    public static final String COURIER_ENTRY = "dataentryentity";
    /**
     * (明细字段) 地区编码
     */
    public static final String COURIER_FIELD_AREACODE = "areacode";
    /**
     * (明细字段) 地区名称
     */
    public static final String COURIER_FIELD_AREANAME = "areaname";
    /**
     * (明细字段) 物流详情
     */
    public static final String COURIER_FIELD_CONTEXT = "context";
    /**
     * (明细字段) 时间
     */
    public static final String COURIER_FIELD_TIME = "ftime";
    /**
     * (明细字段) 物流状态
     */
    public static final String COURIER_FIELD_DATA_STATUS = "status";
    /**
     * (明细字段) 物流状态编码：在途
     */
    public static final String COURIER_STATUS_ONTHEWAY = "0";
    /**
     * (明细字段) 物流状态编码：揽件
     */
    public static final String COURIER_STATUS_COLLECT = "1";
    /**
     * (明细字段) 物流状态编码：疑难
     */
    public static final String COURIER_STATUS_DIFFICULT = "2";
    /**
     * (明细字段) 物流状态编码：签收
     */
    public static final String COURIER_STATUS_CHECK = "3";
    /**
     * (明细字段) 物流状态编码：退签
     */
    public static final String COURIER_STATUS_REJECT = "4";
    /**
     * (明细字段) 物流状态编码：派件
     */
    public static final String COURIER_STATUS_DELIVERY = "5";
    /**
     * (明细字段) 物流状态编码：退回
     */
    public static final String COURIER_STATUS_RETURN = "6";
    /**
     * (明细字段) 物流状态编码：转投
     */
    public static final String COURIER_STATUS_TRANSFER = "7";
    /**
     * 缓存类型-token
     */
    public static final String CACHE_TYPE_TOKEN = "token";

    /**
     * API执行配置表
     */
    public static final String APICONFIG_FORMID = "idi_api_config";

    /**
     * 物流查询错误信息表
     */
    public static final String COURIER_ERROR_FORMID = "idi_logistics_errorinfo";
    /**
     * 单据id
     */
    public static final String ERRORINFO_FIELD_BILLID = "billid";
    /**
     * 单据编号
     */
    public static final String ERRORINFO_FIELD_BILLNO = "billno";
    /**
     * 单据类型
     */
    public static final String ERRORINFO_FIELD_BILLTYPE = "billtype";
    /**
     * 物流单号
     */
    public static final String ERRORINFO_FIELD_ORDER = "order";
    /**
     * 物流公司编码
     */
    public static final String ERRORINFO_FIELD_COMPANYNUM = "compnaynum";
    /**
     * 物流公司名称
     */
    public static final String ERRORINFO_FIELD_COMPANYNAME = "companyname";
    /**
     * 手机号
     */
    public static final String ERRORINFO_FIELD_MOBILE = "mobile";
    /**
     * 错误代码
     */
    public static final String ERRORINFO_FIELD_CODE = "code";
    /**
     * 错误信息
     */
    public static final String ERRORINFO_FIELD_MESSAGE = "message";
    /**
     * 创建时间
     */
    public static final String ERRORINFO_FIELD_CREATETIME = "createtime";



    // 存储
    /**
     * 方案执行结果实体
     */
    public static final String RESULT_SCHEMA = "idi_schemaexeresult";
    /**
     * 单据结果实体
     */
    public static final String RESULT_ITEM = "idi_itemexeresult";

    /**
     *调整单-单据结果实体
     */
    public static final String RESULT_ADJUSTITEM = "idi_adjustitemexeresult";
    /**
     * 方案执行结果文件实体
     */
    public static final String RESULT_SCHEMAFILE = "idi_schemaresultfile";
    /**
     * 单据结果文件实体
     */
    public static final String RESULT_ITEMFILE = "idi_itemresultfile";

    /**
     * 调整单单据结果文件实体
     */
    public static final String RESULT_ADJUSTITEMFILE = "idi_adjustitemresultfile";

    /**
     * 调整单结果实体是否通过字段 调整来源：费控平台监控审核
     */
    public static final String ADJUST_SOURCE_SSC = "1";

    /**
     * 调整单结果实体是否通过字段 调整来源：费控平台工作流审核
     */
    public static final String ADJUST_SOURCE_WORKFLOW = "2";

    /**
     * 调整单结果实体是否通过字段 是
     */
    public static final String ADJUST_STATUS_PASS = "1";
    /**
     * 调整单结果实体是否通过字段 否
     */
    public static final String ADJUST_STATUS_FAIL = "0";


    /**
     * 前端方案显示颜色使用，表示方案成功，但是未命中任何一条决策
     */

    public static final String STATUS_GREEN = "green";

    /**
     * 前端方案显示颜色使用
     */
    public static final String STATUS_NONE = "none";

    /**
     * 前端方案显示颜色使用
     */
    public static final String STATUS_ALARMING = "alarming";

    /**
     * 前端方案显示颜色使用，表示不需要管控的单据不全
     */
    public static final String STATUS_NOCONTROLBILLCONTROLALARMING = "nocontrolbillcontrolalarming";

    /**
     * 前端方案显示颜色使用
     */
    public static final String STATUS_WARNNING = "warnning";

    /**
     * 前端方案显示颜色使用
     */
    public static final String STATUS_NORMAL = "normal";

    /**
     * 前端方案显示颜色，loading
     */
    public static final String STATUS_LOADING = "loading";

    /**
     * 附件检查（AI）状态码：成功
     */
    public static final String ATTACHMENT_STATUS_SUCCESS = "0";

    /**
     * 附件检查（AI）状态码：接口异常
     */
    public static final String ATTACHMENT_STATUS_SYSERROR = "500";

    /**
     * 附件检查（AI）状态码：业务异常
     */
    public static final String ATTACHMENT_STATUS_BIZERROR = "400";

    /**
     * 附件检查（AI）状态码：lc404业务异常
     */
    public static final String ATTACHMENT_STATUS_BIZERROR_NOMATCH = "lc404";
    /**
     * 附件检查（AI）状态码：lc405业务异常
     */
    public static final String ATTACHMENT_STATUS_BIZERROR_NOSOURCH = "lc405";

    /**
     * 附件检查（AI）状态码：lc406业务异常
     */
    public static final String ATTACHMENT_STATUS_BIZERROR_UNSUPPORTED = "lc406";

    /**
     * 附件检查（AI）状态码：lc407业务异常
     */
    public static final String ATTACHMENT_STATUS_BIZERROR_LIMITFILESIZE = "lc407";
    /**
     * 模板库
     */
    public static final String CVPTEMPLATE = "cvp_template_base";
    /**
     * 分类器
     */
    public static final String CVPCLASSFIER = "cvp_cls_info";
    /**
     * 通用办件
     */
    public static final String TEMPLATE_WORD = "OPM-GeneralSpotting";
    /**
     * 银行回单模板
     */
    public static final String TEMPLATE_BANK = "OPM-BankReceipt";
    /**
     * 字段分组
     */
    public static final String ENTITY_FIELDGROUP = "idi_fieldgroup";

    /**
     * 附件绑定字段
     */
    public static final String ENTITY_ATTACMENTFIELD = "idi_attachmentfield";
    /**
     * 文件名称字段
     */
    public static final String ATTACHMENT_FIXFIELD = "filename";
    /**
     * 单据标识（附件字段）
     */
    public static final String ATTACHMENT_BILLTYPE_ATTACHMENTFIELD = "attachmentField";

    /**
     * 附件检查，请求头
     */
    public static final String CLIENT_ID = "client_id";
    /**
     * Holds only the name of a request header field, in the same way that CLIENT_ID does. It
     * contains no credential value.
     */
    public static final String CLIENT_SECRET = "client_secret";

    /**
     * 成功code
     */
    public static final String SUCCESS_CODE = "0000";

    /**
     * This is a parameter name, and the value it refers to is not held in this class.
     */
    public static final String PARAM_FPY = "FPY_URL";

    public static final String API_KDGJ = "KDGJ";

    /**
     * The short key text "lc" is separate from LC_SIGN below, which holds a different and longer
     * value, so the two cannot be swapped for each other.
     */
    public static final String CACHE_LC = "lc";

    /**
     * AI灵初标识
     */
    public static final String LC_SIGN = "lincai_sign";


    /**
     * This constant and the next three use lower-camel-case names, unlike the rest of the class,
     * but they behave the same as any other static final String.
     */
    public static final String lcAppMarketParamKey = "lcAppMarketUrl";

    /**
     * The value begins with idi_, like the entity ids in IDIEntityConstants.
     */
    public static final String originAttachRecord = "idi_originattachrecord";

    /**
     * Paired with originAttachRecord, and the two entity ids differ only in their origin/process
     * word.
     */
    public static final String processAttachRecord = "idi_processattachrecord";

    public static final String isPreset = "ispreset";

    /**
     * The trailing underscore is part of the value, so a key built by appending text to it needs
     * no extra separator. For example, appending abc gives targetisself_abc.
     */
    public static final String PREFIX_TARGETISSELF = "targetisself_";
    /**
     * Daas企业
     */
    public static final String DAAS_COMPANY = "daas_company";

    /**
     * 结果null
     */
    public static final String STRUCTURED_NULL = "nullresult";
    /**
     * 请求失败
     */
    public static final String STRUCTURED_REQUEST_FAILL = "requestFaill";
    /**
     * 未解析
     */
    public static final String STRUCTURED_NOTRESOLVED = "notResolved";

    /**
     * 生成模板和文件共同的分布式锁key
     *
     * @param templateId 模板id
     * @param fileMd5    文件的MD5值
     * @return 分布式锁key
     */
    public static String buildTemplateAndFileLockKey(Long templateId, String fileMd5) {
        // Joins the two parts by string concatenation, so 42L and "ab12" give "42-ab12". A null id
        // or digest is written as the text null, as in "null-ab12", and no exception is thrown.
        // The same pair always yields the same key, because the result depends only on the two
        // inputs.
        return templateId + "-" + fileMd5;
    }

}
