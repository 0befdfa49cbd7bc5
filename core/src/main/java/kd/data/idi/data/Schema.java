/*
 * Describes an audit schema as areas of decisions, grade items and display flags, and works out
 * which bill properties must be loaded before the schema runs. extractProperties walks every area,
 * then every decision in it, and gathers the property paths referenced by start conditions, rules
 * and each kind of decision config into one set. Some configs collect their own paths through
 * their extractProperties methods, while others are read here field by field.
 * achieveLcTemplateField always returns a new empty map.
 */
package kd.data.idi.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 审核方案，以JSON保存在idi_schema.rule_tag中，编码、名称和id由方案记录补充
 */
public class Schema {

    /**
     * 方案id
     */
    private long id;

    /**
     * 方案编码
     */
    private String number;

    /**
     * 方案名称
     */
    private String name;

    /**
     * 方案启动条件，为空时总是启动
     */
    private IDICondition startCondition;

    /**
     * 区域列表
     */
    private List<Area> area;

    /**
     * 评分等级，按列表顺序匹配
     */
    private List<GradeItem> grade;

    /**
     * 分析模式，见AnalysisMode的type
     */
    private String analysisMode;

    /**
     * 是否高亮单据字段
     */
    private boolean highLight;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public List<Area> getArea() {
        return area;
    }

    public void setArea(List<Area> area) {
        this.area = area;
    }

    public List<GradeItem> getGrade() {
        return grade;
    }

    public void setGrade(List<GradeItem> grade) {
        this.grade = grade;
    }

    public String getAnalysisMode() {
        return analysisMode;
    }

    public void setAnalysisMode(String analysisMode) {
        this.analysisMode = analysisMode;
    }

    public boolean isHighLight() {
        return highLight;
    }

    public void setHighLight(boolean highLight) {
        this.highLight = highLight;
    }

