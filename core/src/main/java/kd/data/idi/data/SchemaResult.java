/*
 * Holds the outcome of one Schema recognition: an overall integer score, the per-area results, a
 * status string, the matched Schema, a completion flag, a saved-record id and a file flag. It is a
 * plain mutable bean whose fields are set one by one through setters, with no validation and no
 * required call order.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * Schema识别结果
 */
public class SchemaResult {

    /**
     * 整个Schema识别的分数，是整个Schema的综合评分
     */
    private int score;

    /**
     * 区域识别结果
     */
    private List<AreaResult> areaResults;

    /**
     * 识别过程的统一状态，默认为succeed
     */
    private String status;


    /**
     * 识别结果对应的Schema
     */
    private Schema schema;

    /**
     * 是否解析完毕
     */
    private boolean end = false;

    /**
     * 保存的时候记录对应的schemaResultId
     */
    private long schemaResultId;

    /**
     * 是否为文件
     */
    private boolean isFile = false;

    /**
     * Status starts as "succeed", so a result that is never marked otherwise reports success.
     */
    public SchemaResult() {
        status = IDICoreConstant.SCHEMARESULT_STATUS_SUCCEED;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * Returns the stored list itself, which is null until setAreaResults is called.
     */
    public List<AreaResult> getAreaResults() {
        return areaResults;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through this result.
     */
    public void setAreaResults(List<AreaResult> areaResults) {
        this.areaResults = areaResults;
    }

    /**
     * Accepts any string, including null, and replaces the default succeed status.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public boolean isEnd() {
        return end;
    }

    /**
     * End defaults to false until explicitly set.
     */
    public void setEnd(boolean end) {
        this.end = end;
    }

    /**
     * Reads 0 until an id is assigned.
     */
    public long getSchemaResultId() {
        return schemaResultId;
    }

    public void setSchemaResultId(long schemaResultId) {
        this.schemaResultId = schemaResultId;
    }

    public boolean isFile() {
        return isFile;
    }

    public void setFile(boolean file) {
        isFile = file;
    }

}
