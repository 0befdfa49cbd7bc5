/*
 * Wraps a condition script and lists the bill properties it references. extractProperties hands
 * variable discovery to ScriptFormIdHandler, keeps only the variables prefixed with the requested
 * bill type, and strips that prefix.
 */
package kd.data.idi.data;

import java.util.Set;

import kd.data.idi.engine.ScriptFormIdHandler;

/**
 * 条件，script为条件脚本，单据字段以"单据类型.字段"引用，如 bill.entry.field
 */
public class IDICondition {

    /**
     * 条件脚本
     */
    private String script;

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    /**
     * 提取脚本中引用的单据属性
     *
     * @param propSet 属性路径的收集集合，加入去掉单据类型前缀的路径，如 field、entry.field
     * @param billType 需要提取属性的单据类型
     * @param billTypes 脚本中可以引用的单据类型
     */
    public void extractProperties(Set<String> propSet, String billType, String[] billTypes) {
        // With no script or no allowed form ids there is nothing to collect, so the set is left
        // untouched.
        if (script == null || script.isEmpty() || billTypes == null) {
            return;
        }
        String prefix = billType + ".";
        for (String formId : billTypes) {
            // The scan runs only when billType appears in billTypes. For example, with billType
            // "bill", billTypes {"bill"} and a script using "bill.entry.field" and "other.x", only
            // "entry.field" is added. If billType appears twice, the same variables are added
            // twice and the Set keeps one copy.
            if (formId == null || !formId.equals(billType)) {
                continue;
            }
            for (String variable : ScriptFormIdHandler.extractVariables(script, billTypes)) {
                if (variable.startsWith(prefix)) {
                    propSet.add(variable.substring(prefix.length()));
                }
            }
        }
    }
}
