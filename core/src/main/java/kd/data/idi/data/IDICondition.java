package kd.data.idi.data;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        if (script == null || script.isEmpty() || billTypes == null) {
            return;
        }
        for (String formId : billTypes) {
            if (formId == null || !formId.equals(billType)) {
                continue;
            }
            // 单据类型前后不能紧接标识符字符或"."，调用的方法名（后跟"("）不算属性
            Pattern pattern = Pattern.compile("(?<![\\w.$])" + Pattern.quote(formId)
                    + "\\.([A-Za-z_$][\\w$]*(?:\\.[A-Za-z_$][\\w$]*)*)(\\s*\\()?");
            Matcher matcher = pattern.matcher(script);
            while (matcher.find()) {
                String path = matcher.group(1);
                if (matcher.group(2) != null) {
                    int index = path.lastIndexOf('.');
                    path = index < 0 ? null : path.substring(0, index);
                }
                if (path != null) {
                    propSet.add(path);
                }
            }
        }
    }
}
