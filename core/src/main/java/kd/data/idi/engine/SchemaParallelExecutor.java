/*
 * Runs a rule schema against one bill by turning each enabled, applicable decision into a task
 * that is handed to IDITaskManager, and returns at once with a loading placeholder for each area
 * that has tasks. Both execute entry points clear earlier execution records, create a new schema
 * result record, and then call executeSchema; if that call throws, the record is marked as an
 * exception. executeSchema walks the areas twice: first to set the shared taskCount, then to build
 * the tasks, each of which owns one slot of a shared DynamicObject array. Each task runs its
 * decision, scores it and fills its slot. The task whose decrement brings taskCount to zero saves
 * every item result in one transaction, updates the schema status and deletes the cache entry for
 * the trace id.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.IDICoreConstant;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaParallelContext;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.mserviceparam.ExecuteParam;
import kd.data.idi.exception.AITipException;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * Pending-task counter for one run: filled by the counting pass in executeSchema and decremented
 * once per finished task. It is never reset, so each executor instance should run only one schema;
 * the factory returns a new instance on every call.
 */
public class SchemaParallelExecutor extends SchemaExecutor {

    /**
     * All tasks reach this counter through their outer-instance reference. A task fills its slot
     * before its decrement in finally, so the atomic decrement makes every slot write visible to
     * the task that reads zero.
     */
    protected AtomicInteger taskCount = new AtomicInteger(0);

    /**
     * Fills only the core bill fields. The approval, SSC, AI attachment and highlight settings are
     * not set here, so they keep the SchemaParallelContext defaults.
     */
    @Override
    public SchemaParallelContext buildContext(Schema schema, String entityType, Object billId,
        String pageId, boolean isBackstage) {
        SchemaParallelContext schemaParallelContext = new SchemaParallelContext();
        buildContextCoreByBill(schemaParallelContext, schema, entityType, billId, pageId, isBackstage);
        return schemaParallelContext;
    }

    /**
     * Copies the approval, workflow, SSC and AI options from the parameter. createSchemaExeResult
     * later reads these to fill the result record.
     */
    @Override
    public SchemaParallelContext buildContext(ExecuteParam executeParam) {
        SchemaParallelContext schemaParallelContext = new SchemaParallelContext();
        buildContextCoreByBill(schemaParallelContext, executeParam.getSchema(),
            executeParam.getEntityType(), executeParam.getBillId(), executeParam.getPageId(),
            executeParam.isBackstage());
        schemaParallelContext.setNeedAiAttachment(executeParam.isNeedAiAttachment());
        schemaParallelContext.setNeedRefreshAiResult(executeParam.isNeedRefreshAiResult());
        schemaParallelContext.setCheckUser(executeParam.getCheckUser());
        schemaParallelContext.setIsomerismBillId(executeParam.getIsomerismBillId());
        schemaParallelContext.setIsomerismTaskId(executeParam.getIsomerismTaskId());
        schemaParallelContext.setApproval(executeParam.isApproval());
        schemaParallelContext.setWorkflowTaskId(executeParam.getWorkflowTaskId());
        schemaParallelContext.setSSCTask(executeParam.isSSCTask());
        schemaParallelContext.setSSCSpecialTask(executeParam.isSSCSpecialTask());
        schemaParallelContext.setSscTaskId(executeParam.getSscTaskId());
        // Highlighting is on only for foreground runs whose schema enables it. For example,
        // isBackstage true gives false whatever isHighLight returns.
        schemaParallelContext.setNeedHighLight(
            !executeParam.isBackstage() && executeParam.getSchema().isHighLight());
        return schemaParallelContext;
    }

