/*
 * Carries everything one schema run needs about the bill and its calling context: the schema, the
 * bill's type, id and optional loaded object, the page, approval and workflow task, the
 * heterogeneous bill and task ids, and the shared-service-center task data. Every value except
 * schema and billControl is fixed by the constructor and can only be read afterwards. Schema can
 * be replaced, and billControl switched on, after construction. Nothing is validated, so any
 * argument may arrive as null or 0.
 */
package kd.data.idi.data.mserviceparam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.data.Schema;

/**
 * 方案执行参数
 */
public class ExecuteParam {

    // 方案
    private Schema schema;
    // 单据类型
    private String entityType;
    // 单据id
    private Object billId;
    // 单据对象，票据管控时直接使用
    private DynamicObject bizObj;
    // 页面标识
    private String pageId;
    // 是否是后台进入的
    private boolean isBackstage;
    // 是否需要附件识别
    private boolean needAiAttachment;
    // 是否需要刷新识别结果按钮
    private boolean needRefreshAiResult;
    // 审批人
    private String checkUser;
    // 异构单据id
    private String isomerismBillId;
    // 异构任务id
    private String isomerismTaskId;
    // 是否是审批态
    private boolean isApproval;
    // 工作流任务id
    private long workflowTaskId;
    // 是否是共享中心任务
    private boolean isSSCTask;
    // 是否是共享中心的特殊任务
    private boolean isSSCSpecialTask;
    // 共享中心任务单据id
    private long sscTaskId;
    // 是否票据管控，默认否
    private boolean billControl;

    /**
     * Arguments are positional and include six booleans and two longs in a fixed order, so
     * swapping two of them still compiles and silently changes behaviour. billControl is not among
     * them and stays false until setBillControl is called.
     */
    public ExecuteParam(Schema schema, String entityType, Object billId, DynamicObject bizObj, String pageId,
            boolean isBackstage, boolean needAiAttachment, boolean needRefreshAiResult, String checkUser,
            String isomerismBillId, String isomerismTaskId, boolean isApproval, long workflowTaskId,
            boolean isSSCTask, boolean isSSCSpecialTask, long sscTaskId) {
        this.schema = schema;
        this.entityType = entityType;
        this.billId = billId;
        this.bizObj = bizObj;
        this.pageId = pageId;
        this.isBackstage = isBackstage;
        this.needAiAttachment = needAiAttachment;
        this.needRefreshAiResult = needRefreshAiResult;
        this.checkUser = checkUser;
        this.isomerismBillId = isomerismBillId;
        this.isomerismTaskId = isomerismTaskId;
        this.isApproval = isApproval;
        this.workflowTaskId = workflowTaskId;
        this.isSSCTask = isSSCTask;
        this.isSSCSpecialTask = isSSCSpecialTask;
        this.sscTaskId = sscTaskId;
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public String getEntityType() {
        return entityType;
    }

    /**
     * Returned exactly as passed to the constructor and typed as Object, so callers must cast it
     * to the same type the creator used.
     */
    public Object getBillId() {
        return billId;
    }

    /**
     * Held by reference, so changes made through this getter are seen by every holder of the same
     * object.
     */
    public DynamicObject getBizObj() {
        return bizObj;
    }

    public String getPageId() {
        return pageId;
    }

    public boolean isBackstage() {
        return isBackstage;
    }

    public boolean isNeedAiAttachment() {
        return needAiAttachment;
    }

    public boolean isNeedRefreshAiResult() {
        return needRefreshAiResult;
    }

    public String getCheckUser() {
        return checkUser;
    }

    public String getIsomerismBillId() {
        return isomerismBillId;
    }

    public String getIsomerismTaskId() {
        return isomerismTaskId;
    }

    public boolean isApproval() {
        return isApproval;
    }

    public long getWorkflowTaskId() {
        return workflowTaskId;
    }

    public boolean isSSCTask() {
        return isSSCTask;
    }

    public boolean isSSCSpecialTask() {
        return isSSCSpecialTask;
    }

    public long getSscTaskId() {
        return sscTaskId;
    }

    public boolean isBillControl() {
        return billControl;
    }

    public void setBillControl(boolean billControl) {
        this.billControl = billControl;
    }
}
