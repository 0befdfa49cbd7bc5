/*
 * Plain serializable holder for the inputs of one intelligent-audit workflow node task: which bill
 * (entity type and id), which task, which schemas to run and which auto-approval configuration it
 * came from. Each value is set and read through its own accessor pair, with no checks and no
 * defaults beyond Java's. Unset ids therefore read as 0, the flag as false, and the strings and
 * list as null.
 */
package kd.data.idi.data.mserviceparam;

import java.io.Serializable;
import java.util.List;

/**
 * 工作流智能审核节点的任务参数，随自动审批配置一起序列化
 */
public class AuditTaskParam implements Serializable {

    //单据类型
    private String entityNumber;
    //单据id
    private String billId;
    //任务类型
    private String taskType;
    //工作流任务id
    private long taskId;
    //指定的方案编码
    private List<String> schemaNumbers;
    //自动审批配置id
    private long extPropertyId;
    //是否需要合并智能质检结果
    private boolean needAiAttachmentResult;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public List<String> getSchemaNumbers() {
        return schemaNumbers;
    }

    /**
     * Stores the caller's list itself, not a copy, so later edits to that list show through
     * getSchemaNumbers and are serialized along with this object.
     */
    public void setSchemaNumbers(List<String> schemaNumbers) {
        this.schemaNumbers = schemaNumbers;
    }

    public long getExtPropertyId() {
        return extPropertyId;
    }

    public void setExtPropertyId(long extPropertyId) {
        this.extPropertyId = extPropertyId;
    }

    public boolean isNeedAiAttachmentResult() {
        return needAiAttachmentResult;
    }

    public void setNeedAiAttachmentResult(boolean needAiAttachmentResult) {
        this.needAiAttachmentResult = needAiAttachmentResult;
    }
}
