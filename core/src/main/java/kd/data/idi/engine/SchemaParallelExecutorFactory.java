/*
 * Picks the parallel schema executor from the configured parallel version: "v2" returns
 * SchemaParallelV2Executor, while an empty version or any other value falls back to
 * SchemaParallelExecutor.
 */
package kd.data.idi.engine;

import kd.bos.util.StringUtils;

/**
 * 工厂类，根据并发版本参数返回对应的SchemaParallelExecutor实例。
 */
public class SchemaParallelExecutorFactory {

    public static SchemaParallelExecutor getSchemaParallelExecutor() {
        String version = ParamFactory.getParallelVersion();
        if (StringUtils.isEmpty(version)) {
            return new SchemaParallelExecutor();
        }
        switch (version) {
            case "v2":
                return new SchemaParallelV2Executor();
            default:
                return new SchemaParallelExecutor();
        }
    }
}
