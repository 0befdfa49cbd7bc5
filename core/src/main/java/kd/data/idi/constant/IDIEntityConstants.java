/*
 * Holds the string identifiers of the entities and forms that the rest of the program names when
 * it loads or saves data, and every value here begins with the idi_ prefix. The class has only
 * public static final String fields and no methods, so callers read the constants directly and
 * never need an instance.
 */
package kd.data.idi.constant;

/**
 * These constants have literal values, so Java copies each string into the code that uses it at
 * compile time. Changing a value here therefore needs every user recompiled before it takes
 * effect.
 */
public class IDIEntityConstants {
    /**
     * 方案表
     */
    public static final String EN_IDI_SCHEMA = "idi_schema";

    /**
     * 方案影响配置表
     */
    public static final String EN_IDI_SCHEMA_CONFIG = "idi_schema_config";

    public static final String EN_IDI_DECISION_EXTINFO = "idi_decision_extinfo";

    /**
     * 新闻配置表
     */
    public static final String EN_IDI_PARAM_CONFIG = "idi_param_config";

    /**
     * 关键词类别表
     */
    public static final String EN_IDI_KEYWORD_LIBRARY = "idi_keyword_library";

    /**
     * 发票条件设置表
     */
    public static final String EN_IDI_CONDITION_EDIT = "idi_condition_edit";

    /**
     * 数据取数配置
     */
    public static final String EN_IDI_FIELDLIST = "idi_fieldlist";

    /**
     * AI附件检查规则引用表
     */
    public static final String EN_IDI_CHECKAIATTACHMENT = "idi_checkaiattachment";

    public static final String EN_IDI_FGPTASTEMPLATREFRENCE = "idi_fgptastemplatrefrence";

    public static final String EN_IDI_AIAUDITCUSTOM = "idi_aiauditcustom";

    public static final String EN_IDI_APIEXERECORD = "idi_apiexerecord";

    public static final String EN_IDI_SCHEMAVERSIONLIST = "idi_schemaversionlist";

    public static final String EN_IDI_SCHEMATEST = "idi_schematest";
    /**
     * 事件重复配置表
     */
    public static final String EN_IDI_ALARM_CONFIG = "idi_alarm_config";
    /**
     * 预算条件设置
     */
    public static final String EN_IDI_CONDITION_CONFIG = "idi_condition_config";
    /**
     * 未来计划
     */
    public static final String EN_IDI_FUTURE = "idi_future_config";
    /**
     * 账表查询关键词定义
     */
    public static final String EN_IDI_GENERAL_LEDGER = "idi_general_ledger_config";

    /**
     * Its value ends in _form, unlike the _config values of the per-type entries around it, so it
     * cannot be built from a type key by adding a suffix.
     */
    public static final String EN_IDI_GRADE_CONFIG_FORM = "idi_grade_config_form";
    /**
     * 新闻
     */
    public static final String EN_IDI_NEWS_CONFIG = "idi_news_config";
    /**
     * 关键词
     */
    public static final String EN_IDI_KEYWORD_CONFIG = "idi_keyword_config";
    /**
     * 单据不一致
     */
    public static final String EN_IDI_INVOICE_CONFIG = "idi_invoice_config";
    /**
     * 预算
     */
    public static final String EN_IDI_BUDGET_CONFIG = "idi_budget_config";
    /**
     * 待办处理
     */
    public static final String EN_IDI_BILLFLOW_CONFIG = "idi_billflow_config";
    /**
     * 数据统计
     */
    public static final String EN_IDI_STATISTICS_CONFIG = "idi_statistics_config";
    /**
     * 指标查询
     */
    public static final String EN_IDI_FASINDEX_CONFIG = "idi_fasindex_config";

    /**
     * 非结构化附件检查规则引用
     */
    public static final String EN_IDI_CHECKATTACHMENT = "idi_checkattachment";
    /**
     * 审核任务
     */
    public static final String EN_IDI_AUDITTASK = "idi_audittask";

    /**
     * Like most of the per-type entries above, the value is an idi_ prefix, a type word and a
     * _config suffix.
     */
    public static final String EN_IDI_AUTOAPPROVE_CONFIG = "idi_autoapprove_config";

}
