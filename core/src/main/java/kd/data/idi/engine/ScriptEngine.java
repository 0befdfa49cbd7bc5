/*
 * Holds one process-wide Nashorn engine and a cache of compiled scripts keyed by script text, so
 * each script is compiled once and then evaluated against fresh bindings on every call. Callers
 * take the singleton, create bindings, call eval, and call clear when a schema run ends.
 */
package kd.data.idi.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * 条件脚本引擎（Nashorn），缓存编译后的脚本。
 * 每次执行使用独立的变量空间，可在多个线程中同时执行；方案执行完后调用clear释放缓存
 */
public class ScriptEngine {

    private static final ScriptEngine ENGINE = new ScriptEngine();

    /**
     * 开启乐观类型：整数运算结果（如循环变量）保持为Integer传给Java对象
     */
    private final javax.script.ScriptEngine nashorn = new NashornScriptEngineFactory()
            .getScriptEngine("--optimistic-types=true");

    /**
     * Keys are the full script text, so every row-specific rewrite of a script is cached as its
     * own entry until clear is called.
     */
    private final Map<String, CompiledScript> compiledScripts = new ConcurrentHashMap<>();

    public static ScriptEngine getEngine() {
        return ENGINE;
    }

    /**
     * 新建一个独立的变量空间
     */
    public Bindings createBindings() {
        return nashorn.createBindings();
    }

    /**
     * 在给定变量空间中执行脚本，脚本赋值的全局变量留在变量空间中
     *
     * @return 脚本最后一个表达式的值，没有值时为null
     */
    public Object eval(String script, Bindings bindings) throws ScriptException {
        CompiledScript compiledScript = compiledScripts.get(script);
        if (compiledScript == null) {
            compiledScript = ((Compilable) nashorn).compile(script);
            compiledScripts.put(script, compiledScript);
        }
        // Globals that the script assigns land in the given bindings, which runScript reads back
        // afterwards.
        return compiledScript.eval(bindings);
    }

    /**
     * 清理编译缓存
     */
    public void clear() {
        compiledScripts.clear();
    }
}