    /**
     * Unlike execute(ExecuteParam), this overload reads no previous results and passes an empty
     * old-data map, so every task gets a null old result. It also writes the record directly, with
     * null isomerism ids, zero workflow and SSC task ids, and the ordinary flag true.
     */
    public SchemaResult execute(Schema schema, String entityType, Long billId, String pageId,
        boolean isBackstage) {

        SchemaParallelContext schemaContext = buildContext(schema, entityType, billId, pageId,
            isBackstage);
        // 删除执行记录
        SchemaExeResultHelper.deleteRecord(String.valueOf(billId), entityType, Long.valueOf(schema.getId()));
        // 新增schema执行结果
        String billNumber = ExecutorHelper.getBillNoOrNumber(schemaContext.getSelfBill());
        long schemaResultId = SchemaExeResultHelper.createSchemaResult(schema.getId(), billId,
            billNumber, entityType, pageId, null, null, 0L, true, 0L);

        SchemaResult schemaResult;
        try {
            schemaContext.setSchemaResultId(schemaResultId);
            SchemaExecutorLogger.info("schema is " + IDIJSONUtils.toJsonString(schema));
            // 执行规则项
            schemaResult = executeSchema(schema, schemaContext, new HashMap<>(0));
        } catch (Exception e) {
            SchemaExecutorLogger.error(e);
            // On failure the stored record is marked as an exception, and the caller gets a bare
            // result that carries only that status and no area results.
            SchemaExeResultHelper.updateStatus(schemaResultId, IDICoreConstant.SCHEMARESULT_STATUS_EXCEPTION);
            schemaResult = new SchemaResult();
            schemaResult.setStatus(IDICoreConstant.SCHEMARESULT_STATUS_EXCEPTION);
        }
        // The result id is set on both the normal and the exception path, so callers can always
        // find the stored record.
        schemaResult.setSchemaResultId(schemaResultId);
        return schemaResult;
    }

    @Override
    public SchemaResult execute(ExecuteParam executeParam) {
        Schema schema = executeParam.getSchema();
        Object billId = executeParam.getBillId();
        String entityType = executeParam.getEntityType();
        String pageId = executeParam.getPageId();

        SchemaParallelContext schemaContext = buildContext(executeParam);

        // 查询上一次执行结果
        Map<String, DecisionResult> oldDataMap = queryOldData(schema.getId(), schemaContext);
        // 删除执行记录
        deleteExecuteResult(schema.getId(), schemaContext);
        // The override below returns the id from SchemaExeResultHelper.createSchemaResult as an
        // Object, which is unboxed here to a long.
        long schemaResultId = (Long) createSchemaExeResult(schema.getId(), schemaContext);

        SchemaResult schemaResult;
        try {
            schemaContext.setSchemaResultId(schemaResultId);
            SchemaExecutorLogger.info("schema is " + IDIJSONUtils.toJsonString(schema));
            schemaResult = executeSchema(schema, schemaContext, oldDataMap);
        } catch (Exception e) {
            SchemaExecutorLogger.error(e);
            SchemaExeResultHelper.updateStatus(schemaResultId, IDICoreConstant.SCHEMARESULT_STATUS_EXCEPTION);
            schemaResult = new SchemaResult();
            schemaResult.setStatus(IDICoreConstant.SCHEMARESULT_STATUS_EXCEPTION);
        }
        schemaResult.setSchemaResultId(schemaResultId);
        return schemaResult;
    }

