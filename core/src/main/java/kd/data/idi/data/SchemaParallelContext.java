/*
 * Extends SchemaContext with the id of the schema result that this passed-along context belongs
 * to.
 */
package kd.data.idi.data;

/**
 * 并行执行的识别上下文，不绑定到线程，由各任务传递
 */
public class SchemaParallelContext extends SchemaContext {

    /**
     * 方案执行结果id
     */
    private long schemaResultId;

    public long getSchemaResultId() {
        return schemaResultId;
    }

    public void setSchemaResultId(long schemaResultId) {
        this.schemaResultId = schemaResultId;
    }
}
