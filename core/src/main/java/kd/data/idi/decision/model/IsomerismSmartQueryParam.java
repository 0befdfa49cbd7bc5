/*
 * Request body for querying an isomerism smart-audit result by external task id, with an optional
 * bill id and entity number. The entity number starts as idi_isomerismbill unless a constructor or
 * setter replaces it.
 */
package kd.data.idi.decision.model;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class IsomerismSmartQueryParam {
    /**
     * 异构任务id
     */
    @ApiParam(value = "异构任务id（当前审核任务的id或者唯一标识），配合isApproval使用，审核操作必须要有任务id", required = true, example = "\"1231231456454556\"")
    private String isomerismTaskId;

    /**
     * 异构系统单据id
     */
    @ApiParam(value = "异构系统单据id（文本）", required = true, example = "\"123123145645451\"")
    private String isomerismBillId;

    /**
     * 单据标识
     */
    @ApiParam(value = "异构智审单标识（继承方式需要传递）", required = false, example = "默认为 idi_isomerismbill")
    private String entityNumber = "idi_isomerismbill";

    public IsomerismSmartQueryParam() {
    }

    /**
     * Sets only the task id; the bill id stays null and the entity number keeps its default.
     */
    public IsomerismSmartQueryParam(String isomerismTaskId) {
        this.isomerismTaskId = isomerismTaskId;
    }

    /**
     * Replaces the default entity number with the argument, even a null one.
     */
    public IsomerismSmartQueryParam(String isomerismTaskId, String isomerismBillId, String entityNumber) {
        this.isomerismTaskId = isomerismTaskId;
        this.isomerismBillId = isomerismBillId;
        this.entityNumber = entityNumber;
    }

    public String getIsomerismTaskId() {
        return isomerismTaskId;
    }

    public void setIsomerismTaskId(String isomerismTaskId) {
        this.isomerismTaskId = isomerismTaskId;
    }

    public String getIsomerismBillId() {
        return isomerismBillId;
    }

    public void setIsomerismBillId(String isomerismBillId) {
        this.isomerismBillId = isomerismBillId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