    /**
     * Returns before any decision has run. The result lists one AreaResult per matched area, with
     * a loading entry only where tasks were built, and a fixed score of -2. Real item results are
     * saved later by the worker tasks.
     */
    public SchemaResult executeSchema(Schema schema, SchemaParallelContext schemaContext,
        Map<String, DecisionResult> oldDataMap) {
        long startTime = System.currentTimeMillis();
        List<Area> areList = schema.getArea();
        RequestContext rc = RequestContext.get();
        // 区域结果对象列表
        List<AreaResult> areaResultList = new ArrayList<>(areList.size());
        // 任务执行集合
        List<DecisionExecutorTask> taskList;
        // 规则顺序存结果
        DynamicObject[] itemResults;
        boolean schemaHasExeDecision = false;
        int taskIndex = 0;

        // The template field map is stored on the shared context before any task is built, so
        // every task reads the same map through the context.
        Map<Long, Set<String>> lcTemplateFieldMap = schema.achieveLcTemplateField(
            schemaContext.getEntityType());
        // 存入schema上下文环境
        schemaContext.setLcTemplateFieldMap(lcTemplateFieldMap);
        // The item result type is looked up once and handed to every task, which uses it to create
        // its own item row.
        DynamicObjectType iteResultType = EntityMetadataCache.getDataEntityType(
            "idi_itemexeresult");
        // 匹配开始条件
        Set<Integer> matchAreaIndexSet = matchAreaStartCondition(areList,
            schemaContext.getEntityType(), schemaContext.getSelfBill());
        // First pass only counts tasks. Its skip rules (unmatched area, null decision list,
        // disabled decision, AI attachment when not needed) must match the second pass exactly. A
        // higher count never reaches zero, so nothing is saved; a lower count overflows
        // itemResults.
        int areaIndex = -1;
        // Example: area 0 matches and has two enabled decisions, one of them an AI attachment
        // decision while AI attachment is not needed, and area 1 does not match but has three
        // decisions. The count is then 1 and itemResults has length 1.
        for (Area area : areList) {
            areaIndex++;
            if (!matchAreaIndexSet.contains(areaIndex)) {
                continue;
            }
            List<Decision> decisionList = area.getDecision();
            if (decisionList == null) {
                continue;
            }

            for (Decision decision : decisionList) {
                if (!decision.isEnabled()) {
                    continue;
                }

                String matchType = decision.getMatchType();
                if (!schemaContext.isNeedAiAttachment()
                    && MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
                    continue;
                }
                taskCount.incrementAndGet();
            }
        }
        // The count sizes the shared result array; each task fills only the slot at its own
        // taskIndex.
        taskList = new ArrayList<>(taskCount.get());
        // The array length equals the task count, so valid indexes run from 0 to taskCount-1. A
        // null slot would only be left if a task never ran.
        itemResults = new DynamicObject[taskCount.get()];
        areaIndex = -1;
        for (Area area : areList) {
            areaIndex++;
            if (!matchAreaIndexSet.contains(areaIndex)) {
                continue;
            }
            // An AreaResult is added for every matched area, even when its decision list is null
            // or every decision is skipped. Such areas appear with no decision results.
            AreaResult areaResult = new AreaResult();
            areaResult.setArea(area);
            areaResultList.add(areaResult);
            List<Decision> decisionList = area.getDecision();
            if (decisionList == null) {
                continue;
            }
            boolean hasExeDecision = false;
            for (Decision decision : decisionList) {
                if (!decision.isEnabled()) {
                    SchemaExecutorLogger.info(
                        String.format(ResManager.loadKDString("决策项%s已禁用!", "SchemaExecutor_0",
                            "data-idi-core"), decision.getName()));
                    continue;
                }
                String matchType = decision.getMatchType();
                if (!schemaContext.isNeedAiAttachment()
                    && MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
                    SchemaExecutorLogger.info(String.format(ResManager.loadKDString(
                        "决策项“%s”为AI附件审核，不需要执行。", "SchemaExecutor_3",
                        "data-idi-core"), decision.getName()));
                    continue;
                }
                // The executor is picked by match type, and each task keeps its own reference to
                // the executor it will call.
                DecisionExecutor decisionExecutor = findDecisionExecutor(matchType);
                // oldDataMap.get returns null when a decision has no previous result. The task
                // passes that null on to updateItemResultObjStatus.
                DecisionExecutorTask task = new DecisionExecutorTask(schemaContext, area.getPk(),
                    area.getTitle(), decision, decisionExecutor, iteResultType, taskIndex,
                    itemResults, oldDataMap.get(decision.getPk()));
                // taskIndex advances only for submitted tasks, giving slots 0 to taskCount-1 in
                // decision order.
                taskIndex++;
                taskList.add(task);
                hasExeDecision = true;
                schemaHasExeDecision = true;
            }
            // The area shows a loading placeholder; the real item results are saved later by the
            // last task to finish.
            if (hasExeDecision) {
                DecisionResult result = new DecisionResult();
                result.setStatus("loading");
                String loadMessage = ResManager.loadKDString("检查结果加载中……",
                    "SchemaParallelExecutor_0", "data-idi-core");
                result.setShowText(loadMessage);
                areaResult.addDecisionResult(result);
            }
        }
        SchemaExecutorLogger.info("executeSchema %s cost: %dms", schema.getName(),
            (System.currentTimeMillis() - startTime));
        SchemaResult schemaResult = new SchemaResult();
        schemaResult.setAreaResults(areaResultList);
        // -2 is the score returned to the caller at once. Item scores are computed later inside
        // the tasks.
        schemaResult.setScore(-2);
        // With no tasks, no task will ever finish and update the status, so it is set to succeed
        // here.
        if (!schemaHasExeDecision) {
            // Only the no-task case is marked succeeded here. In every other case the status is
            // set by the last task, through updateSchemaStatusItemExitFailed, or by the rollback
            // path.
            SchemaExeResultHelper.updateStatus(schemaContext.getSchemaResultId(), IDICoreConstant.SCHEMARESULT_STATUS_SUCCEED);
        }
        // Tasks are submitted only after every task is built and counted, so none can reach zero
        // early. The request context captured on the calling thread is passed with each task, and
        // this method returns before they finish.
        if (CollectionUtils.isNotEmpty(taskList)) {
            for (DecisionExecutorTask task : taskList) {
                IDITaskManager.executeDecision(task, rc);
            }
        }
        return schemaResult;
    }

