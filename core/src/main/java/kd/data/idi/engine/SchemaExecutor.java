/*
 * Runs one audit rule (a Schema of areas, each holding decisions) against a single bill and keeps
 * a database record of the run. A caller first builds a SchemaContext through one of the
 * buildContext overloads. These set the schema, entity metadata, user format, trace id and the
 * highlight and backstage flags, and they either load the bill by id or take a supplied one.
 * executeSchema reads prior approval results, deletes old results and creates a new result record,
 * then runs each enabled decision of each matched area through the executor that
 * findDecisionExecutor picks for its match type. The score starts at a hundred and loses each
 * decision's deduction. The finally block clears the script engine and the "lc" cache for the
 * trace id, then saves the status and item rows in one transaction.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.format.FormatObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.IDICoreConstant;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.mserviceparam.ExecuteParam;
import kd.data.idi.decision.constant.DecisionExtType;
import kd.data.idi.decision.executor.MServiceDecisionExecutor;
import kd.data.idi.decision.executor.PluginDecisionExecutor;
import kd.data.idi.decision.model.ExtDecisionInfo;
import kd.data.idi.decision.service.DecisionTypeExtInfoService;
import kd.data.idi.exception.AITipException;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.SchemaExeResultHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 流程的执行器 执行单条审核规则
 *
 */
public class SchemaExecutor {
    /**
     * Looks up extension decision types that are not built into MatchType; findDecisionExecutor
     * uses it only after every built-in branch has failed to match.
     */
    private DecisionTypeExtInfoService decisionTypeExtInfoService = new DecisionTypeExtInfoService();

    /**
     * 查询执行器
     *
     * @param type 规则类型
     * @return 执行器
     */
    protected DecisionExecutor findDecisionExecutor(String type) {
        // Built-in match types are compared case-insensitively, and a new executor instance is
        // made on every call. For extension types, the executor is returned as null when the
        // extension's type is neither MSERVICE nor PLUGIN.
        DecisionExecutor executor = null;
        if (MatchType.LINKUP_BILL.getType().equalsIgnoreCase(type)) {
            executor = new LinkUpBillDecisionExecutor();
        } else if (MatchType.NEWS.getType().equalsIgnoreCase(type)) {
            executor = new NewsExecutor();
        } else if (MatchType.ALARM.getType().equalsIgnoreCase(type)) {
            executor = new AlarmExecutor();
        } else if (MatchType.GENERALLEDGER.getType().equalsIgnoreCase(type)) {
            executor = new GeneralLedgerExecutor();
        } else if (MatchType.FUTURE.getType().equalsIgnoreCase(type)) {
            executor = new FutureExecutor();
        } else if (MatchType.KEYWORD.getType().equalsIgnoreCase(type)) {
            executor = new KeywordDecisionExecutor();
        } else if (MatchType.INVOICE.getType().equalsIgnoreCase(type)) {
            executor = new InvoiceExecutor();
        } else if (MatchType.BUDGET.getType().equalsIgnoreCase(type)) {
            executor = new BudgetExecutor();
        } else if (MatchType.LOGISTICSINFORMATION.getType().equalsIgnoreCase(type)) {
            executor = new CourierExecutor();
        } else if (MatchType.BILLFLOW.getType().equalsIgnoreCase(type)) {
            executor = new BillFlowExecutor();
        } else if (MatchType.STATISTICS.getType().equalsIgnoreCase(type)) {
            executor = new StatisticsExecutor();
        } else if (MatchType.FASINDEX.getType().equalsIgnoreCase(type)) {
            executor = new FasindexExecutor();
        } else if (MatchType.ATTACHMENT.getType().equalsIgnoreCase(type)) {
            executor = new AttachmentExecutor();
        } else if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(type)) {
            executor = new AIAttachmentExecutor();
        } else if (MatchType.containsType(type)) {
            throw new KDBizException("not support rule " + type);
        } else {
            // A type unknown to MatchType must be registered as an extension; if it is not,
            // KDBizException names the type.
            ExtDecisionInfo extDecisionInfo = decisionTypeExtInfoService.queryByMatchType(type);
            if (extDecisionInfo == null) {
                throw new KDBizException("not support rule " + type);
            }
            if (DecisionExtType.MSERVICE == extDecisionInfo.getExtType()) {
                executor = new MServiceDecisionExecutor(extDecisionInfo);
            } else if (DecisionExtType.PLUGIN == extDecisionInfo.getExtType()) {
                executor = new PluginDecisionExecutor(extDecisionInfo);
            }
        }

