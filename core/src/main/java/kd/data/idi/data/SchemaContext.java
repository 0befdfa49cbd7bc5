/*
 * Holds per-thread state for one recognition run. A static ThreadLocal binds a context to the
 * current thread, so code deeper in the call chain can fetch it with get() instead of receiving it
 * as a parameter. Callers start a run with create(), which makes a fresh instance, or with
 * create(context), which reuses an existing one, for example when work moves to another thread.
 * They fill it through the setters and end the run with remove(). Besides plain fields for the
 * bill, schema, page and workflow or shared-center task state, it keeps two lookup caches, one for
 * general-ledger period ids and one for account tables, which last only as long as the instance.
 */
package kd.data.idi.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatObject;
import kd.data.idi.engine.courier.service.CourierParam;

/**
 * 线程内的识别上下文
 */
public class SchemaContext {

    /**
     * Each thread sees only the context it bound itself, so a thread that never called create gets
     * null from get().
     */
    protected final static ThreadLocal<SchemaContext> current = new ThreadLocal<>();
    private Schema schema;
    private String entityType;
    private Object billId;
    /**
     * Debug mode is on unless a caller turns it off with setDebug(false).
     */
    private boolean debug = true;
    private FormatObject userFormatObject;
    /**
     * Caches a period id per period type, filled through setCurrentGLPeriodId.
     */
    private Map<Long, Long> currentGLPeriodId = new HashMap<>();
    /**
     * Caches account tables under a string key built from org and book type; see
     * getCurrentGLAccountTable for the key format.
     */
    private Map<String, DynamicObject> currentGLAccountTable = new HashMap<>();
    // 快速通道的入参
    private Map<String, CourierParam> courierParam;
    /**
     * Exposed through getSelfBill and setSelfBill rather than through accessors named after the
     * field.
     */
    private DynamicObject billObj;
    // 是否票据管控
    private boolean billControl;
    // 模板id和字段本地化的缓存
    private Map<Long, Set<String>> lcTemplateFieldMap;
    private String traceId;
    // 单据的根实体类型，如果entityType为分录实体，则需要这个字段
    private MainEntityType srcEntityType;
    // 页面标识
    private String pageId;
    // 是否需要高亮
    private boolean needHighLight;
    // 是否需要附件识别
    private boolean needAiAttachment;
    //是否需要刷新识别结果按钮
    private boolean needRefreshAiResult;
    // 是否是后台进入的
    private boolean isBackstage;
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

    /**
     * Always allocates a new context and replaces whatever was bound to this thread, so values set
     * on an earlier context are no longer reachable through get().
     */
    public static SchemaContext create() {
        SchemaContext context = new SchemaContext();
        current.set(context);
        return context;
    }

    /**
     * Binds the given instance as is, with no copy; passing null leaves get() returning null on
     * this thread.
     */
    public static SchemaContext create(SchemaContext context) {
        current.set(context);
        return context;
    }

    /**
     * Without this call a pooled thread keeps the old binding, and a later task on that thread
     * would see the previous run's context through get().
     */
    public static void remove() {
        current.remove();
    }

    public static SchemaContext get() {
        return current.get();
    }

    /**
     * Returns null when nothing was stored for periodType; a later put for the same type
     * overwrites the earlier id.
     */
    public Long getCurrentGLPeriodId(Long periodType) {
        return currentGLPeriodId.get(periodType);
    }


    public void setCurrentGLPeriodId(Long periodType, Long currentGLPeriodId) {
        this.currentGLPeriodId.put(periodType, currentGLPeriodId);
    }

    /**
     * The key is the two numbers' string forms joined by an underscore: orgId 100 and bookTypeId 2
     * give "100_2". A null id becomes "null" in the key, and because toString is used, Long 100
     * and Double 100.0 produce different keys.
     */
    public DynamicObject getCurrentGLAccountTable(Number orgId, Number bookTypeId) {
        return currentGLAccountTable.get(orgId + "_" + bookTypeId);
    }

    /**
     * 设置当前正在使用中的科目表
     */
    public void setCurrentGLAccountTable(Number orgId, Number bookTypeId, DynamicObject accountTable) {
        // Uses the same key format as getCurrentGLAccountTable, so a lookup hits only when both
        // calls pass numbers with equal string forms; a second put for the same pair replaces the
        // stored table.
        currentGLAccountTable.put(orgId + "_" + bookTypeId, accountTable);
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

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public DynamicObject getSelfBill() {
        return billObj;
    }

    public void setSelfBill(DynamicObject bill) {
        this.billObj = bill;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public FormatObject getUserFormatObject() {
        return userFormatObject;
    }

    public void setUserFormatObject(FormatObject userFormatObject) {
        this.userFormatObject = userFormatObject;
    }

    /**
     * Null until setCourierParam is called; the setter keeps the caller's map by reference.
     */
    public Map<String, CourierParam> getCourierParam() {
        return courierParam;
    }

    public void setCourierParam(Map<String, CourierParam> courierParam) {
        this.courierParam = courierParam;
    }

    public boolean isBillControl() {
        return billControl;
    }

    public void setBillControl(boolean billControl) {
        this.billControl = billControl;
    }

    /**
     * Null until set; the caller's map is kept by reference, so changes made to it later show up
     * here.
     */
    public Map<Long, Set<String>> getLcTemplateFieldMap() {
        return lcTemplateFieldMap;
    }

    public void setLcTemplateFieldMap(Map<Long, Set<String>> lcTemplateFieldMap) {
        this.lcTemplateFieldMap = lcTemplateFieldMap;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }

    public void setSrcEntityType(MainEntityType srcEntityType) {
        this.srcEntityType = srcEntityType;
    }

    public boolean isNeedHighLight() {
        return needHighLight;
    }

    public void setNeedHighLight(boolean needHighLight) {
        this.needHighLight = needHighLight;
    }

    public boolean isNeedAiAttachment() {
        return needAiAttachment;
    }

    public void setNeedAiAttachment(boolean needAiAttachment) {
        this.needAiAttachment = needAiAttachment;
    }

    public boolean isNeedRefreshAiResult() {
        return needRefreshAiResult;
    }

    public void setNeedRefreshAiResult(boolean needRefreshAiResult) {
        this.needRefreshAiResult = needRefreshAiResult;
    }

    public boolean isBackstage() {
        return isBackstage;
    }

    public void setBackstage(boolean backstage) {
        isBackstage = backstage;
    }

    public String getCheckUser() {
        return checkUser;
    }

    public void setCheckUser(String checkUser) {
        this.checkUser = checkUser;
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

    public boolean isApproval() {
        return isApproval;
    }

    public void setApproval(boolean approval) {
        isApproval = approval;
    }

    /**
     * Holds 0 until set, as does getSscTaskId.
     */
    public long getWorkflowTaskId() {
        return workflowTaskId;
    }

    public void setWorkflowTaskId(long workflowTaskId) {
        this.workflowTaskId = workflowTaskId;
    }

    public boolean isSSCTask() {
        return isSSCTask;
    }

    public void setSSCTask(boolean SSCTask) {
        isSSCTask = SSCTask;
    }

    public boolean isSSCSpecialTask() {
        return isSSCSpecialTask;
    }

    public void setSSCSpecialTask(boolean SSCSpecialTask) {
        isSSCSpecialTask = SSCSpecialTask;
    }

    public long getSscTaskId() {
        return sscTaskId;
    }

    public void setSscTaskId(long sscTaskId) {
        this.sscTaskId = sscTaskId;
    }
}