    @Override
    protected Object createSchemaExeResult(Long schemaId, SchemaContext schemaContext) {
        Object selfBillId = schemaContext.getBillId();
        String entityType = schemaContext.getEntityType();
        String pageId = schemaContext.getPageId();
        boolean isApproval = schemaContext.isApproval();

        String isomerismBillId = isApproval ? schemaContext.getIsomerismBillId() : null;
        String isomerismTaskId = isApproval ? schemaContext.getIsomerismTaskId() : null;
        long workflowTaskId = isApproval ? schemaContext.getWorkflowTaskId() : 0L;
        long sscTaskId = isApproval ? schemaContext.getSscTaskId() : 0L;
        boolean ordinary = isApproval ? !schemaContext.isSSCSpecialTask() : true;

        String billNumber = ExecutorHelper.getBillNoOrNumber(schemaContext.getSelfBill());
        return SchemaExeResultHelper.createSchemaResult(schemaId, selfBillId, billNumber,
            entityType, pageId, isomerismBillId, isomerismTaskId, workflowTaskId, ordinary, sscTaskId);
    }

    /**
     * 并发执行单个决策项，最后一个任务完成时统一保存结果
     */
    private class DecisionExecutorTask implements Runnable {

        private SchemaParallelContext schemaContext;

        private String areaId;

        private String areaName;

        private Decision decision;

        private DecisionExecutor decisionExecutor;

        private DynamicObjectType itemResultType;

        private int taskIndex;

        /**
         * This is the same array instance in every task of one run. A task writes only its own
         * index, and only the last task reads the whole array when it saves.
         */
        private DynamicObject[] itemResults;

        private DecisionResult oldResult;

        public DecisionExecutorTask(SchemaParallelContext schemaContext, String areaId,
            String areaName, Decision decision, DecisionExecutor decisionExecutor,
            DynamicObjectType itemResultType, int taskIndex, DynamicObject[] itemResults,
            DecisionResult oldResult) {
            this.schemaContext = schemaContext;
            this.areaId = areaId;
            this.areaName = areaName;
            this.decision = decision;
            this.decisionExecutor = decisionExecutor;
            this.itemResultType = itemResultType;
            this.taskIndex = taskIndex;
            this.itemResults = itemResults;
            this.oldResult = oldResult;
        }

