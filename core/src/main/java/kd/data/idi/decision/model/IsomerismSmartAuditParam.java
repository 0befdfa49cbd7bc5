/*
 * Request body for the isomerism smart-audit open API, marked with ApiModel and ApiParam so each
 * field carries a description, a required flag and an example. It holds the external bill and task
 * ids and two flags choosing whether to run preprocessing and the audit. It also holds the bill
 * entity number and optional scheme numbers. Constructor overloads set the four required values
 * plus the entity number, the scheme numbers or both. Setters do the same after the no-argument
 * constructor.
 */
package kd.data.idi.decision.model;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class IsomerismSmartAuditParam {
    /**
     * 异构系统单据id
     */
    @ApiParam(value = "异构系统单据id（文本）", required = true, example = "\"123123145645451\"")
    private String isomerismBillId;
    /**
     * 异构任务id
     */
    @ApiParam(value = "异构任务id（当前审核任务的id或者唯一标识），配合isApproval使用，审核操作必须要有任务id", required = true, example = "\"1231231456454556\"")
    private String isomerismTaskId;
    /**
     * 是否执行预处理
     */
    @ApiParam(value = "是否执行预处理", required = true, example = "\"false\"，不能与executeAudit同为false")
    private boolean processAttachment;
    /**
     * 是否执行智能审核
     */
    @ApiParam(value = "是否执行智能审核", required = true, example = "\"true\"，不能与processAttachment同为false")
    private boolean executeAudit;
    /**
     * 单据标识
     */
    @ApiParam(value = "异构智审单标识（继承方式需要传递）", required = false, example = "默认为 idi_isomerismbill")
    private String entityNumber = "idi_isomerismbill";

    /**
     * 方案编码
     */
    @ApiParam(value = "方案编码", required = false, example = "[test001, test002]")
    private String[] schemaNumbers;

    /**
     * Leaves both ids and schemaNumbers null, both flags false, and entityNumber at
     * idi_isomerismbill. Nothing in this class checks the annotated rule that the two flags must
     * not both be false.
     */
    public IsomerismSmartAuditParam() {
    }

    /**
     * Keeps the default entity number and leaves schemaNumbers null.
     */
    public IsomerismSmartAuditParam(String isomerismBillId, String isomerismTaskId, boolean processAttachment, boolean executeAudit) {
        this.isomerismBillId = isomerismBillId;
        this.isomerismTaskId = isomerismTaskId;
        this.processAttachment = processAttachment;
        this.executeAudit = executeAudit;
    }

    /**
     * Replaces the default entity number with the argument, a null one included, and leaves
     * schemaNumbers null.
     */
    public IsomerismSmartAuditParam(String isomerismBillId, String isomerismTaskId, boolean processAttachment, boolean executeAudit, String entityNumber) {
        this.isomerismBillId = isomerismBillId;
        this.isomerismTaskId = isomerismTaskId;
        this.processAttachment = processAttachment;
        this.executeAudit = executeAudit;
        this.entityNumber = entityNumber;
    }

    /**
     * Keeps the default entity number and stores the given array reference as the scheme numbers.
     */
    public IsomerismSmartAuditParam(String isomerismBillId, String isomerismTaskId, boolean processAttachment, boolean executeAudit, @ApiParam(value = "方案编码", required = false, example = "[test001, test002]") String[] schemaNumbers) {
        this.isomerismBillId = isomerismBillId;
        this.isomerismTaskId = isomerismTaskId;
        this.processAttachment = processAttachment;
        this.executeAudit = executeAudit;
        this.schemaNumbers = schemaNumbers;
    }

    /**
     * Sets every field; entityNumber replaces the default even when the argument is null.
     */
    public IsomerismSmartAuditParam(String isomerismBillId, String isomerismTaskId, boolean processAttachment, boolean executeAudit, String entityNumber, @ApiParam(value = "方案编码", required = false, example = "[test001, test002]") String[] schemaNumbers) {
        this.isomerismBillId = isomerismBillId;
        this.isomerismTaskId = isomerismTaskId;
        this.processAttachment = processAttachment;
        this.executeAudit = executeAudit;
        this.entityNumber = entityNumber;
        this.schemaNumbers = schemaNumbers;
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

    public boolean isProcessAttachment() {
        return processAttachment;
    }

    public void setProcessAttachment(boolean processAttachment) {
        this.processAttachment = processAttachment;
    }

    public boolean isExecuteAudit() {
        return executeAudit;
    }

    public void setExecuteAudit(boolean executeAudit) {
        this.executeAudit = executeAudit;
    }

    /**
     * Returns the stored array itself, or null when no scheme numbers were given.
     */
    public String[] getSchemaNumbers() {
        return schemaNumbers;
    }

    public void setSchemaNumbers(String[] schemaNumbers) {
        this.schemaNumbers = schemaNumbers;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
