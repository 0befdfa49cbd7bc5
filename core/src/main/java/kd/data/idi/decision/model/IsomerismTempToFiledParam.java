/*
 * Request body carrying an external bill id and task id for the isomerism temp-to-filed open API;
 * only the task id is annotated as required.
 */
package kd.data.idi.decision.model;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class IsomerismTempToFiledParam {
    /**
     * 异构系统单据id
     */
    @ApiParam(value = "异构系统单据id（文本）", required = false, example = "\"123123145645451\"")
    private String isomerismBillId;

    /**
     * 异构任务id
     */
    @ApiParam(value = "异构任务id（当前审核任务的id或者唯一标识），配合isApproval使用，审核操作必须要有任务id", required = true)
    private String isomerismTaskId;

    public IsomerismTempToFiledParam() {
    }

    /**
     * Stores both ids as given; nothing here checks that the required task id is present.
     */
    public IsomerismTempToFiledParam(String isomerismBillId, String isomerismTaskId) {
        this.isomerismBillId = isomerismBillId;
        this.isomerismTaskId = isomerismTaskId;
    }

    public String getIsomerismBillId() {
        return isomerismBillId;
    }

    public void setIsomerismBillId(String isomerismBillId) {
        this.isomerismBillId = isomerismBillId;
    }

    public String getIsomerismTaskId() {
        return isomerismTaskId;
    }

    public void setIsomerismTaskId(String isomerismTaskId) {
        this.isomerismTaskId = isomerismTaskId;
    }
}
