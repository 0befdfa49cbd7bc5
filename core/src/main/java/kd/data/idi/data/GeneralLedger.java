/*
 * Configures a ledger and balance query for a bill: a start condition, the organization field on
 * the bill, and the book type, auxiliary data type and accounts. Each of these is kept both as a
 * code and as a saved id, so a lookup can try the code and fall back to the id; this class
 * resolves neither. Accounts can be given as a single id and code, a list of account view ids, an
 * account table code, or a map from organization code to account codes, so a caller can use
 * whichever form fits. extractProperties collects the bill properties that the condition and the
 * org field reference.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 账表查询配置：账簿类型、辅助资料类型和科目，编码能查到时优先于保存的id
 */
public class GeneralLedger {

    /**
     * 启动条件
     */
    private IDICondition startCondition;

    /**
     * 单据上的组织字段（基础资料），按其组织查询账簿与余额
     */
    private String orgProperty;

    /**
     * 账簿类型编码
     */
    private String bookTypeNumber;

    /**
     * 账簿类型id
     */
    private Long bookTypeId;

    /**
     * 辅助资料类型编码
     */
    private String asstactTypeNumber;

    /**
     * 辅助资料属性
     */
    private String asstactTypeFlexField;

    /**
     * 辅助资料类型id
     */
    private Long asstactTypeId;

    /**
     * 组织编码与科目编码列表
     */
    private Map<String, List<String>> orgToAccountMap;

    /**
     * 科目id列表
     */
    private List<Long> accountViewIds;

    /**
     * 科目id
     */
    private Long accountId;

    /**
     * 科目编码
     */
    private String accountNumber;

    /**
     * 科目表编码
     */
    private String accountTableNumber;

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    /**
     * Uses the Long wrapper, so an id that was never saved is null rather than 0.
     */
    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public String getAsstactTypeNumber() {
        return asstactTypeNumber;
    }

    public void setAsstactTypeNumber(String asstactTypeNumber) {
        this.asstactTypeNumber = asstactTypeNumber;
    }

    public String getAsstactTypeFlexField() {
        return asstactTypeFlexField;
    }

    public void setAsstactTypeFlexField(String asstactTypeFlexField) {
        this.asstactTypeFlexField = asstactTypeFlexField;
    }

    /**
     * Null when no id is saved, the same as bookTypeId.
     */
    public Long getAsstactTypeId() {
        return asstactTypeId;
    }

    public void setAsstactTypeId(Long asstactTypeId) {
        this.asstactTypeId = asstactTypeId;
    }

    /**
     * Keyed by organization code; each value lists the account codes for that organization, which
     * lets one config cover several organizations.
     */
    public Map<String, List<String>> getOrgToAccountMap() {
        return orgToAccountMap;
    }

    public void setOrgToAccountMap(Map<String, List<String>> orgToAccountMap) {
        this.orgToAccountMap = orgToAccountMap;
    }

    /**
     * Unlike orgToAccountMap, this holds ids with no organization attached. It is null until set.
     */
    public List<Long> getAccountViewIds() {
        return accountViewIds;
    }

    public void setAccountViewIds(List<Long> accountViewIds) {
        this.accountViewIds = accountViewIds;
    }

    /**
     * A single account, given as an id, with accountNumber as its code form. Both are null until
     * set.
     */
    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountTableNumber() {
        return accountTableNumber;
    }

    public void setAccountTableNumber(String accountTableNumber) {
        this.accountTableNumber = accountTableNumber;
    }

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public String getOrgProperty() {
        return orgProperty;
    }

    public void setOrgProperty(String orgProperty) {
        this.orgProperty = orgProperty;
    }

    /**
     * 提取启动条件和组织字段引用的本单属性
     *
     * @param propSet 属性路径的收集集合
     * @param billType 单据类型
     */
    public void extractProperties(Set<String> propSet, String billType) {
        if (startCondition != null) {
            // Only variables prefixed with this bill type are collected, with the prefix removed.
            // For example, "bill.org" with billType "bill" yields "org".
            startCondition.extractProperties(propSet, billType, new String[]{billType});
        }
        // Null and empty org fields are skipped so no blank path is added.
        if (orgProperty != null && !orgProperty.isEmpty()) {
            propSet.add(orgProperty);
        }
    }
}
