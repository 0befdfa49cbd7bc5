/*
 * Request body that identifies a platform bill by primary key and entity number, with an optional
 * shared task id, for a smart-audit query.
 */
package kd.data.idi.decision.model;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class TaskSmartQueryParam {

    /**
     * 苍穹本系统单据主键id
     */
    @ApiParam(value = "苍穹本系统单据主键id", required = true, example = "\"1928374650123456\"")
    private long billId;

    /**
     * 单据标识
     */
    @ApiParam(value = "单据标识（如 er_tripreimbursebill）", required = true, example = "\"er_tripreimbursebill\"")
    private String entityNumber;

    /**
     * 共享任务id
     */
    @ApiParam(value = "共享任务id", required = false, example = "\"0\"")
    private long taskId;

    /**
     * billId and taskId are primitive longs, so a value never set reads as 0 rather than null.
     */
    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }
}