        @Override
        public void run() {
            SchemaContext.create(schemaContext);
            // 先创建关联对象
            DynamicObject itemResult = SchemaExeResultHelper.createItemResultObj(itemResultType,
                schemaContext.getSchemaResultId(), areaId, areaName, decision);
            // The slot is filled before the try block, so the failure path updates the same object
            // and that object is still saved with the others.
            itemResults[taskIndex] = itemResult;
            String matchType = decision.getMatchType();

            try {
                long t1 = System.currentTimeMillis();
                SchemaExecutorLogger.info(
                    "[DATA-IDI] SchemaParallelExecutor run start!");
                SchemaExecutorLogger.info(String.format(
                    "[DATA-IDI] SchemaParallelExecutor mainThread traceId：%s!",
                    schemaContext.getTraceId()));
                DecisionResult result = decisionExecutor.execute(schemaContext, decision);
                SchemaExecutorLogger.info(
                    "[DATA-IDI] SchemaParallelExecutor run end!");
                SchemaExecutorLogger.info(String.format(
                    ResManager.loadKDString("执行%s耗时%dms", "SchemaExecutor_1", "data-idi-core"),
                    decisionExecutor.toString(), (System.currentTimeMillis() - t1)));
                // Full mark by default; a deduct percent from the result replaces it with the
                // calculated score.
                BigDecimal score = new BigDecimal(decision.getMark());
                // A null result keeps the full mark. A non-null result with a null deduct percent
                // also keeps it.
                if (result != null) {
                    if (result.getDeductPercent() != null) {
                        score = calculate(decision.getMark(), result.getDeductPercent());
                    }
                    result.setDecision(null);
                }
                // The item is marked succeeded even when the executor returned null. The old
                // result is passed along with the new one.
                SchemaExeResultHelper.updateItemResultObjStatus(itemResult, "succeed",
                    result, score, null, oldResult);
            } catch (Exception ex) {
                SchemaExecutorLogger.info(
                    "[DATA-IDI] SchemaParallelExecutor run error!");
                SchemaExecutorLogger.error(ex);
                // Any failure scores zero with a 100 percent deduction and status failed, and the
                // task still counts down in finally.
                DecisionResult result = new DecisionResult();
                result.setStatus("none");
                String matchTypeMessage = decision.getName() + ":";
                // Message priority: the AITipException text, then a generic AI error for AI
                // attachment decisions, then the KDBizException text, else a generic data load
                // error. Each is prefixed with the decision name.
                if (ex instanceof AITipException) {
                    matchTypeMessage += ex.getMessage();
                } else if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
                    String errorMsg = ResManager.loadKDString("AI检查异常", "SchemaExecutor_4",
                        "data-idi-core");
                    matchTypeMessage += errorMsg;
                } else if (ex instanceof KDBizException) {
                    matchTypeMessage += ex.getMessage();
                } else {
                    String errorMsg = ResManager.loadKDString("数据加载异常，请联系管理员",
                        "SchemaExecutor_2", "data-idi-core");
                    matchTypeMessage += errorMsg;
                }
                result.setShowText(matchTypeMessage);
                // A failed decision always scores zero with a full deduction, whatever its mark.
                // This makes it visible to updateSchemaStatusItemExitFailed once everything is
                // saved.
                result.setDeductPercent(new BigDecimal(100));
                SchemaExeResultHelper.updateItemResultObjStatus(itemResult, "failed",
                    result, BigDecimal.ZERO, ex, oldResult);
            } finally {
                // 执行完最后一个剩余任务的时候一次性保存结果
                int count = taskCount.decrementAndGet();
                // Only the task that sees zero runs this block. A count above zero here means
                // other tasks of this run are still pending.
                if (count == 0) {
                    // The script engine is cleared only after the last decision has finished, so
                    // no task still running could depend on its state.
                    ScriptEngine.getEngine().clear();
                    // Saving the items, updating the schema status and rebuilding adjust relations
                    // commit or roll back together. After a rollback the exception is logged and
                    // the schema result marked exception; the cache delete below still runs.
                    boolean saved = false;
                    try (TXHandle tx = TX.required()) {
                        try {
                            SaveServiceHelper.save(itemResults);
                            SchemaExeResultHelper.updateSchemaStatusItemExitFailed(
                                schemaContext.getSchemaResultId(), itemResults);
                            if (schemaContext.isApproval()) {
                                SchemaExeResultHelper.rebuildAdjustRelation(itemResults,
                                    SchemaExeResultHelper.getAdjustSource(schemaContext),
                                    SchemaExeResultHelper.getAdjustTask(schemaContext));
                            }
                            saved = true;
                        } catch (Exception ex) {
                            // The rollback also undoes a partial save when a later step fails,
                            // such as rebuilding the adjust relations. That is why a status update
                            // after the rollback is needed.
                            tx.markRollback();
                            SchemaExecutorLogger.error(ex);
                        }
                    }
                    if (!saved) {
                        SchemaExeResultHelper.updateStatus(schemaContext.getSchemaResultId(), IDICoreConstant.SCHEMARESULT_STATUS_EXCEPTION);
                    }
                    // The cache entry keyed by the trace id is deleted whether the save committed
                    // or rolled back.
                    CacheManager.del("lc", schemaContext.getTraceId());
                }
            }
        }
    }

}