        return executor;
    }

    /**
     * Passes a null page id, so createSchemaExeResult later stores the trace id in its place.
     */
    public SchemaResult execute(Schema schema, String entityType, Long billId, DynamicObject bizObj,
            boolean isBackstage) {
        return this.execute(schema, entityType, billId, bizObj, null, isBackstage);
    }

    /**
     * 按页面标识执行规则
     *
     * @param pageId 页面tag
     */
    public SchemaResult execute(Schema schema, String entityType, Long billId, DynamicObject bizObj, String pageId,
            boolean isBackstage) {
        // This path loads the bill from the database by billId inside buildContextCoreByBill
        // before the schema is run.
        SchemaContext schemaContext = buildContext(schema, entityType, billId, pageId, isBackstage);
        SchemaExecutorLogger.info("schema is " + IDIJSONUtils.toJsonString(schema));
        return executeSchema(schema, schemaContext);
    }

    /**
     * The ExecuteParam path is the only one that copies the approval, workflow, SSC and isomerism
     * ids into the context; executeSchema uses them to choose which old results to read and
     * delete.
     */
    public SchemaResult execute(ExecuteParam executeParam) {
        SchemaContext schemaContext = buildContext(executeParam);
        SchemaExecutorLogger.info("schema is " + IDIJSONUtils.toJsonString(executeParam.getSchema()));
        return executeSchema(executeParam.getSchema(), schemaContext);
    }

    /**
     * 构建运行环境
     *
     * @param schema 规则模型对象
     * @param entityType 实体标识 billtype中的type
     * @param billId 单据主键
     * @param pageId 页面tag
     */
    public SchemaContext buildContext(Schema schema, String entityType, Object billId, String pageId,
            boolean isBackstage) {
        SchemaContext schemaContext = SchemaContext.create();
        this.buildContextCoreByBill(schemaContext, schema, entityType, billId, pageId, isBackstage);
        return schemaContext;

    }

    /**
     * 根据执行参数构建运行环境
     */
    public SchemaContext buildContext(ExecuteParam executeParam) {
        SchemaContext schemaContext = SchemaContext.create();
        // In bill-control mode the bill object comes from the caller instead of a database load,
        // and the collected property set is discarded.
        if (executeParam.isBillControl()) {
            buildContextCoreByBillInControl(schemaContext, executeParam.getSchema(), executeParam.getEntityType(),
                    executeParam.getBillId(), executeParam.getPageId(), executeParam.isBackstage());
            schemaContext.setSelfBill(executeParam.getBizObj());
            schemaContext.setBillControl(true);
        } else {
            buildContextCoreByBill(schemaContext, executeParam.getSchema(), executeParam.getEntityType(),
                    executeParam.getBillId(), executeParam.getPageId(), executeParam.isBackstage());
        }
        // needAiAttachment decides whether AI attachment decisions run; approval switches
        // deletion, old-data lookup and adjust-relation rebuilding to the task-based keys.
        schemaContext.setNeedAiAttachment(executeParam.isNeedAiAttachment());
        schemaContext.setNeedRefreshAiResult(executeParam.isNeedRefreshAiResult());
        schemaContext.setCheckUser(executeParam.getCheckUser());
        schemaContext.setIsomerismBillId(executeParam.getIsomerismBillId());
        schemaContext.setIsomerismTaskId(executeParam.getIsomerismTaskId());
        schemaContext.setApproval(executeParam.isApproval());
        schemaContext.setWorkflowTaskId(executeParam.getWorkflowTaskId());
        schemaContext.setSSCTask(executeParam.isSSCTask());
        schemaContext.setSSCSpecialTask(executeParam.isSSCSpecialTask());
        schemaContext.setSscTaskId(executeParam.getSscTaskId());
        // Recomputes highlight with the same rule as buildContextCore: a backstage run never
        // highlights, whatever the schema says.
        schemaContext.setNeedHighLight(!executeParam.isBackstage() && executeParam.getSchema().isHighLight());
        return schemaContext;
    }

    protected void buildContextCoreByBill(SchemaContext schemaContext, Schema schema, String entityType, Object billId,
            String pageId, boolean isBackstage) {
        // 构建上下文并获取需加载的字段
        Set<String> propSet = this.buildContextCoreByBillInControl(schemaContext, schema, entityType, billId, pageId,
                isBackstage);
        // 加载对象
        long startTime = System.currentTimeMillis();
        // Loads the bill by id and entity type using the field set collected from the schema plus
        // the bill number field, then logs the elapsed milliseconds.
        DynamicObject bizObj = ExecutorHelper.loadObject(billId, entityType, propSet);
        SchemaExecutorLogger.info("loadbillobject %s cost: %dms", billId, System.currentTimeMillis() - startTime);
        schemaContext.setSelfBill(bizObj);
    }

    protected Set<String> buildContextCoreByBillInControl(SchemaContext schemaContext, Schema schema, String entityType,
            Object billId, String pageId, boolean isBackstage) {
        // buildContextCore must run first, because it fills srcEntityType, which the bill-number
        // field lookup below reads.
        this.buildContextCore(schemaContext, schema, entityType, pageId, isBackstage);
        schemaContext.setBillId(billId);
        // 获取审核对象的字段
        Set<String> propSet = schema.extractProperties(entityType);
        // 单据编号控制
        String billnoFieldOrNumberField = ExecutorHelper.getBillNoOrNumberField(schemaContext.getSrcEntityType());
        if (StringUtils.isNotEmpty(billnoFieldOrNumberField)) {
            propSet.add(billnoFieldOrNumberField);
        }
        return propSet;
    }

    /**
     * Used for a caller-supplied bill. It always runs as backstage, so there is no highlight, and
     * it sets no page id and no bill id.
     */
    public SchemaContext buildContext(Schema schema, String entityType, DynamicObject sourceBill) {
        SchemaContext schemaContext = SchemaContext.create();
        this.buildContextCore(schemaContext, schema, entityType, null, true);
        schemaContext.setSelfBill(sourceBill);
        schemaContext.setBillControl(true);
        return schemaContext;
    }

    protected void buildContextCore(SchemaContext schemaContext, Schema schema, String entityType, String pageId,
            boolean isBackstage) {
        schemaContext.setSchema(schema);
        schemaContext.setEntityType(entityType);

        // 设置debug模式
        boolean debug = ParamFactory.getBoolean("debug", false);
        schemaContext.setDebug(debug);
        SchemaExecutorLogger.isDebug = debug;

        // 设置用户格式化对象
        FormatObject formatObject = InteServiceHelper.getUserFormat(Long.parseLong(RequestContext.get().getUserId()));
        schemaContext.setUserFormatObject(formatObject);
        
        RequestContext rc = RequestContext.get();
        schemaContext.setTraceId(rc.getTraceId());

        // 设置审核对象的元数据
        if (schemaContext.getSrcEntityType() == null && StringUtils.isNotEmpty(entityType)) {
            schemaContext.setSrcEntityType(EntityMetadataCache.getDataEntityType(entityType));
        }
        schemaContext.setPageId(pageId);
        // 后台执行不需要高亮
        schemaContext.setNeedHighLight(!isBackstage && schema.isHighLight());
        // 是否后台执行
        schemaContext.setBackstage(isBackstage);
    }

    /**
     * 执行
     *
     * @param schema 规则模型
     * @param schemaContext 上下文
     * @return 执行结果
     */
    public SchemaResult executeSchema(Schema schema, SchemaContext schemaContext) {
        // Template fields keyed by a long id are collected for this entity type and stored on the
        // context before any decision runs.
        Map<Long, Set<String>> lcTemplateFieldMap = schema.achieveLcTemplateField(schemaContext.getEntityType());
        schemaContext.setLcTemplateFieldMap(lcTemplateFieldMap);

        boolean hasException = false;
        // idi_schemaexeresult 计算结果表
        DynamicObject schemaResultObj = null;
        // idi_itemexeresult 明细表
        List<DynamicObject> itemResultList = new ArrayList<>(5);

        // Must come before deleteExecuteResult, since it reads the previous run that the delete
        // removes. Each item update later receives the matching old DecisionResult so earlier
        // adjustments can carry over.
        Map<String, DecisionResult> oldData = this.queryOldData(schema.getId(), schemaContext);

        // 删除计算结果
        this.deleteExecuteResult(schema.getId(), schemaContext);

        // The result record and old-data lookup happen outside the try, so a failure up to this
        // point propagates without the finally save.
        schemaResultObj = (DynamicObject)this.createSchemaExeResult(schema.getId(), schemaContext);
        itemResultList = new ArrayList<>(10);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("idi_itemexeresult");

        SchemaResult schemaResult = new SchemaResult();
        try {

            List<Area> areaList = schema.getArea();
            // region 区域启用规则匹配，用以匹配区域对应索引号
            Set<Integer> matchAreaIndexSet = this.matchAreaStartCondition(areaList, schemaContext.getEntityType(),
                    schemaContext.getSelfBill());
            // endregion
            // region 根据匹配的区域索引号进行规则执行
            long startTime = System.currentTimeMillis();
            Map<String, String> detailLabels = new HashMap<>();

            // Each decision subtracts its mark minus its computed score. For example, with mark 20
            // and deductPercent 50, calculate gives 10, so 10 is taken off and the score goes from
            // 100 to 90.
            BigDecimal score = DecisionResult.HUNDRED;
            List<AreaResult> areaResultList = new ArrayList<>(areaList.size());
            // Starts at -1 and is incremented first, so it matches the zero-based indexes that
            // matchAreaStartCondition put into the set.
            int areaIndex = -1;
            for (Area area : areaList) {
                areaIndex++;
                AreaResult areaResult = new AreaResult();
                areaResult.setArea(area);
                // An AreaResult is added for every area, including areas without decisions or
                // whose start condition failed, so areaResultList keeps the same order and size as
                // areaList.
                areaResultList.add(areaResult);
                List<Decision> decisionList = area.getDecision();
                if (decisionList == null) {
                    continue;
                }
                for (Decision decision : decisionList) {
                    // The area match is checked per decision inside the loop; a skipped decision
                    // creates no item row and leaves the score untouched.
                    String matchType = decision.getMatchType();
                    // region 区域匹配检查
                    if (!matchAreaIndexSet.contains(areaIndex)) {
                        continue;
                    }
                    // endregion
                    if (!decision.isEnabled()) {
                        SchemaExecutorLogger.info(String
                                .format(ResManager.loadKDString("决策项%s已禁用!", "SchemaExecutor_0",
                                        "data-idi-core", new Object[0]), decision.getName()));
                        continue;
                    }
                    // AI attachment decisions run only when the context asks for them; otherwise
                    // they are logged and skipped without an item row.
                    if (!schemaContext.isNeedAiAttachment()
                            && MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
                        SchemaExecutorLogger
                                .info(String.format(ResManager.loadKDString(
                                        "决策项“%s”为AI附件审核，不需要执行。", "SchemaExecutor_3",
                                        "data-idi-core", new Object[0]), decision.getName()));
                        continue;
                    }
                    // 查询对应的执行器
                    DecisionExecutor decisionExecutor = this.findDecisionExecutor(matchType);
                    // 立即记录计算过程
                    DynamicObject itemResult = null;
                    // The item row is created and listed before execution, so a failing decision
                    // still gets a saved row. Its schema result id is 0 here and is set in the
                    // finally block by saveItemResultSchemaResultId.
                    itemResult = SchemaExeResultHelper.createItemResultObj(type, 0L, area.getPk(), area.getTitle(),
                            decision);
                    itemResultList.add(itemResult);
                    try {
                        DecisionResult result = SchemaPerformanceHelper.executeDecision(decisionExecutor, schemaContext,
                                decision, detailLabels, area);
                        areaResult.addDecisionResult(result);
                        // 计算规则得分
                        BigDecimal decisionScore = new BigDecimal(decision.getMark());
                        // A null result or a null deductPercent keeps the full mark and takes
                        // nothing off the total score.
                        if (result != null && result.getDeductPercent() != null) {
                            // For example, mark 40 with deductPercent 25 gives 40 - 40*25/100 =
                            // 30, so the deduction is 10.
                            decisionScore = this.calculate(decision.getMark(), result.getDeductPercent());
                            BigDecimal deduction = new BigDecimal(decision.getMark()).subtract(decisionScore);
                            score = score.subtract(deduction);
                        }

                        // 更新决策项执行结果
                        SchemaExeResultHelper.updateItemResultObjStatus(itemResult, "succeed", result, decisionScore,
                                null, oldData.get(decision.getPk()));

                    } catch (Exception ex) {
                        SchemaExecutorLogger.error(ex);
                        hasException = true;
                        // Any exception from a single decision is contained here: the decision
                        // counts as fully deducted, with status "none", and the loop goes on with
                        // the next decision.
                        DecisionResult result = new DecisionResult();
                        result.setStatus("none");
                        result.setDecision(decision);
                        // The message starts with the decision name. The checks run in order:
                        // AITipException text first, then the fixed AI message for AI attachment
                        // decisions, then KDBizException text, and otherwise a generic
                        // data-loading message.
                        String matchTypeMessage = decision.getName() + ":";
                        if (ex instanceof AITipException) {
                            matchTypeMessage += ex.getMessage();
                        } else if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
                            String errorMsg =
                                    ResManager.loadKDString("AI检查异常", "SchemaExecutor_4", "data-idi-core");
                            matchTypeMessage += errorMsg;

                        } else if (ex instanceof KDBizException) {
                            matchTypeMessage += ex.getMessage();
                        } else {
                            String errorMsg = ResManager.loadKDString("数据加载异常，请联系管理员", "SchemaExecutor_2",
                                    "data-idi-core");
                            matchTypeMessage += errorMsg;
                        }
                        result.setShowText(matchTypeMessage);
                        result.setDeductPercent(new BigDecimal(100));
                        // The whole mark is removed; a failed decision with mark 30 lowers the
                        // total score by exactly 30.
                        score = score.subtract(new BigDecimal(decision.getMark()));
                        areaResult.addDecisionResult(result);
                        // 更新返回对象
                        SchemaExeResultHelper.updateItemResultObjStatus(itemResult, "failed", result, BigDecimal.ZERO, ex,
                                oldData.get(decision.getPk()));
                    }
                }
            }
            // 记录所有执行，并记录执行时间
            SchemaPerformanceHelper.recordTotalExecutionTime(schema, detailLabels, startTime);

            schemaResult.setAreaResults(areaResultList);
            // Only SCORE mode produces a score, rounded HALF_UP to a whole number (87.5 becomes
            // 88); every other mode reports -1.
            if (AnalysisMode.SCORE.getType().equals(schema.getAnalysisMode())) {
                score = score.setScale(0, RoundingMode.HALF_UP);
                schemaResult.setScore(score.intValue());
            } else {
                schemaResult.setScore(-1);
            }
            // endregion
            if (hasException) {
                // Only a failure is set here; a run without exceptions keeps whatever status
                // SchemaResult has by default.
                schemaResult.setStatus(IDICoreConstant.SCHEMARESULT_STATUS_FAILED);
            }
            return schemaResult;
        } catch (RuntimeException ex) {
            // a step outside the per-decision catch failed, so the run is saved as failed
            hasException = true;
            // Rethrown after the flag is set, so the finally block still saves the run with the
            // failed status.
            throw ex;
        } finally {

            // 清理脚本引擎与缓存
            ScriptEngine.getEngine().clear();
            // The "lc" cache is keyed by the request trace id and is dropped on every exit path,
            // whether the run returns or throws.
            String requestNo = RequestContext.get().getTraceId();
            CacheManager.del("lc", requestNo);
            // 保存执行结果，失败时回滚
            try (TXHandle tx = TX.required()) {
                try {
                    // The status is chosen from hasException, which covers both per-decision
                    // failures and a rethrown runtime exception.
                    SchemaExeResultHelper.saveStatus(schemaResultObj, hasException ? IDICoreConstant.SCHEMARESULT_STATUS_FAILED : IDICoreConstant.SCHEMARESULT_STATUS_SUCCEED);
                    // The saved record's id is copied into the returned SchemaResult; the caller
                    // sees it because the object was already returned by reference.
                    schemaResult.setSchemaResultId(schemaResultObj.getLong("id"));
                    SchemaExeResultHelper.saveItemResultSchemaResultId(schemaResultObj, itemResultList);
                    // 执行后重新计算调整的通过状态
                    SchemaExeResultHelper.recalcAdjustIsPassAfterExecute(schemaResultObj.getLong("id"));
                    // Only approval runs rebuild adjust relations, using the source and task that
                    // SchemaExeResultHelper derives from the context.
                    if (schemaContext.isApproval()) {
                        SchemaExeResultHelper.rebuildAdjustRelation(itemResultList.toArray(new DynamicObject[0]),
                                SchemaExeResultHelper.getAdjustSource(schemaContext),
                                SchemaExeResultHelper.getAdjustTask(schemaContext));
                    }
                } catch (Exception ex) {
                    // The save failure is neither logged nor rethrown, so the caller still gets
                    // the normal result or the original exception.
                    tx.markRollback();
                }
            }

        }
    }

    /**
     * 计算得分
     *
     * @param decisionScore 决策项配置分
     * @param deductPercent 扣除率
     * @return 得分
     */
    protected BigDecimal calculate(int decisionScore, BigDecimal deductPercent) {
        // Deductions above a hundred percent give zero. Otherwise the score is mark minus
        // mark*deduct/100 at DECIMAL4 precision; for example, mark 20 with deduct 25 gives 20 - 5
        // = 15.
        BigDecimal decisionScoreBig = new BigDecimal(decisionScore, DecisionResult.DECIMAL4);
        if (deductPercent.compareTo(DecisionResult.HUNDRED) > 0) {
            return BigDecimal.ZERO;
        }
        // 得分= 总分 - deduct / 100 * 总分
        return decisionScoreBig.subtract(decisionScoreBig.multiply(deductPercent, DecisionResult.DECIMAL4)
                .divide(DecisionResult.HUNDRED, DecisionResult.DECIMAL4));
    }

    /**
     * 匹配 区域启用规则，区域启用规则为空，则认为是启用
     *
     * @param areaList 所有区域配置列表
     * @param billType 单据类型（bos）
     * @param bizObj 审核单业务对象
     * @return 匹配到的区域
     */
    protected Set<Integer> matchAreaStartCondition(List<Area> areaList, String billType, DynamicObject bizObj) {
        // With no areas the set is empty, so no decision in executeSchema passes the area check.
        Set<Integer> matchAreaIndexSet = new HashSet<>(10);
        if (CollectionUtils.isEmpty(areaList)) {
            return matchAreaIndexSet;
        }

        StringBuilder scriptBuilder = new StringBuilder();
        ScriptLocaleFieldHandler scriptLocaleFieldHandler = new ScriptLocaleFieldHandler();
        String[] billTypes = new String[] {billType};

        int index = -1;
        for (Area area : areaList) {
            index++;
            IDICondition startCondition = area.getStartCondition();
            // An area without a start condition is always enabled.
            if (startCondition == null) {
                matchAreaIndexSet.add(index);
                continue;
            }

            // 填满各类替换
            String sourceExpr = startCondition.getScript();
            // Locale fields are resolved against the bill first; a script that ends up empty also
            // counts as enabled.
            String localeScript = scriptLocaleFieldHandler.processLocaleField(sourceExpr, billTypes, bizObj);
            if (StringUtils.isEmpty(localeScript)) {
                matchAreaIndexSet.add(index);
                continue;
            }

            // 放入匹配到的脚本
            String ifStm = String.format("if (%s) {\n  matchAreaIndexSet.add(%d);\n}\n", localeScript, index);
            scriptBuilder.append(ifStm);
        }

        if (scriptBuilder.length() > 0) {
            // 执行区域启用条件脚本
            String script = scriptBuilder.toString();
            SchemaExecutorLogger.info("area start condition script:" + script);

            // 构造变量Map (billObj,matchAreaIndexSet)
            Map<String, Object> ctx = new HashMap<>();
            // The bill is bound under billType + "_billObj", and the same set object is passed in,
            // so the script adds its indexes straight into the set that this method returns.
            ctx.put(billType + "_billObj", bizObj);
            ctx.put("matchAreaIndexSet", matchAreaIndexSet);

            // 获取结果（不关心结果）
            ScriptFormIdHandler.runScript(billType, null, ctx, script);
        }
        return matchAreaIndexSet;
    }

    /**
     * 删除历史执行结果
     */
    protected void deleteExecuteResult(Long schemaId, SchemaContext schemaContext) {
        // 删除计算结果
        boolean isApproval = schemaContext.isApproval();
        // Task ids are read only for approval runs; other runs use null and 0.
        String isomerismTaskId = isApproval ? schemaContext.getIsomerismTaskId() : null;
        long workflowTaskId = isApproval ? schemaContext.getWorkflowTaskId() : 0L;
        long sscTaskId = isApproval ? schemaContext.getSscTaskId() : 0L;

        // 审核单据主键
        String billIdStr = String.valueOf(schemaContext.getSelfBill().getPkValue());
        String entityType = schemaContext.getEntityType();
        // An approval run deletes by task, and a heterogeneous task id takes priority over the
        // workflow and SSC task ids. Any other run deletes the bill's earlier results for this
        // schema id.
        if (isApproval) {
            if (StringUtils.isNotEmpty(isomerismTaskId)) {
                // 异构审批按异构任务删除
                SchemaExeResultHelper.deleteRecord(billIdStr, entityType, isomerismTaskId);
            } else {
                // 同构审批按工作流任务与共享任务删除
                SchemaExeResultHelper.deleteRecord(billIdStr, entityType, workflowTaskId, sscTaskId);
            }
        } else {
            // Non-approval deletion is keyed by bill id, entity type and schema id.
            SchemaExeResultHelper.deleteRecord(billIdStr, entityType, schemaId);
        }
    }

    /**
     * 生成执行结果对象
     */
    protected Object createSchemaExeResult(Long schemaId, SchemaContext schemaContext) {
        // Task and isomerism ids are stored only for approval runs. ordinary is false only for
        // approval SSC special tasks. The page id column falls back to the trace id when there is
        // no page id.
        boolean isApproval = schemaContext.isApproval();
        String isomerismBillId = isApproval ? schemaContext.getIsomerismBillId() : null;
        String isomerismTaskId = isApproval ? schemaContext.getIsomerismTaskId() : null;
        long workflowTaskId = isApproval ? schemaContext.getWorkflowTaskId() : 0L;
        long sscTaskId = isApproval ? schemaContext.getSscTaskId() : 0L;

        // 是否普通任务（非共享中心特殊任务）
        boolean ordinary = isApproval ? !schemaContext.isSSCSpecialTask() : true;
        // 保存执行结果
        return SchemaExeResultHelper.createSchemaResultObj(schemaId,
                schemaContext.getSelfBill().getPkValue(), ExecutorHelper.getBillNoOrNumber(schemaContext.getSelfBill()),
                schemaContext.getEntityType(),
                StringUtils.isEmpty(schemaContext.getPageId()) ? schemaContext.getTraceId() : schemaContext.getPageId(),
                isomerismBillId, isomerismTaskId, workflowTaskId, ordinary, sscTaskId);
    }

    /**
     * Returns an empty map unless this is an approval run with a previous result; the map is read
     * by decision pk in executeSchema.
     */
    protected Map<String, DecisionResult> queryOldData(Long schemaId, SchemaContext schemaContext) {
        boolean isApproval = schemaContext.isApproval();
        Map<String, DecisionResult> map = new HashMap<>(10);
        // 如果是审批情况，需要在回写数据前，查询上一次的调整关系
        if (isApproval) {
            String isomerismBillId = isApproval ? schemaContext.getIsomerismBillId() : null;
            String isomerismTaskId = isApproval ? schemaContext.getIsomerismTaskId() : null;
            long workflowTaskId = isApproval ? schemaContext.getWorkflowTaskId() : 0L;
            long sscTaskId = isApproval ? schemaContext.getSscTaskId() : 0L;
            // 是否普通任务（非共享中心特殊任务）
            boolean ordinary = isApproval ? !schemaContext.isSSCSpecialTask() : true;

            // 审核单据主键
            String billIdStr = String.valueOf(schemaContext.getSelfBill().getPkValue());
            String entityType = schemaContext.getEntityType();
            // Finds the last result for this bill and entity type in the current system, filtered
            // by workflow task, SSC task flags and SSC task id.
            DynamicObject schemaResultObj = SchemaExeResultHelper
                    .queryLastSchemaResultByCurrentSys(schemaContext.getSelfBill().getPkValue(), entityType,
                            workflowTaskId, schemaContext.isSSCTask(), schemaContext.isSSCSpecialTask(), sscTaskId);
            if (schemaResultObj != null) {
                // Turns the previous result into per-decision DecisionResults that each new item
                // row can be compared with.
                map = SchemaExeResultHelper.buildOriginalNeedRunning(schemaResultObj);
            }
        }
        return map;
    }
}