    /**
     * 提取方案执行时需要加载的单据属性：区域启动条件、决策规则及各决策配置引用的属性
     *
     * @param entityType 单据类型
     * @return 属性路径集合（可修改），如 field、entry.field
     */
    public Set<String> extractProperties(String entityType) {
        // A HashSet drops duplicate paths, so a field referenced by several decisions is loaded
        // once.
        Set<String> propSet = new HashSet<>(16);
        // One single-element array of allowed bill types is built once and passed to every
        // condition, so all conditions resolve properties against the same bill type.
        String[] billTypes = new String[]{entityType};
        // Without areas there is nothing to scan, and an empty, modifiable set is returned.
        if (area == null) {
            return propSet;
        }
        for (Area a : area) {
            // An area's own start condition is collected before its decisions.
            if (a.getStartCondition() != null) {
                a.getStartCondition().extractProperties(propSet, entityType, billTypes);
            }
            // An area without decisions contributes only its start condition.
            if (a.getDecision() == null) {
                continue;
            }
            // A decision may carry several config kinds at once, so every check below runs
            // independently rather than as an else-if chain.
            for (Decision decision : a.getDecision()) {
                // Rules are optional, and a rule entry without a condition is skipped instead of
                // failing.
                if (decision.getRules() != null) {
                    for (DecisionRule rule : decision.getRules()) {
                        if (rule.getRule() != null) {
                            rule.getRule().extractProperties(propSet, entityType, billTypes);
                        }
                    }
                }
                // For keyword configs, and for alarm configs below, the item property names are
                // added directly as paths, besides the start condition's properties.
                KeywordConfig keywordConfig = decision.getKeywordConfig();
                if (keywordConfig != null) {
                    if (keywordConfig.getStartCondition() != null) {
                        keywordConfig.getStartCondition().extractProperties(propSet, entityType, billTypes);
                    }
                    if (keywordConfig.getItems() != null) {
                        for (KeywordConfigItem item : keywordConfig.getItems()) {
                            propSet.add(item.getPropertyName());
                        }
                    }
                }
                LinkUpBillConfig linkUpBillConfig = decision.getLinkUpBillConfig();
                if (linkUpBillConfig != null && linkUpBillConfig.getStartCondition() != null) {
                    linkUpBillConfig.getStartCondition().extractProperties(propSet, entityType, billTypes);
                }
                AlarmConfig alarmConfig = decision.getAlarmConfig();
                if (alarmConfig != null) {
                    if (alarmConfig.getStartCondition() != null) {
                        alarmConfig.getStartCondition().extractProperties(propSet, entityType, billTypes);
                    }
                    if (alarmConfig.getItems() != null) {
                        for (AlarmConfigItem item : alarmConfig.getItems()) {
                            propSet.add(item.getPropertyName());
                        }
                    }
                    // The alarm date field is added only when set, so a null date property never
                    // enters the set from here.
                    if (alarmConfig.getDateProperty() != null) {
                        propSet.add(alarmConfig.getDateProperty());
                    }
                }
                InvoiceConfig invoiceConfig = decision.getInvoiceConfig();
                if (invoiceConfig != null && invoiceConfig.getStartCondition() != null) {
                    invoiceConfig.getStartCondition().extractProperties(propSet, entityType, billTypes);
                }
                // Attachment, AI attachment, news, courier, general ledger, budget and
                // getFasindexConfig configs gather their own paths, each writing into the same
                // propSet.
                if (decision.getAttachmentConfig() != null) {
                    decision.getAttachmentConfig().extractProperties(propSet, entityType);
                }
                if (decision.getAiAttachmentConfig() != null) {
                    decision.getAiAttachmentConfig().extractProperties(propSet, entityType);
                }
                if (decision.getNews() != null) {
                    decision.getNews().extractProperties(propSet, entityType);
                }
                if (decision.getCourierConfig() != null) {
                    decision.getCourierConfig().extractProperties(propSet, entityType);
                }
                if (decision.getGeneralLedger() != null) {
                    decision.getGeneralLedger().extractProperties(propSet, entityType);
                }
                if (decision.getBudgetConfig() != null) {
                    decision.getBudgetConfig().extractProperties(propSet, entityType);
                }
                if (decision.getFasindexConfig() != null) {
                    decision.getFasindexConfig().extractProperties(propSet, entityType);
                }
                // FutureConfig and StatisticsConfig add the values of their matchFields maps, not
                // the keys; for StatisticsConfig the values are the bill-side fields, so the bill
                // loads what matched records are compared against.
                FutureConfig futureConfig = decision.getFutureConfig();
                if (futureConfig != null) {
                    // The private static helper below absorbs a null start condition, so the
                    // explicit null checks used earlier are not needed here.
                    extractProperties(futureConfig.getStartCondition(), propSet, entityType, billTypes);
                    if (futureConfig.getBillDateField() != null) {
                        propSet.add(futureConfig.getBillDateField());
                    }
                    if (futureConfig.getMatchFields() != null) {
                        propSet.addAll(futureConfig.getMatchFields().values());
                    }
                }
                if (decision.getBillFlowConfig() != null) {
                    extractProperties(decision.getBillFlowConfig().getStartCondition(), propSet, entityType, billTypes);
                }
                StatisticsConfig statisticsConfig = decision.getStatisticsConfig();
                if (statisticsConfig != null) {
                    extractProperties(statisticsConfig.getStartCondition(), propSet, entityType, billTypes);
                    if (statisticsConfig.getMatchFields() != null) {
                        propSet.addAll(statisticsConfig.getMatchFields().values());
                    }
                }
                if (decision.getExtConfig() != null) {
                    extractProperties(decision.getExtConfig().getStartCondition(), propSet, entityType, billTypes);
                }
            }
        }
        // The set built here is returned itself, so callers may add further paths to it.
        return propSet;
    }

    /**
     * 提取条件引用的单据属性，条件为空时不提取
     */
    private static void extractProperties(IDICondition condition, Set<String> propSet, String entityType,
            String[] billTypes) {
        // Shared by the config branches above; billTypes is the caller's single-element array,
        // passed on unchanged.
        if (condition != null) {
            condition.extractProperties(propSet, entityType, billTypes);
        }
    }

    /**
     * 获取灵初附件模板及其使用的字段，key为模板id。
     * 方案的决策项配置中没有灵初模板的引用，因此总是空Map
     *
     * @param entityType 单据类型
     * @return 模板id与字段的映射（可修改）
     */
    public Map<Long, Set<String>> achieveLcTemplateField(String entityType) {
        // A fresh map with initial capacity 2 is created on every call, so callers can fill it
        // without affecting later calls.
        return new HashMap<>(2);
    }
}
