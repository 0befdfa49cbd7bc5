/*
 * Evaluates a condition script with the bill exposed as a JavaScript object named after its bill
 * type, and ctx values exposed as further variables. runScript copies ctx into fresh bindings,
 * turning dotted keys into nested maps. It then binds DynamicObjectView wrappers for the bill
 * types, evaluates the script, and writes the script's plain globals back into ctx. The views read
 * bill fields on demand and wrap entries as RowsView arrays and sub-objects as further views, so a
 * script can walk bill.entry[i].field. extractVariables lists the dotted paths a script reads,
 * which callers use to build displays.
 */
package kd.data.idi.engine;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;

/**
 * 按单据类型执行条件脚本。
 * 脚本为JavaScript语法，单据以单据类型为名引用：上下文中"单据类型_billObj"的单据在脚本中为"单据类型"，
 * 如 bill.amount > 100、bill.entry[i].qty、bill.org.name；分录可用下标和length访问，基础资料作为值时为其主键。
 * 上下文中的其他值以其键为变量名，键中带"."的值（如附件模板字段 tpl.table.col）按各段嵌套访问。
 * 脚本赋值的全局变量执行后写回上下文，整数值为Integer
 */
public class ScriptFormIdHandler {

    private static final String BILL_OBJ_SUFFIX = "_billObj";

    /**
     * 执行脚本
     *
     * @param billType 单据类型，脚本以此名引用上下文中的"billType_billObj"
     * @param formId 另一个可引用的单据类型，可为空
     * @param ctx 上下文变量，执行后加入脚本赋值的变量
     * @param script 脚本
     * @return 脚本最后一个表达式的值（条件脚本为Boolean），没有值时为null
     */
    public static Object runScript(String billType, String formId, Map<String, Object> ctx, String script) {
        ScriptEngine engine = ScriptEngine.getEngine();
        Bindings bindings = engine.createBindings();
        Set<String> boundNames = new HashSet<>(4);
        for (Map.Entry<String, Object> entry : ctx.entrySet()) {
            String key = entry.getKey();
            // Plain keys are bound directly. For a dotted key such as tpl.table.col, only the root
            // tpl is bound, and it is remembered so it is not copied back into ctx afterwards.
            if (key.indexOf('.') < 0) {
                bindings.put(key, entry.getValue());
            } else {
                putNested(bindings, key.split("\\."), entry.getValue());
                boundNames.add(key.substring(0, key.indexOf('.')));
            }
        }
        // Bill views are bound after the ctx values, so they take the name even if ctx also had a
        // plain key equal to the bill type. A null formId, or a missing or non-DynamicObject
        // value, binds nothing.
        for (String name : new String[]{billType, formId}) {
            if (name != null && ctx.get(name + BILL_OBJ_SUFFIX) instanceof DynamicObject) {
                bindings.put(name, new DynamicObjectView((DynamicObject) ctx.get(name + BILL_OBJ_SUFFIX)));
                boundNames.add(name);
            }
        }
        Object result;
        try {
            result = engine.eval(script, bindings);
        } catch (ScriptException e) {
            // The full failing script is written to the log, while the user sees only the engine's
            // message.
            SchemaExecutorLogger.error("run script failed: " + script, e);
            throw new KDBizException(String.format(ResManager.loadKDString("条件脚本执行失败：%s", "ScriptFormIdHandler_0",
                    "data-idi-core"), e.getMessage()));
        }
        // Write-back skips the bill views, the nested roots and any functions the script defined.
        // So ctx receives only plain values, whether assigned by the script or passed in, with
        // numbers converted by toJava.
        for (String name : bindings.keySet()) {
            Object value = bindings.get(name);
            if (boundNames.contains(name) || value instanceof ScriptObjectMirror && ((ScriptObjectMirror) value).isFunction()) {
                continue;
            }
            ctx.put(name, toJava(value));
        }
        return toJava(result);
    }

    /**
     * 提取脚本读取的带"."的变量路径（去掉行号和末尾的方法名），如 bill.entry.field、tpl.table.col
     *
     * @param script 脚本
     * @param billTypes 脚本中引用的单据类型（单据字段引用本身即以"单据类型.路径"书写，不另作过滤）
     * @return 变量路径集合
     */
    public static Set<String> extractVariables(String script, String[] billTypes) {
        Set<String> variables = new LinkedHashSet<>();
        for (ScriptUtils.Reference reference : ScriptUtils.references(script)) {
            // Single names such as local variables are left out; only paths with at least one dot
            // count. For bill.entry[0].qty.toFixed(2) the path is bill.entry.qty.
            if (reference.size() > 1) {
                variables.add(reference.path());
            }
        }
        return variables;
    }

    @SuppressWarnings("unchecked")
    private static void putNested(Bindings bindings, String[] names, Object value) {
        // An existing Map under the root is extended, so keys tpl.a.x and tpl.b.y build a single
        // tpl map. Bindings are Maps too, but they are never reused as the root.
        Object root = bindings.get(names[0]);
        Map<String, Object> map;
        if (root instanceof Map && !(root instanceof Bindings)) {
            map = (Map<String, Object>) root;
        } else {
            map = new LinkedHashMap<>(4);
            bindings.put(names[0], map);
        }
        // Maps for the middle segments are created as needed, and the last segment holds the
        // value, so tpl.table.col gives {table: {col: value}} under tpl.
        for (int i = 1; i < names.length - 1; i++) {
            map = (Map<String, Object>) map.computeIfAbsent(names[i], k -> new LinkedHashMap<String, Object>(4));
        }
        map.put(names[names.length - 1], value);
    }

    /**
     * 整数值的Double转为Integer
     */
    private static Object toJava(Object value) {
        if (value instanceof Double) {
            double d = (Double) value;
            // Only whole numbers within int range are converted: 3.0 becomes 3, while 2.5 and
            // 3.0E10 stay Double.
            if (d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) {
                return (int) d;
            }
        }
        return value;
    }

    /**
     * Entries and nested objects are wrapped so that scripts keep walking through views; every
     * other value passes through unchanged.
     */
    private static Object view(Object value) {
        if (value instanceof DynamicObjectCollection) {
            return new RowsView((DynamicObjectCollection) value);
        }
        if (value instanceof DynamicObject) {
            return new DynamicObjectView((DynamicObject) value);
        }
        return value;
    }

    /**
     * 脚本中的单据（或分录行、基础资料）：按属性名取值
     */
    private static class DynamicObjectView extends AbstractJSObject {

        private final DynamicObject obj;

        DynamicObjectView(DynamicObject obj) {
            this.obj = obj;
        }

        @Override
        public Object getMember(String name) {
            IDataEntityProperty property = obj.getDynamicObjectType().getProperty(name);
            // An unknown name reads as null in the script instead of failing. A name ending in _id
            // is still passed to the object even when the type has no such property.
            if (property == null && !name.endsWith("_id")) {
                return null;
            }
            // Entry properties are read as their row collection so the script can index them.
            // Everything else is read by name and wrapped when it is an object.
            return view(property instanceof EntryProp ? obj.getDynamicObjectCollection(name) : obj.get(name));
        }

        @Override
        public boolean hasMember(String name) {
            return obj.getDynamicObjectType().getProperty(name) != null;
        }

        @Override
        public Set<String> keySet() {
            Set<String> names = new LinkedHashSet<>();
            for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
                names.add(property.getName());
            }
            return names;
        }

        /**
         * 基础资料作为值参与比较时为其主键
         */
        @Override
        public Object getDefaultValue(Class<?> hint) {
            // The key is returned as a string even when it is numeric, so the script compares the
            // key's text.
            return String.valueOf(obj.getPkValue());
        }
    }

    /**
     * 脚本中的分录：按下标取行，length为行数
     */
    private static class RowsView extends AbstractJSObject {

        private final DynamicObjectCollection rows;

        RowsView(DynamicObjectCollection rows) {
            this.rows = rows;
        }

        @Override
        public boolean isArray() {
            return true;
        }

        @Override
        public Object getSlot(int index) {
            // An index out of range reads as null rather than throwing, so a script may read past
            // the last row.
            return index >= 0 && index < rows.size() ? view(rows.get(index)) : null;
        }

        @Override
        public boolean hasSlot(int slot) {
            return slot >= 0 && slot < rows.size();
        }

        @Override
        public Object getMember(String name) {
            // length is the only named member, which is enough for loops such as for (i = 0; i <
            // bill.entry.length; i++).
            return "length".equals(name) ? rows.size() : null;
        }

        @Override
        public boolean hasMember(String name) {
            return "length".equals(name);
        }
    }
}
