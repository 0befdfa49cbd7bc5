/*
 * Runs one attachment-check decision against the current bill and fills a DecisionResult with a
 * status, display text, deduction percent, per-rule attachment results, hover tables and
 * highlights. execute first evaluates the optional start condition, checks the fgptas license and
 * resolves template ids, then branches on the configured check type: existence of recognized
 * attachments, rule scripts or an LLM risk prompt over recognized content, or rule scripts over
 * attachment file names. Recognition goes through IAttachmentService and the LLM and
 * rule-repository work goes through remote fgptas services. Rule evaluation runs generated scripts
 * whose matched rule index comes back through the script context, and reduceResult then groups
 * per-attachment results into one result per rule. All deductions accumulate in the deductionGrade
 * field, which execute recreates on each call and reads at the end.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.data.idi.model.BaseHighLight;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionFrontEndConfigField;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.attachment.AIAttachmentConfig;
import kd.data.idi.data.attachment.CheckAttachmentTypeEnum;
import kd.data.idi.data.attachment.CheckMethodEnum;
import kd.data.idi.data.attachment.ExceptionTip;
import kd.data.idi.data.attachment.ExceptionTipEnum;
import kd.data.idi.data.attachment.GptRiskTip;
import kd.data.idi.data.attachment.RuleRepo;
import kd.data.idi.data.basedata.CreateOrgBaseDataConfig;
import kd.data.idi.data.basedata.StandardBaseDataConfig;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;
import kd.data.idi.engine.attachment.AIParam;
import kd.data.idi.engine.attachment.AIRecognizerErrorInfo;
import kd.data.idi.engine.attachment.AIRecognizerParam;
import kd.data.idi.engine.attachment.AIRecognizerResult;
import kd.data.idi.engine.attachment.AIRecognizerSuccessInfo;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.Attachment;
import kd.data.idi.engine.attachment.AttachmentField;
import kd.data.idi.engine.attachment.AttachmentServiceFactory;
import kd.data.idi.engine.attachment.IAttachmentService;
import kd.data.idi.engine.front.NumberIdMapping;
import kd.data.idi.exception.AITipException;
import kd.data.idi.util.HighLightBuilder;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;
import kd.data.idi.util.LicenseChecker;
import kd.data.idi.util.Pair;

/**
 * Attachment (AI) executor.
 */
public class AIAttachmentExecutor extends SelfBillDecisionExecutor {

    /**
     * Deduction accumulator for the current execute call. execute replaces it before any check
     * runs, helper methods call deduct or deductPercent on it, and execute or
     * notMatchStartCondition copy its value into the result. Helpers read it from the instance
     * rather than from a parameter, so they are only usable after execute has set it.
     */
    private DeductionGrade deductionGrade = null;

    /**
     * 源单分录行大於此數目 不處理
     * */
    private static final int MAX_SRC_ENTRY_SIZE = 2000;

    /**
     * 最大匹配异常数量
     * */
    private static final int MAX_EXCEPTION_SIZE = 100;


    /**
     * Returns null when there is no attachment config or no bill, so the decision then yields no
     * result at all. A start-condition script may reference at most one entry. With one entry,
     * canStart fills matchStartConditionEntryIndexList with matching row indexes that later limit
     * which rows checkContent evaluates. With none, canStart only decides whether to run. A
     * missing license ends early with status none, and the deduction percent is written only after
     * the chosen check has run.
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        AIAttachmentConfig aiAttachmentConfig = decision.getAiAttachmentConfig();
        if (aiAttachmentConfig == null) {
            return null;
        }
        if (null == context.getSelfBill()) {
            return null;
        }
        MainEntityType srcEntityType = context.getSrcEntityType();
        deductionGrade = new DeductionGrade(context);
        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        Map<String, Object> ctx = new HashMap<String, Object>(1);
        // Scripts reach the bill through the key "<entity>_billObj". canStart reads it back from
        // this same map, using the name of the bill's dynamic object type as the entity part.
        ctx.put(context.getEntityType() + "_billObj", billObj);
        // check start execution
        String startConditionEntry = null;
        List<Integer> matchStartConditionEntryIndexList = new ArrayList<Integer>(1);
        IDICondition startCondition = aiAttachmentConfig.getStartCondition();
        if (startCondition != null && StringUtils.isNotEmpty(startCondition.getScript())) {
            Set<String> propSet = ScriptUtils.getEntries(srcEntityType, startCondition.getScript(), new String[] { context.getEntityType()});
            // A single row-index list cannot describe matches in two entries, so a start condition
            // that spans several entries is rejected before anything is evaluated.
            if (propSet.size() > 1) {
                throw new AITipException(ResManager.loadKDString("启动条件不支持跨源单的多个分录。", "LinkUpBillDecisionExecutor_12",
                    "data-idi-core", new Object[0]));
            }
            DynamicObjectType dynamicObjectType = billObj.getDynamicObjectType();
            if (propSet.size() == 1) {
                startConditionEntry = propSet.iterator().next();
                // A start condition that matches no row ends the decision here.
                // notMatchStartCondition takes the status and the deduction from the
                // NO_MATCH_START exception tip.
                if (!this.canStart(aiAttachmentConfig, ctx, dynamicObjectType,
                    matchStartConditionEntryIndexList, startConditionEntry)) {
                    return this.notMatchStartCondition(aiAttachmentConfig, decisionResult);
                }
                // Logs the entry and the matched row indexes, e.g. entry "entryentity" with [0,
                // 2]. These indexes are reused unchanged by checkContent.
                SchemaExecutorLogger.info("idi startCondition sourceEntry : %s, match entry index : %s",
                    startConditionEntry, IDIJSONUtils.toJsonString(matchStartConditionEntryIndexList));

            } else if (!this.canStart(aiAttachmentConfig, ctx, dynamicObjectType,
                matchStartConditionEntryIndexList, null)) {
                return this.notMatchStartCondition(aiAttachmentConfig, decisionResult);
            }
        }

        CheckAttachmentTypeEnum checkType = aiAttachmentConfig.getCheckType();
        // The service is always the FGPTAS implementation. The config's check method is only
        // passed along inside the request parameters.
        IAttachmentService attachmentService = AttachmentServiceFactory.getServiceInstance(CheckMethodEnum.FGPTAS);
        // The license is checked after the start condition, so a bill that fails the start
        // condition is reported through that condition even without a license. When the check
        // fails, the status and text have already been set on decisionResult.
        if (!this.checkFgptasLicense(decisionResult, context)) {
            return decisionResult;
        }
        // 审核任务ID（仅审核时有值）
        String taskId = this.achieveTaskId(context);
        // Links the template ids stored in the config, the template numbers, and the ids currently
        // found for those numbers in fgptas_attachtemplate base data. Every later template lookup,
        // in scripts, field maps and hover columns, goes through this mapping.
        NumberIdMapping numberIdMapping = NumberIdMapping.createMapping(aiAttachmentConfig.getFgptasTemplate(),
            "fgptas_attachtemplate");
        // Only CHECKEXISTS and CHECKBILLCONTENT call the recognizer. CHECKFILENAME works from a
        // remote pre-processing result, and any other value ends in an AITipException.
        switch (checkType) {
            case CHECKEXISTS:
                this.checkExists(null, attachmentService, decisionResult, aiAttachmentConfig,
                    context.getEntityType(), context.getSelfBill(), srcEntityType, context.isNeedHighLight(), numberIdMapping);
                    break;
            case CHECKBILLCONTENT:
                this.checkContent(null, attachmentService, decisionResult, context.getEntityType(),
                    aiAttachmentConfig, startConditionEntry, matchStartConditionEntryIndexList, srcEntityType,
                    context.getSelfBill(), context.isNeedHighLight(), context.isNeedRefreshAiResult(), numberIdMapping, context.getSchema().getId(), decision.getPk(), context.getCheckUser(), taskId);
                    break;
            case CHECKFILENAME:
                this.checkFileName(null, decisionResult, aiAttachmentConfig, srcEntityType,
                    context.getSelfBill(), context.isNeedHighLight(), numberIdMapping);
                break;
            default:
                throw new AITipException(
                    ResManager.loadKDString("不支持检查类型或检查类型为空", "AttachmentExecutor_0", "data-idi-core", new Object[0]));
        }
        // Reached only after one of the three checks has run. The early returns above have already
        // set their own deduction percent, or none at all.
        decisionResult.setDeductPercent(deductionGrade.getValue());
        SchemaExecutorLogger.info(String.format("AttachmentExecutor decisionResult : %s", IDIJSONUtils.toJsonString(decisionResult)));
        return decisionResult;
    }

    /**
     * Produces the task id sent to the LLM and rule-repository services. Outside approval it is
     * the empty string. During approval, an isomerism task id wins when both the isomerism bill id
     * and the isomerism task id are non-empty. Otherwise the SSC task id or the workflow task id
     * is used, converted to a string, e.g. a workflow id of 42 becomes "42".
     */
    private String achieveTaskId(SchemaContext sc) {
        Boolean isApproval = sc.isApproval();
        if (isApproval) {
            long workflowTaskId = sc.getWorkflowTaskId();
            Boolean isSSCTask = sc.isSSCTask();
            long sscTaskId = sc.getSscTaskId();
            String isomerismBillId = sc.getIsomerismBillId();
            String isomerismTaskId = sc.getIsomerismTaskId();
            boolean isomerism = StringUtils.isNotEmpty(isomerismBillId) && StringUtils.isNotEmpty(isomerismTaskId);
            if (isomerism) {
                return isomerismTaskId;
            } else {
                return String.valueOf(isSSCTask ? sscTaskId : workflowTaskId);
            }
        } else {
            return "";
        }
    }

    /**
     * Recognizes the bill's attachments against the current templates, then chooses one of three
     * evaluations. Rule-repository mode delegates to executeRuleRepo. Local rule scripts run per
     * attachment, per table row and per entry row, and their results are reduced per rule.
     * Otherwise the configured GPT risk tip is sent to the LLM service. A missing template
     * mapping, a FAILED recognition or a config with nothing to evaluate all end in an
     * AITipException.
     */
    private void checkContent(List<Attachment> attachmentList, IAttachmentService attachmentService,
            DecisionResult decisionResult, String entityType, AIAttachmentConfig aiAttachmentConfig,
            String startConditionEntry, List<Integer> matchStartConditionEntryIndexList, MainEntityType srcEntityType,
            DynamicObject billObj, boolean needHighLight, boolean aiRefresh, NumberIdMapping numberIdMapping, long schemaId, String decisionPK, String checkUser, String taskId) {
        Map<Object, String> idToNumberMap = numberIdMapping.getNewIdToNumberMap();
        // An empty mapping means none of the configured templates could be resolved, so
        // recognition would have nothing to target.
        if (idToNumberMap == null || idToNumberMap.isEmpty()) {
            SchemaExecutorLogger.error(
                String.format(
                    "[DATA-IDI] AIAttachmentExecutor - start to recognizer attacchment, class is :%s",
                    attachmentService.getClass()));
            throw new AITipException(ResManager.loadKDString("附件模板为空或被删除", "AIAttachmentExecutor_4",
                "data-idi-core", new Object[0]));
        } else {
            StandardBaseDataConfig[] fgptasTemplates = this.createNewTemplates(numberIdMapping.getNewIdToNumberMap());
            // Only the check method and the entity type are passed to the constructor. Templates
            // and the bill id are set right after, and every other slot stays null.
            AIRecognizerParam param = new AIRecognizerParam(aiAttachmentConfig.getCheckMethod(),
                null, null, null, null, null, null, null, entityType,
                null, null, null, null, null);
            param.setFgptasTemplates(fgptasTemplates);
            param.setBillId(billObj.get("id"));
            AIRecognizerResult recognizerResult = (AIRecognizerResult) attachmentService.recognizer(param);
            // A FAILED error code aborts the whole decision and uses the recognizer's own
            // description as the tip text.
            if ("FAILED".equals(recognizerResult.getErrorCode())) {
                SchemaExecutorLogger.info("[DATA-IDI] AIAttachmentExecutor - recognizer failed. result :"
                    + IDIJSONUtils.toJsonString(recognizerResult));
                throw new AITipException(recognizerResult.getDescription());
            } else {
                List<AIRecognizerSuccessInfo> successInfoList = recognizerResult.getDetailDatas();
                List<AIRecognizerErrorInfo> errorInfoList = recognizerResult.getErrorInfos();
                SchemaExecutorLogger.info(String.format("[DATA-IDI] AttachmentExecutor successInfoList:%s",
                    IDIJSONUtils.toJsonString(successInfoList)));
                SchemaExecutorLogger.info(String.format("[DATA-IDI] AttachmentExecutor errorInfoList:%s",
                    IDIJSONUtils.toJsonString(errorInfoList)));
                // True only when recognition returned neither successes nor per-file errors, which
                // means no usable attachment was found.
                boolean noCanUseAttachment = CollectionUtils.isEmpty(successInfoList)
                    && CollectionUtils.isEmpty(errorInfoList);
                // Becomes true when any success or error entry reports that AI took part.
                // executeRuleRepo and executeGPTRiskTip copy it onto the decision result.
                boolean aiParticipation = false;

                if (CollectionUtils.isNotEmpty(successInfoList)) {
                    aiParticipation = successInfoList.stream().filter(sinfo -> sinfo.isAiParticipation()).findAny().isPresent();
                }

                if (CollectionUtils.isNotEmpty(errorInfoList)) {
                    aiParticipation = aiParticipation || errorInfoList.stream().filter(einfo -> einfo.isAiParticipation()).findAny().isPresent();
                }

                AIParam fieldQueryParam = new AIParam(aiAttachmentConfig.getCheckMethod(), null, null,
                    null, null, null, null, null, entityType);
                fieldQueryParam.setFgptasTemplates(fgptasTemplates);
                // Template field metadata is needed to turn recognized keys into
                // template-qualified script variables in processAttachmentData. The same list also
                // drives the GPT field fallback.
                List<AttachmentField> fieldList = attachmentService.queryTemplateField(fieldQueryParam);
                // Rule-repository mode skips the local scripts entirely. When nothing was
                // recognized, it reports the NOEXISTS tip instead of calling the repository.
                if (aiAttachmentConfig.isEnableRuleBase()) {
                    if (noCanUseAttachment) {
                        this.noExistsAttachmentException(aiAttachmentConfig, decisionResult);
                    } else {
                        this.executeRuleRepo(decisionResult, aiAttachmentConfig, billObj, entityType, srcEntityType, aiRefresh, schemaId, decisionPK, successInfoList, fieldList, numberIdMapping, aiParticipation, taskId);
                    }

                } else {
                    // buildScript comes from the parent executor and turns the rule list into one
                    // script. validateMoreEntry then returns null for an empty script, "" when
                    // only header fields are used, or the single entry the script references. A
                    // script that references two entries is rejected.
                    String script = this.buildScript(aiAttachmentConfig.getRuleList());
                    String entryName = this.validateMoreEntry(script, srcEntityType,
                        ResManager.loadKDString("检查规则不支持跨源单的多个分录。", "AttachmentExecutor_1",
                            "data-idi-core", new Object[0]));
                    // With neither a rule script nor a GPT risk tip there is nothing to evaluate,
                    // so the config is rejected.
                    if (entryName == null && CollectionUtils.isEmpty(aiAttachmentConfig.getGptRiskTipList())) {
                        throw new AITipException(
                            ResManager.loadKDString("AI检查附件内容检查未配置检查规则。", "AIAttachmentExecutor_2",
                                "data-idi-core", new Object[0]));
                    }

                    List<String> templateNumberList = new ArrayList<String>(idToNumberMap.values());
                    // Records, for each template number, the single attachment table the script
                    // reads. processAttachmentData uses this to expand one script context per
                    // table row.
                    Map<String, String> templateTableMap = this.validateMoreTable(script, templateNumberList, entityType);
                    // Local rule scripts run only when a script exists, every attachment was
                    // recognized without error, at least one success exists and rules are
                    // configured. Any other combination falls through to the no-attachment or GPT
                    // risk tip path.
                    if (entryName != null && CollectionUtils.isEmpty(errorInfoList) && CollectionUtils.isNotEmpty(successInfoList) && CollectionUtils.isNotEmpty(aiAttachmentConfig.getRuleList())) {
                        List<LinkUpBillResult> allResultList = new ArrayList<LinkUpBillResult>(10);
                        // Every evaluated attachment-and-row pair carries an equal share of
                        // HUNDRED, as calculated by calPercent. executeRule later splits that
                        // share further across table rows.
                        BigDecimal percent = this.calPercent(successInfoList.size(), billObj, entryName, startConditionEntry, matchStartConditionEntryIndexList, 0);
                        List<LinkUpBillResult> relationResultList = new ArrayList<LinkUpBillResult>(successInfoList.size());
                        // entryIndexMap records the source row behind each matched entry-row
                        // result. reduceResult uses it to fill reduceEntryIndexMap with the sorted
                        // rows each rule matched, which the highlight builder needs.
                        Map<LinkUpBillResult, Integer> entryIndexMap = new HashMap<LinkUpBillResult, Integer>(10);
                        Map<LinkUpBillResult, List<Integer>> reduceEntryIndexMap = new HashMap<LinkUpBillResult, List<Integer>>(5);
                        // A header-only script is evaluated once per attachment, with entry index
                        // -1, so no entry-row substitution takes place.
                        if (this.isHead(entryName)) {
                            for (AIRecognizerSuccessInfo aiRecognizerSuccessInfo : successInfoList) {
                                this.executeRule(script, entryName, percent, aiRecognizerSuccessInfo, billObj, -1, fieldList, srcEntityType, aiAttachmentConfig, relationResultList, templateTableMap, entryIndexMap, numberIdMapping);
                            }
                        } else {
                            int entryRowCount = billObj.getDynamicObjectCollection(entryName).size();
                            // The start-condition row matches restrict iteration only when the
                            // rule script and the start condition use the same entry. Otherwise
                            // every row is visited.
                            List<Integer> indexList = entryName.equals(startConditionEntry) ? matchStartConditionEntryIndexList : null;
                            // Rows beyond MAX_SRC_ENTRY_SIZE are never evaluated. With a match
                            // list, the loop walks list positions instead of rows. For example, 5
                            // rows with matches [1, 3] evaluate rows 1 and 3 and stop at position
                            // 2.
                            int loopCount = Math.min(entryRowCount, AIAttachmentExecutor.MAX_SRC_ENTRY_SIZE);
                            for (int index = 0; index < loopCount; ++index) {
                                int srcIndex = index;
                                if (CollectionUtils.isNotEmpty(indexList)) {
                                    if (index >= indexList.size()) {
                                        break;
                                    }
                                    srcIndex = indexList.get(index);
                                }
                                // Results for one row are collected separately so that the
                                // overflow check can count them together with the results of all
                                // earlier rows.
                                List<LinkUpBillResult> entryGroupResultList = new ArrayList<LinkUpBillResult>(entryRowCount);
                                for (AIRecognizerSuccessInfo aiRecognizerSuccessInfo : successInfoList) {
                                    this.executeRule(script, entryName, percent, aiRecognizerSuccessInfo, billObj, srcIndex, fieldList, srcEntityType, aiAttachmentConfig, entryGroupResultList, templateTableMap, entryIndexMap, numberIdMapping);
                                    // Once more than MAX_EXCEPTION_SIZE failing results exist, the
                                    // remaining attachments of this row are skipped. For example,
                                    // 95 earlier failures plus 6 in this row give 101 and break
                                    // the inner loop. Later rows still start their own inner loop.
                                    if (this.isOutOfCount(relationResultList, entryGroupResultList)) {
                                        break;
                                    }
                                }

                                relationResultList.addAll(entryGroupResultList);
                            }

                        }

                        // Collapses the per-attachment results into one result per matched rule,
                        // plus one for "no rule matched". This also fills reduceEntryIndexMap for
                        // the highlights below.
                        List<LinkUpBillResult> resultList = this.reduceResult(relationResultList, aiAttachmentConfig, entryIndexMap, reduceEntryIndexMap);
                        allResultList.addAll(resultList);
                        // An empty result list means every result was dropped, for example when
                        // each one hit NO_MATCH_RULE with error tips shown. The decision status
                        // becomes empty in that case.
                        if (allResultList.isEmpty()) {
                            decisionResult.setStatus("empty");
                        }

                        if (needHighLight) {
                            HighLightBuilder highLightBuilder = new HighLightBuilder();
                            List<BaseHighLight> allHighLightList = new ArrayList<BaseHighLight>(5);

                            for (LinkUpBillResult result : resultList) {
                                // The -1 aggregate has no rule script, so only aggregates for real
                                // rules are highlighted, each with the entry rows it matched.
                                if (result.getMatchRule() != -1) {
                                    highLightBuilder.buildAttachmentHighLight(result.getMatchRule(), aiAttachmentConfig.getRuleList().get(result.getMatchRule()).getRule().getScript(), srcEntityType.getName(), srcEntityType, reduceEntryIndexMap.get(result), allHighLightList, null);
                                }
                            }

                            if (!allHighLightList.isEmpty()) {
                                decisionResult.setHighLightList(allHighLightList);
                            }
                        }

                        decisionResult.setAttachmentResults(allResultList);
                    } else {
                        // When AI existence checking is off and nothing was recognized, the
                        // NOEXISTS tip decides the result and the LLM prompt is not called.
                        if (!aiAttachmentConfig.isAiCheckExist() && noCanUseAttachment) {
                            this.noExistsAttachmentException(aiAttachmentConfig, decisionResult);
                            return;
                        }
                        this.executeGPTRiskTip(decisionResult, aiAttachmentConfig, fgptasTemplates, billObj, entityType, aiRefresh, schemaId, decisionPK, aiParticipation, fieldList,numberIdMapping, checkUser, successInfoList,srcEntityType, taskId);
                    }
                }
            }
        }
    }

    /**
     * Sends the first configured GPT risk tip to the remote executeLLMDecision service and maps
     * its answer onto the decision result. The payload carries the template ids, bill fields, bill
     * id, entity, schema, decision key, rule text, tip text, the attachment fields to check per
     * template, the prompt id, the refresh flag and, when present, the task id. It then adds hover
     * tables built from the recognized attachment data. A missing risk tip list or a deleted
     * prompt ends in an AITipException.
     */
    private void executeGPTRiskTip(DecisionResult decisionResult, AIAttachmentConfig aiAttachmentConfig, StandardBaseDataConfig[] fgptasTemplates, DynamicObject billObj, String billType, boolean aiRefresh, long schemaId, String decisionPK, Boolean aiParticipation,
                                List<AttachmentField> fieldList,NumberIdMapping numberIdMapping,String checkUser, List<AIRecognizerSuccessInfo> successInfoList, MainEntityType srcEntityType, String taskId) {
        List<GptRiskTip> gptRiskTipList = aiAttachmentConfig.getGptRiskTipList();
        String data;
        if (CollectionUtils.isNotEmpty(gptRiskTipList)) {
            // The template ids sent to the service are the current ids produced by
            // createNewTemplates, not the ids stored in the config.
            List<Object> templateIdList = (List)Arrays.stream(fgptasTemplates).map((config) -> {
                return config.getId();
            }).collect(Collectors.toList());
            Map<String, Object> paramMap = new HashMap(8);
            paramMap.put("templateIds", templateIdList);
            // Only the first configured risk tip is used. Any further entries in the list are
            // ignored.
            GptRiskTip gptRiskTip = gptRiskTipList.get(0);
            String[] billPositionings = gptRiskTip.getBillPositionings();
            paramMap.put("billFields", billPositionings);
            paramMap.put("billId", billObj.get("id"));
            paramMap.put("entityNumber", billType);
            paramMap.put("schemaId", schemaId);
            paramMap.put("decisionPk", decisionPK);
            paramMap.put("rule", gptRiskTip.getGptRule());
            paramMap.put("descript", gptRiskTip.getGptTip() != null ? gptRiskTip.getGptTip().toString() : "");
            String[] checkAttachmentFields = gptRiskTip.getCheckAttachmentField();
            Map<String, List<String>> checkAttachmentFieldMap = new HashMap(8);
            paramMap.put("checkTemplateMapFields", checkAttachmentFieldMap);
            // Each configured entry is split at its first dot into a template number and a field.
            // For example, "T1.amount" adds "amount" to the list keyed by the current id of
            // template T1, written as a string. Empty entries are skipped.
            if (checkAttachmentFields != null && checkAttachmentFields.length != 0) {
                for (String checkAttachmentField : checkAttachmentFields) {
                    if (!StringUtils.isEmpty(checkAttachmentField)) {
                        int index = checkAttachmentField.indexOf(".");
                        String templateNumber = checkAttachmentField.substring(0, index);
                        String field = checkAttachmentField.substring(index + 1);
                        String key = String.valueOf(numberIdMapping.getNewIdByNumber(templateNumber));
                        List<String> newcheckAttachmentFieldList = checkAttachmentFieldMap.computeIfAbsent(key, (k) -> {
                            return new ArrayList<>(10);
                        });
                        newcheckAttachmentFieldList.add(field);
                    }
                }
            } else {
                // Without explicit fields, a global parameter decides whether every non-table
                // field of every recognized template is sent, keyed by that template's id. When
                // the parameter is off, the map stays empty.
                boolean gptAllAttachmentFieldAtNull = ParamFactory.getGPTAllAttachmentFieldAtNull();
                if (gptAllAttachmentFieldAtNull) {
                    for (AttachmentField attachmentField : fieldList) {
                        if (!attachmentField.isTable()) {
                            String key = String.valueOf(attachmentField.getTemplate().getId());
                            List<String> fieldStrList = checkAttachmentFieldMap.get(key);
                            if (CollectionUtils.isEmpty(fieldStrList)) {
                                fieldStrList = new ArrayList<>(10);
                                checkAttachmentFieldMap.put(key, fieldStrList);
                            }

                            fieldStrList.add(attachmentField.getFullName());
                        }
                    }
                }
            }

            CreateOrgBaseDataConfig gptrisk = aiAttachmentConfig.getGptRiskTip();
            // Resolves the risk tip config against gai_prompt base data. An empty result means the
            // prompt was deleted, and the error then carries the config as JSON.
            Object[] prompIds = CreateOrgBaseDataConfig.loadBaseData("gai_prompt", new CreateOrgBaseDataConfig[]{gptrisk});
            if (prompIds != null && prompIds.length > 0) {
                paramMap.put("promptId", prompIds[0]);
                paramMap.put("refresh", aiRefresh);
                if (StringUtils.isNotEmpty(taskId)) {
                    paramMap.put("taskId", taskId);
                }
                // The current context is captured before switching to checkUser, so that it can be
                // put back after the remote call.
                RequestContext rc = RequestContext.get();

                try {
                    if (StringUtils.isNotEmpty(checkUser)) {
                        copyRequestContext(rc, checkUser);
                    }

                    // The whole parameter map travels as one JSON string. The service answers with
                    // a JSON string that is parsed into an ApiDecisionResultItem below.
                    data = (String) DispatchServiceHelper.invokeBizService("fi", "fgptas", "FGPTASDecisionService", "executeLLMDecision", new Object[] { IDIJSONUtils.toJsonString(paramMap) });
                    if (StringUtils.isNotEmpty(checkUser)) {
                        RequestContext.set(rc);
                    }

                } catch (Throwable e) {
                    // The context is restored before failing. Any Throwable from the call surfaces
                    // as a generic KDBizException, with the cause only written to the log.
                    if (StringUtils.isNotEmpty(checkUser)) {
                        RequestContext.set(rc);
                    }
                    SchemaExecutorLogger.error(e);
                    throw new KDBizException(ResManager.loadKDString("“AI审核风险提示”执行异常。", "AIAttachmentExecutor_7", "data-idi-core", new Object[0]));

                }

                SchemaExecutorLogger.info("executeGPTRiskTip result:" + data);
                ApiDecisionResultItem apiDecisionResultItem = IDIJSONUtils.cast(data, ApiDecisionResultItem.class);
                if (apiDecisionResultItem != null) {
                    String status = apiDecisionResultItem.getStatus();
                    String showText = apiDecisionResultItem.getShowText();
                    int percent = gptRiskTip.getPercent();
                    // The service's error and miss outcomes are shown as "none", so they carry no
                    // deduction.
                    if ("error".equals(status) || "miss".equals(status)) {
                        status = "none";
                    }

                    decisionResult.setStatus(status);
                    decisionResult.setShowText(showText);
                    // Only "alarming" deducts the tip's percent. The result's deduct percent is
                    // refreshed here and overwritten again by execute with the same accumulator
                    // value.
                    if ("alarming".equals(status)) {
                        this.deductionGrade.deduct(percent);
                    }

                    decisionResult.setDeductPercent(this.deductionGrade.getValue());
                    List<List<HoverContent>> hoverContentList = apiDecisionResultItem.getHoverContents();
                    // Hover rows supplied by the service become the main front-end result, with
                    // the detail display type flag set to "1".
                    if (CollectionUtils.isNotEmpty(hoverContentList)) {
                        DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
                        decisionFrontEndResult.setHoverContent(hoverContentList);
                        Map<String, Object> customParamMap = new HashMap(2);
                        customParamMap.put("setDetailDisplayType", "1");
                        decisionFrontEndResult.setCustomParamMap(customParamMap);
                        decisionResult.setFrontEndResult(decisionFrontEndResult);
                    }
                    decisionResult.setLlmParticipateStatus(apiDecisionResultItem.getLlmParticipateStatus());
                    // A participation status of "4" from the service counts as no LLM
                    // participation. Any other value, or AI use during recognition, marks the
                    // result as AI-assisted.
                    decisionResult.setAiParticipation(aiParticipation || !"4".equals(apiDecisionResultItem.getLlmParticipateStatus()));

                    // Hover tables built from the recognized attachment data take the main
                    // front-end slot unless the service already supplied one. In that case they go
                    // to aiFrontEndResult.
                    if (CollectionUtils.isNotEmpty(successInfoList)) {
                        List<DecisionFrontEndResult> frontEndResultList = new ArrayList(successInfoList.size());

                        for (AIRecognizerSuccessInfo aiRecognizerSuccessInfo : successInfoList) {
                            // Successes whose template number no longer maps to a current id are
                            // skipped. Only data from templates that still exist is shown.
                            Long newTemplateId = (Long)numberIdMapping.getNewIdByNumber(aiRecognizerSuccessInfo.getTemplate().getNumber());
                            if (newTemplateId != null) {
                                List<Map<String, Object>> dataList = processAttachmentData(aiRecognizerSuccessInfo, fieldList, new HashMap(1));
                                if (!CollectionUtils.isEmpty(dataList)) {
                                    for (Map<String, Object> stringObjectMap : dataList) {
                                        DecisionFrontEndResult frontEndResult = this.buildFrontEndResult(stringObjectMap, billObj, aiAttachmentConfig, srcEntityType, "", -1, newTemplateId, numberIdMapping);
                                        if (frontEndResult != null) {
                                            frontEndResultList.add(frontEndResult);
                                        }
                                    }
                                }
                            }
                        }
                        DecisionFrontEndResult frontEndResult = this.reduceFrontEndResult(frontEndResultList);
                        if (decisionResult.getFrontEndResult() == null) {
                            decisionResult.setFrontEndResult(frontEndResult);
                        } else {
                            decisionResult.setAiFrontEndResult(frontEndResult);
                        }
                    }
                }

            } else {
                String errorMsg = ResManager.loadKDString("提示词数据已被删除", "AIAttachmentExecutor_6", "data-idi-core", new Object[0]);
                throw new AITipException(errorMsg + "：" + IDIJSONUtils.toJsonString(gptrisk));
            }
        } else {
            throw new AITipException(ResManager.loadKDString("附件识别失败或无可识别附件，检查规则未执行。", "AIAttachmentExecutor_9", "data-idi-core", new Object[0]));
        }
    }

    /**
     * Counts the non-passing results across all earlier rows and the current row's group. It
     * reports overflow only when the total exceeds MAX_EXCEPTION_SIZE, so exactly 100 failures
     * still continue.
     */
    private boolean isOutOfCount(List<LinkUpBillResult> relationResultList, List<LinkUpBillResult> entryGroupResultList) {
        int count = 0;

        for (LinkUpBillResult billResult : relationResultList) {
            if (!billResult.isPass()) {
                ++count;
            }
        }

        for (LinkUpBillResult billResult : entryGroupResultList) {
            if (!billResult.isPass()) {
                ++count;
            }
        }

        return count > AIAttachmentExecutor.MAX_EXCEPTION_SIZE;
    }

    /**
     * Evaluates the combined rule script once per data context derived from one recognized
     * attachment, for one entry row or the header. It appends one LinkUpBillResult per context to
     * relationResultList. Each result records the matched rule, its pass flag, text, status and
     * deduction share, and keeps hover content only for failing or unmatched contexts. Matched
     * entry-row results are also registered in entryIndexMap.
     */
    private void executeRule(String script, String entryName, BigDecimal percent, AIRecognizerSuccessInfo aiRecognizerSuccessInfo, DynamicObject billObj, int entryIndex, List<AttachmentField> attachmentFieldList, MainEntityType srcEntityType, AIAttachmentConfig aiAttachmentConfig,
                            List<LinkUpBillResult> relationResultList, Map<String, String> templateTableMap, Map<LinkUpBillResult, Integer> entryIndexMap, NumberIdMapping numberIdMapping) {
        String sourceEntity = srcEntityType.getName();
        List<Map<String, Object>> attachmentDataList = this.processAttachmentData(aiRecognizerSuccessInfo, attachmentFieldList, templateTableMap);
        if (!CollectionUtils.isEmpty(attachmentDataList)) {
            // The pair's share is split evenly across the table rows of the attachment, rounded
            // HALF_UP to 6 decimals. For example, a share of 25 with 3 table rows gives 8.333333
            // per row.
            BigDecimal tablePercent = attachmentDataList.size() <= 1 ? percent : percent.divide(BigDecimal.valueOf((long)attachmentDataList.size(), 0), 6, RoundingMode.HALF_UP);
            ScriptLocaleFieldHandler localeFieldHandler = new ScriptLocaleFieldHandler();
            // Localized bill fields in the script are rewritten against this bill before running.
            // For an entry script, property references are then bound to the given row index.
            String localeScript = localeFieldHandler.processLocaleField(script, new String[] { sourceEntity }, billObj);
            if (!this.isHead(entryName)) {
                localeScript = ScriptUtils.supportEntryProperty(srcEntityType, localeScript, entryIndex);
            }

            for (Map<String, Object> attachmentDataMapNew : attachmentDataList) {
                // A fresh context for each data map keeps values from one table row from leaking
                // into the next evaluation.
                Map<String, Object> ctx = new HashMap(1);
                ctx.put(sourceEntity + "_billObj", billObj);
                ctx.putAll(attachmentDataMapNew);
                SchemaExecutorLogger.info("run script, script %s, param %s", new Object[] { localeScript, ctx });
                ScriptFormIdHandler.runScript(sourceEntity, sourceEntity, ctx, localeScript);
                // The rule script leaves the matched rule's index under this key. A null value
                // means no configured rule matched this context.
                Object matchRuleIndexObj = ctx.get("__MatchRuleIndex__");
                LinkUpBillResult result = new LinkUpBillResult();
                result.setAiParticipation(aiRecognizerSuccessInfo.isAiParticipation());
                // The result is added before its fields are set. NO_MATCH_RULE with error tips
                // shown removes it again, so such contexts leave no result behind.
                relationResultList.add(result);
                // The hover content is built for every context but attached only to unmatched
                // results and to results of non-passing rules.
                DecisionFrontEndResult decisionFrontEndResult = this.buildFrontEndResult(attachmentDataMapNew, billObj, aiAttachmentConfig, srcEntityType, entryName, entryIndex, aiRecognizerSuccessInfo.getTemplate().getId(), numberIdMapping);
                if (matchRuleIndexObj == null) {
                    ExceptionTip exceptionTip = this.matchExceptionTip(aiAttachmentConfig, ExceptionTipEnum.NO_MATCH_RULE);
                    if (exceptionTip.getShowErrorTips()) {
                        relationResultList.remove(result);
                    } else {
                        result.setStatus("alarming");
                        BigDecimal deductPercent = this.deductionGrade.deductPercent(exceptionTip.getPercent(), tablePercent);
                        result.setDeductPercent(deductPercent);
                        result.setFrontEndResult(decisionFrontEndResult);
                        result.setShowText(exceptionTip.achieveTipWords());
                        result.setMatchRule(-1);
                    }
                } else {
                    // Parsing through toString accepts any numeric object the script stored. The
                    // index must be a valid position in getRuleList.
                    int matchRuleIndex = Integer.parseInt(matchRuleIndexObj.toString());
                    DecisionRule decisionRule = aiAttachmentConfig.getRuleList().get(matchRuleIndex);
                    result.setMatchRule(matchRuleIndex);
                    result.setPass(decisionRule.isPass());
                    result.setShowText(decisionRule.achieveName());
                    result.setStatus(decisionRule.getDecisionStatus());
                    if (!decisionRule.isPass()) {
                        result.setFrontEndResult(decisionFrontEndResult);
                    }

                    BigDecimal deductPercent = this.deductionGrade.deductPercent(decisionRule.getDeductionGradePercent(), tablePercent);
                    result.setDeductPercent(deductPercent);
                    // Only matched entry-row results are mapped. Header results use -1 and stay
                    // out of the highlight row lists.
                    if (entryIndex > -1) {
                        entryIndexMap.put(result, entryIndex);
                    }
                }
            }

        }
    }

    /**
     * Delegates the whole check to the remote executeRuleRepoDecision service, using the first
     * configured rule repository. A missing or deleted repository throws "rule repository empty".
     * The answer's miss outcome is turned into the NO_MATCH_RULE tip, and error becomes none. An
     * alarming answer deducts the repository percent and adds hover tables for the attachment
     * files the service named.
     */
    private void executeRuleRepo(DecisionResult decisionResult, AIAttachmentConfig aiAttachmentConfig, DynamicObject billObj, String billType, MainEntityType srcEntityType, boolean aiRefresh, long schemaId,
                                String decisionPK,
                                List<AIRecognizerSuccessInfo> successInfoList, List<AttachmentField> fieldList, NumberIdMapping numberIdMapping, boolean AiParticipation, String taskId) {
        List<RuleRepo> ruleRepoList = aiAttachmentConfig.getRuleRepoList();
        if (CollectionUtils.isNotEmpty(ruleRepoList)) {
            RuleRepo rr = ruleRepoList.get(0);
            StandardBaseDataConfig ruleRepoObj = rr.getRuleRepo();
            // Resolves the configured repository against fgptas_rule_repo base data. Only the
            // first resolved id is sent.
            Object[] ruleRepoIds = StandardBaseDataConfig.loadBaseData("fgptas_rule_repo", new StandardBaseDataConfig[]{ruleRepoObj});
            if (ruleRepoIds == null || ruleRepoIds.length == 0) {
                throw new AITipException(ResManager.loadKDString("规则库为空", "AIAttachmentExecutor_5", "data-idi-core", new Object[0]));
            }

            String desc = rr.getRuleRepoTip().getLocaleValue();
            Map<String, Object> paramMap = new HashMap(8);
            paramMap.put("ruleRepoId", ruleRepoIds[0]);
            paramMap.put("descript", desc);
            Object billId = billObj.get("id");
            paramMap.put("billId", billId);
            paramMap.put("entityNumber", billType);
            paramMap.put("schemaId", schemaId);
            paramMap.put("decisionPk", decisionPK);
            paramMap.put("refresh", aiRefresh);
            paramMap.put("taskId", taskId);
            String data;
            // Unlike the GPT path, this call runs under the current request context and always
            // sends taskId, even when it is empty.
            try {
                data = (String)DispatchServiceHelper.invokeBizService("fi", "fgptas", "FGPTASDecisionService", "executeRuleRepoDecision", new Object[]{IDIJSONUtils.toJsonString(paramMap)});
            } catch (Throwable e) {

                SchemaExecutorLogger.error(e);
                throw new KDBizException(ResManager.loadKDString("规则库调用异常", "AIAttachmentExecutor_8", "data-idi-core", new Object[0]));
            }

            SchemaExecutorLogger.info("executeRuleRepoDecision result:" + data);
            ApiDecisionResultItem apiDecisionResultItem = IDIJSONUtils.cast(data, ApiDecisionResultItem.class);
            if (apiDecisionResultItem != null) {
                String status = apiDecisionResultItem.getStatus();
                // oldStatus keeps the service's raw answer, because status may be rewritten below
                // while the deduction must still follow the original value.
                String oldStatus = apiDecisionResultItem.getStatus();
                String showText = apiDecisionResultItem.getShowText();
                int percent = rr.getPercent();
                // For "miss", the NO_MATCH_RULE tip chooses between "empty" with no deduction and
                // "alarming" with the tip's percent, and its words replace the service text.
                // "error" becomes "none".
                if ("error".equals(oldStatus) || "miss".equals(oldStatus)) {
                    if ("miss".equals(oldStatus)) {
                        ExceptionTip exceptionTip = this.matchExceptionTip(aiAttachmentConfig, ExceptionTipEnum.NO_MATCH_RULE);
                        if (!exceptionTip.getShowErrorTips()) {
                            this.deductionGrade.deduct(exceptionTip.getPercent());
                            status = "alarming";
                        } else {
                            status = "empty";
                        }

                        showText = exceptionTip.achieveTipWords();
                    } else {
                        status = "none";
                    }
                }

                decisionResult.setStatus(status);
                decisionResult.setShowText(showText);
                // The repository percent is deducted only for a raw "alarming" answer. A
                // participation status of "5" then turns the status into "warnning".
                if ("alarming".equals(oldStatus)) {
                    this.deductionGrade.deduct(percent);
                    if ("5".equals(apiDecisionResultItem.getLlmParticipateStatus())) {
                        decisionResult.setStatus("warnning");
                    }

                    if (CollectionUtils.isNotEmpty(successInfoList)) {
                        SchemaExecutorLogger.info("executeRuleRepo. success result:" + IDIJSONUtils.toJsonString(successInfoList));
                        List<DecisionFrontEndResult> frontEndResultList = new ArrayList(successInfoList.size());
                        // Only attachments whose file names the service returned contribute hover
                        // rows. Without names, no attachment qualifies.
                        Set<String> fileNameSet = apiDecisionResultItem.getFileNames() == null ? new HashSet(2) : new HashSet(Arrays.asList(apiDecisionResultItem.getFileNames()));

                        for (AIRecognizerSuccessInfo aiRecognizerSuccessInfo : successInfoList) {
                            if (fileNameSet.contains(aiRecognizerSuccessInfo.getFileName())) {
                                Long newTemplateId = (Long)numberIdMapping.getNewIdByNumber(aiRecognizerSuccessInfo.getTemplate().getNumber());
                                if (newTemplateId != null) {
                                    List<Map<String, Object>> dataList = processAttachmentData(aiRecognizerSuccessInfo, fieldList, new HashMap(1));
                                    if (!CollectionUtils.isEmpty(dataList)) {
                                        for (Map<String, Object> stringObjectMap : dataList) {
                                            DecisionFrontEndResult frontEndResult = this.buildFrontEndResult(stringObjectMap, billObj, aiAttachmentConfig, srcEntityType, "", -1, newTemplateId, numberIdMapping);
                                            if (frontEndResult != null) {
                                                frontEndResultList.add(frontEndResult);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        DecisionFrontEndResult frontEndResult = this.reduceFrontEndResult(frontEndResultList);
                        decisionResult.setFrontEndResult(frontEndResult);
                    }
                }
                decisionResult.setLlmParticipateStatus(apiDecisionResultItem.getLlmParticipateStatus());
                decisionResult.setAiParticipation(AiParticipation || !"4".equals(apiDecisionResultItem.getLlmParticipateStatus()));
            }

        } else {
            throw new AITipException(ResManager.loadKDString("规则库为空", "AIAttachmentExecutor_5", "data-idi-core", new Object[0]));
        }
    }

    /**
     * Asks LicenseChecker whether the check user may use fgptas. On refusal it sets status "none"
     * and text "<decision name>:<message>" and returns false, so execute stops.
     */
    private boolean checkFgptasLicense(DecisionResult decisionResult, SchemaContext context) {
        Pair<Boolean, String> checkResult = LicenseChecker.checkFgptasLicense(context.getCheckUser());
        if (!checkResult.getKey()) {
            decisionResult.setStatus("none");
            String msg = checkResult.getValue();
            decisionResult.setShowText(decisionResult.getDecision().getName() + ":" + msg);
        }

        return checkResult.getKey();
    }

    /**
     * Finds, for each template, which attachment table the script reads. A variable counts only
     * when it has more than two dot-separated parts and starts with the template's prefix; its
     * second part is the table. For example, <prefix>.items.qty records "items". A second variable
     * naming another table for the same template throws.
     */
    private Map<String, String> validateMoreTable(String script, List<String> templateNumberList, String sourceEntityName) {
        Map<String, String> map = new HashMap<>();
        if (CollectionUtils.isNotEmpty(templateNumberList)) {
            Set<String> vars = ScriptFormIdHandler.extractVariables(script, new String[]{sourceEntityName});
            for (String number : templateNumberList) {
                String prefix = IDIStringUtils.templatePrefix(number);
                for (String var : vars) {
                    String[] properties = var.split("\\.");
                    if (properties.length > 2 && var.startsWith(prefix)) {
                        String previousTable = map.get(number);
                        if (previousTable != null && !previousTable.equals(properties[1])) {
                            throw new AITipException(ResManager.loadKDString("检查规则不支持跨模板的多个表格。", "AttachmentExecutor_10", "data-idi-core", new Object[0]));
                        }
                        map.put(number, properties[1]);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Returns null for an empty script, "" when the script references no entry, or the single
     * entry it references. Referencing two or more entries throws errorText.
     */
    private String validateMoreEntry(String script, MainEntityType entityType, String errorText) {
        if (StringUtils.isNotEmpty(script)) {
            Set<String> propSet = ScriptUtils.getEntries(entityType, script, new String[]{entityType.getName()});
            if (propSet.size() > 1) {
                throw new AITipException(errorText);
            } else if (propSet.isEmpty()) {
                return "";
            } else {
                return propSet.iterator().next();
            }
        } else {
            return null;
        }
    }

    /**
     * Recognizes the bill's attachments and reports only whether any exist. With neither successes
     * nor errors, the decision alarms with the not-exist words and deducts 100. Otherwise it is
     * green with the exist words, and hover tables are built from the recognized data. When
     * highlighting is requested, a highlight for the attachment area is added, passing
     * Integer.MAX_VALUE and an empty script instead of a real rule.
     */
    private void checkExists(@SuppressWarnings("unused")
    List<Attachment> attachmentList, IAttachmentService attachmentService,
                             DecisionResult decisionResult, AIAttachmentConfig aiAttachmentConfig, String entityNumber,
                             DynamicObject billObj, MainEntityType srcEntityType, boolean needHighLight, NumberIdMapping numberIdMapping) {
        AIRecognizerParam param = new AIRecognizerParam(aiAttachmentConfig.getCheckMethod(), null,
            null, null, null, null, null, null, entityNumber, null, null, null, null, null);
        Map<Object, String> idToNumberMap = numberIdMapping.getNewIdToNumberMap();
        if (idToNumberMap != null && !idToNumberMap.isEmpty()) {
            StandardBaseDataConfig[] fgptasTemplates = this.createNewTemplates(idToNumberMap);
            param.setFgptasTemplates(fgptasTemplates);
            param.setBillId(billObj.get("id"));
            AIRecognizerResult recognizerResult = (AIRecognizerResult) attachmentService.recognizer(param);
            if ("FAILED".equals(recognizerResult.getErrorCode())) {
                SchemaExecutorLogger.info("[DATA-IDI] AIAttachmentExecutor - recognizer failed. result :"
                    + IDIJSONUtils.toJsonString(recognizerResult));
                throw new AITipException(recognizerResult.getDescription());
            } else {
                List<AIRecognizerSuccessInfo> successInfoList = recognizerResult.getDetailDatas();
                List<AIRecognizerErrorInfo> errorInfoList = recognizerResult.getErrorInfos();
                SchemaExecutorLogger.info(String.format("[DATA-IDI] AttachmentExecutor successInfoList:%s",
                    IDIJSONUtils.toJsonString(successInfoList)));
                SchemaExecutorLogger.info(String.format("[DATA-IDI] AttachmentExecutor errorInfoList:%s",
                    IDIJSONUtils.toJsonString(errorInfoList)));
                // A recognition error still counts as an existing attachment. Only a completely
                // empty recognition result is reported as missing.
                if (CollectionUtils.isEmpty(successInfoList) && CollectionUtils.isEmpty(errorInfoList)) {
                    decisionResult.setStatus("alarming");
                    decisionResult.setShowText(aiAttachmentConfig.achieveNotExistWords());
                    this.deductionGrade.deduct(100);
                } else {
                    decisionResult.setStatus("green");
                    decisionResult.setShowText(aiAttachmentConfig.achieveExistWords());
                    AIParam fieldQueryParam = new AIParam(aiAttachmentConfig.getCheckMethod(), null, null,
                            null, null, null, null, null, entityNumber);
                    fieldQueryParam.setFgptasTemplates(fgptasTemplates);
                    List<AttachmentField> fieldList = attachmentService.queryTemplateField(fieldQueryParam);
                    if (CollectionUtils.isNotEmpty(successInfoList)) {
                        List<DecisionFrontEndResult> frontEndResultList = new ArrayList(successInfoList.size());

                        for(int i = 0; i < successInfoList.size(); ++i) {
                            AIRecognizerSuccessInfo aiRecognizerSuccessInfo = successInfoList.get(i);
                            Long newTemplateId = (Long)numberIdMapping.getNewIdByNumber(aiRecognizerSuccessInfo.getTemplate().getNumber());
                            if (newTemplateId != null) {
                                List<Map<String, Object>> dataList = processAttachmentData(aiRecognizerSuccessInfo, fieldList, new HashMap(1));
                                if (CollectionUtils.isEmpty(dataList)) {
                                    continue;
                                }

                                for (Map<String, Object> stringObjectMap : dataList) {
                                    DecisionFrontEndResult frontEndResult = this.buildFrontEndResult(stringObjectMap, billObj, aiAttachmentConfig, srcEntityType, "", -1, newTemplateId, numberIdMapping);
                                    if (frontEndResult != null) {
                                        frontEndResultList.add(frontEndResult);
                                    }
                                }
                            }

                            DecisionFrontEndResult frontEndResult = this.reduceFrontEndResult(frontEndResultList);
                            decisionResult.setFrontEndResult(frontEndResult);
                        }

                    	// Integer.MAX_VALUE and an empty script stand for "no specific rule", so
                    	// the builder highlights the attachment area itself rather than rule
                    	// fields.
                    	if (needHighLight) {
                    		HighLightBuilder highLightBuilder = new HighLightBuilder();
                    		List<BaseHighLight> allHighLightList = new ArrayList<>(5);
                    		highLightBuilder.buildAttachmentHighLight(Integer.MAX_VALUE, "", srcEntityType.getName(), srcEntityType, null, allHighLightList, null);
                    		if (!allHighLightList.isEmpty()) {
                    			decisionResult.setHighLightList(allHighLightList);
                    		}
                    	}
                    }
                }
            }
        } else {
            SchemaExecutorLogger.info(
                String.format("[DATA-IDI] AIAttachmentExecutor - start to recognizer attacchment, class is :%s",
                    attachmentService.getClass()));
            throw new AITipException(ResManager.loadKDString("附件模板为空或被删除", "AIAttachmentExecutor_4",
                "data-idi-core", new Object[0]));
        }
    }

    /**
     * Builds one StandardBaseDataConfig per mapping entry, in the map's iteration order. The
     * AtomicInteger serves as a mutable counter that the lambda can update.
     */
    private StandardBaseDataConfig[] createNewTemplates(Map<Object, String> newIdToNumberMap) {
        StandardBaseDataConfig[] fgptasTemplates = new StandardBaseDataConfig[newIdToNumberMap.size()];
        AtomicInteger index = new AtomicInteger();
        newIdToNumberMap.forEach((id, number) -> {
            fgptasTemplates[index.get()] = new StandardBaseDataConfig(id, number);
            index.getAndIncrement();
        });
        return fgptasTemplates;
    }

    /**
     * Turns one recognition success into script-ready data maps keyed by template-qualified field
     * names. Top-level non-table values are converted by their field type and joined by the file
     * name. When the script uses a table of this template, one map is produced per table row,
     * merging the header values with that row's values. Without table data, one map is produced,
     * and an empty recognition yields an empty list that callers skip.
     */
    private List<Map<String, Object>> processAttachmentData(AIRecognizerSuccessInfo aiRecognizerSuccessInfo,
                                                            List<AttachmentField> attachmentFieldList, Map<String, String> templateTableMap) {
        AITemplate templateObj = aiRecognizerSuccessInfo.getTemplate();
        String templateNumber = templateObj.getNumber();
        // Recognized keys are display names for custom templates and full names otherwise. Two
        // fields of one template with the same key make toMap throw IllegalStateException.
        Map<String, String> fieldMap = attachmentFieldList
            .stream().filter((field) -> {
                return templateNumber.equals(field.getTemplate().getNumber());
            })
            .collect(Collectors.toMap(
                (field) -> templateObj.isCustomTemplate() ? field.getFullDisplayName() : field.getFullName(),
                (field) -> {
                    String fieldName = field.getFullName();
                    return IDIStringUtils.buildTemplateField(templateNumber, fieldName);
                }));
        Map<String, AttachmentField> attachmentFieldMap = attachmentFieldList.stream().filter((field) -> {
            return templateNumber.equals(field.getTemplate().getNumber());
        }).collect(Collectors.toMap((field) -> {
            return templateObj.isCustomTemplate() ? field.getFullDisplayName() : field.getFullName();
        }, (field) -> {
            return field;
        }));
        Map<String, Object> attachmentDataMap = aiRecognizerSuccessInfo.getDataDetailMap();
        if (attachmentDataMap != null && !attachmentDataMap.isEmpty()) {
            SchemaExecutorLogger.info("attachment data, source data %s", new Object[] { attachmentDataMap });
            Map<String, Object> attachmentDataMapNew = new HashMap(attachmentDataMap.size());
            attachmentDataMap.forEach((k, v) -> {
                AttachmentField field = attachmentFieldMap.get(k);
                // Keys without field metadata, table containers and nested table fields are left
                // out of the header map. Table fields are added per row further down.
                if (null != field && null == field.getParent() && !field.isTable()) {
                    String fieldNumber = fieldMap.get(k);
                    attachmentDataMapNew.put(fieldNumber, field.convertDataType(v));
                }
            });
            // The file name is exposed to scripts as the template's "filename" field, so rules can
            // test it like any recognized value.
            attachmentDataMapNew.put(IDIStringUtils.buildTemplateField(templateNumber, "filename"),
                aiRecognizerSuccessInfo.getFileName());
            SchemaExecutorLogger.info("attachment data %s after user attachemnt field number  ",
                new Object[] { attachmentDataMapNew });
            String tableKey = templateTableMap.get(templateNumber);
            boolean hasTableData = StringUtils.isNotEmpty(tableKey);
            List<Map<String, Object>> attachmentDataList = new ArrayList(10);
            if (hasTableData) {
                Optional<AttachmentField> tableFieldOptional = attachmentFieldList.stream().filter((field) -> {
                    return tableKey.equals(field.getFullName());
                }).findFirst();
                // The script names a table that the current template fields no longer have, so its
                // rules cannot be evaluated.
                if (!tableFieldOptional.isPresent()) {
                    throw new AITipException(ResManager.loadKDString("模板字段与检查规则配置字段存在差异，请重新设置检查规则",
                        "AttachmentExecutor_11", "data-idi-core", new Object[0]));
                }

                AttachmentField tableField = tableFieldOptional.get();
                String tableName = templateObj.isCustomTemplate() ? tableField.getDisplayName() : tableField.getName();
                List<Map<String, Object>> tableDataList = (List)attachmentDataMap.get(tableName);
                if (tableDataList != null && !tableDataList.isEmpty()) {
                    for (Map<String, Object> tableRowDataMap : tableDataList) {
                        Map<String, Object> attachmentTableDataMap = new HashMap(
                                tableRowDataMap.size() + attachmentDataMapNew.size());
                        attachmentTableDataMap.putAll(attachmentDataMapNew);
                        tableRowDataMap.forEach((k, v) -> {
                            // Row keys are qualified with the table name before lookup. For
                            // example, column "qty" of table "items" is looked up as "items.qty".
                            String fullTableFieldKey = tableName + '.' + k;
                            AttachmentField field = attachmentFieldMap.get(fullTableFieldKey);
                            if (field != null && field.getParent() != null && !field.isTable()) {
                                String fieldNumber = fieldMap.get(fullTableFieldKey);
                                attachmentTableDataMap.put(fieldNumber, field.convertDataType(v));
                            }

                        });
                        attachmentDataList.add(attachmentTableDataMap);
                    }
                } else {
                    // A referenced table without rows still yields the header-only map, so the
                    // attachment is evaluated once.
                    SchemaExecutorLogger.info("tableData is null, table name:" + tableName);
                    attachmentDataList.add(attachmentDataMapNew);
                }
            } else {
                attachmentDataList.add(attachmentDataMapNew);
            }

            SchemaExecutorLogger.info("splite attachemnt data %s ", new Object[] { attachmentDataList });
            return attachmentDataList;
        } else {
            return new ArrayList(1);
        }
    }

    /**
     * Checks attachment file names with the rule scripts. The fgptas pre-processing service
     * supplies the attachment names for the bill; a null answer or an empty data list reports the
     * NOEXISTS tip. A false needExecuteDecision aborts with the service's own tips. Each name is
     * evaluated with executeCheckFileNameRule, and the results are reduced per rule, highlighted
     * and stored on the decision.
     */
    @SuppressWarnings({ "unchecked", "deprecation" })
    private void checkFileName(List<Attachment> attachmentList, DecisionResult decisionResult,
                               AIAttachmentConfig aiAttachmentConfig, MainEntityType srcEntityType, DynamicObject billObj,
                               boolean needHighLight, NumberIdMapping numberIdMapping) {
        Map<String, Object> preProcessResultMap = (Map) DispatchServiceHelper.invokeBizService("fi", "fgptas",
                "IModalPreProcessService", "getPreProcessResult", new Object[] {
                    billObj.get("id")
                });
        if (preProcessResultMap == null) {
        	this.noExistsAttachmentException(aiAttachmentConfig, decisionResult);
        } else {
            // needExecuteDecision must be present in the answer, because it is unboxed directly.
            boolean needExecuteDecision = (Boolean)preProcessResultMap.get("needExecuteDecision");
            if (!needExecuteDecision) {
                String errorMsg = (String)preProcessResultMap.get("decisionTips");
                throw new AITipException(errorMsg);
            }

            List<?> dataArray = (List)preProcessResultMap.get("data");
            if (!CollectionUtils.isNotEmpty(dataArray)) {
                this.noExistsAttachmentException(aiAttachmentConfig, decisionResult);
                return;
            }
            int size = dataArray.size();
            attachmentList = new ArrayList<Attachment>(size);

            for (int i = 0; i < size; ++i) {
                Map<String, Object> recordObj = (Map<String, Object>) dataArray.get(i);
                String fileName = (String) recordObj.get("attachName");
                // Only the file name matters for these rules, so the other Attachment values are
                // fillers.
                attachmentList.add(new Attachment(null, null, null, fileName, 0L, null, null, 3000));
            }
            String script = this.comboRuleScript(aiAttachmentConfig.getRuleList());
            // Each file name carries HUNDRED divided by the number of names. For example, 4 names
            // give HUNDRED/4 each.
            BigDecimal percent = this.calPercent(attachmentList.size(), billObj, "", null, null, 0);
            List<LinkUpBillResult> relationResultList = new ArrayList(attachmentList.size());
            for (Attachment attachment : attachmentList) {
                this.executeCheckFileNameRule(script, percent, attachment.getFileName(), billObj, srcEntityType,
                    aiAttachmentConfig, relationResultList, numberIdMapping);
            }
            List<LinkUpBillResult> resultList = this.reduceResult(relationResultList, aiAttachmentConfig,
                null, new HashMap(2));
            if (resultList.isEmpty()) {
                decisionResult.setStatus("empty");
            }
            if (needHighLight) {
                // Panel keys are taken from the attachments and blank ones are dropped. They limit
                // the highlight to those panels.
                Set<String> panelKeySet = attachmentList.stream().map(Attachment::getAttachmentPanelName).filter((pk) -> {
                    return StringUtils.isNotEmpty(pk);
                }).collect(Collectors.toSet());
                String[] panelKeys = panelKeySet.toArray(new String[0]);
                HighLightBuilder highLightBuilder = new HighLightBuilder();
                List<BaseHighLight> allHighLightList = new ArrayList(5);

                for (LinkUpBillResult result : resultList) {
                    if (result.getMatchRule() != -1) {
                        highLightBuilder.buildAttachmentHighLight(result.getMatchRule(), aiAttachmentConfig.getRuleList().get(result.getMatchRule()).getRule().getScript(), srcEntityType.getName(), srcEntityType, new ArrayList(0), allHighLightList, panelKeys);
                    }
                }
                if (!allHighLightList.isEmpty()) {
                    decisionResult.setHighLightList(allHighLightList);
                }
            }
            decisionResult.setAttachmentResults(resultList);
        }
    }

    /**
     * Name rules need at least one configured rule. An empty or null list throws instead of
     * running an empty script.
     */
    private String comboRuleScript(List<DecisionRule> ruleList) {
        if (ruleList != null && !ruleList.isEmpty()) {
            return this.buildScript(ruleList);
        } else {
            throw new AITipException(
                ResManager.loadKDString("检查附件内容检查未配置检查规则", "AttachmentExecutor_2", "data-idi-core", new Object[0]));
        }
    }

    /**
     * Groups the per-attachment results by matched rule index and builds one aggregate for each
     * group. A real rule copies its pass flag, status and name. The -1 group copies the first
     * member's text and status and never passes. Each aggregate merges its members' hover tables,
     * sums their deduction shares and is AI-assisted when any member was. It also records the
     * sorted entry rows behind it for highlights, and the groupingBy map decides the output order,
     * not the rule order.
     */
    private List<LinkUpBillResult> reduceResult(List<LinkUpBillResult> relationResultList,
                                                AIAttachmentConfig aiAttachmentConfig, Map<LinkUpBillResult, Integer> entryIndexMap,
                                                Map<LinkUpBillResult, List<Integer>> reduceEntryIndexMap) {
        List<LinkUpBillResult> ruleResultList = new ArrayList(relationResultList.size());
        Map<Integer, List<LinkUpBillResult>> collect = relationResultList.stream().collect(
                Collectors.groupingBy(LinkUpBillResult::getMatchRule));
        List<DecisionRule> ruleList = aiAttachmentConfig.getRuleList();
        collect.forEach((index, resultList) -> {
            LinkUpBillResult ruleResult = new LinkUpBillResult();
            if (index != -1) {
                DecisionRule rule = ruleList.get(index);
                ruleResult.setPass(rule.isPass());
                ruleResult.setMatchRule(index);
                ruleResult.setStatus(rule.getDecisionStatus());
                ruleResult.setShowText(rule.achieveName());
            } else {
                // All -1 results come from the same NO_MATCH_RULE tip, so the first one represents
                // the group.
                LinkUpBillResult template = resultList.get(0);
                ruleResult.setPass(false);
                ruleResult.setMatchRule(index);
                ruleResult.setShowText(template.getShowText());
                ruleResult.setStatus(template.getStatus());
            }

            List<DecisionFrontEndResult> frontEndResultList = new ArrayList(resultList.size());
            Set<Integer> ruleEntryIndexSet = new HashSet(10);
            boolean aiParticipation = false;
            for (LinkUpBillResult result : resultList) {
                DecisionFrontEndResult ruleFrontEndResult = result.getFrontEndResult();
                if (ruleFrontEndResult != null) {
                    frontEndResultList.add(ruleFrontEndResult);
                }
                if (index != -1 && entryIndexMap != null && !entryIndexMap.isEmpty()) {
                    Integer entryIndex = entryIndexMap.get(result);
                    if (entryIndex != null) {
                        ruleEntryIndexSet.add(entryIndex);
                    }
                }
                if (result.isAiParticipation()) {
                    aiParticipation = true;
                }
            }
            ruleResult.setAiParticipation(aiParticipation);
            DecisionFrontEndResult decisionFrontEndResult = this.reduceFrontEndResult(frontEndResultList);
            ruleResult.setFrontEndResult(decisionFrontEndResult);

            // For example, three members with shares 8.333333 each give the aggregate 24.999999,
            // as recorded by addDeductPercent.
            for (LinkUpBillResult result : resultList) {
                ruleResult.addDeductPercent(result.getDeductPercent());
            }

            ruleResultList.add(ruleResult);
            // Row lists are sorted, e.g. rows {4, 1, 1} become [1, 4], and are stored only for
            // real rules.
            if (CollectionUtils.isNotEmpty(ruleEntryIndexSet) && index != -1) {
                List<Integer> entryIndexList = new ArrayList(ruleEntryIndexSet);
                entryIndexList.sort(Integer::compare);
                reduceEntryIndexMap.put(ruleResult, entryIndexList);
            }
        });

        // When the config asks for it, aggregates of rules flagged to show only when all checks
        // pass are removed, together with their highlight rows.
        if (aiAttachmentConfig.isNeedShowAllCheckTrue()) {
            this.processShowAllCheckTrue(ruleResultList, aiAttachmentConfig.getRuleList(), reduceEntryIndexMap);
        }
        return ruleResultList;
    }

    /**
     * Removes the aggregates of rules flagged showAllCheckTrue, but only when more than one
     * distinct rule matched. When a single rule matched, its aggregate is always kept. The -1
     * aggregate is never touched.
     */
    private void processShowAllCheckTrue(List<LinkUpBillResult> linkUpBillResults, List<DecisionRule> ruleList, Map<LinkUpBillResult, List<Integer>> reduceEntryIndexMap) {
        if (!CollectionUtils.isEmpty(linkUpBillResults) && !CollectionUtils.isEmpty(ruleList)) {
            Map<DecisionRule, List<LinkUpBillResult>> map = new HashMap(linkUpBillResults.size());
            for (LinkUpBillResult linkUpBillResult : linkUpBillResults) {
                int index = linkUpBillResult.getMatchRule();
                if (index > -1) {
                    DecisionRule rule = ruleList.get(index);
                    List<LinkUpBillResult> list = map.get(rule);
                    if (list == null) {
                        list = new ArrayList(linkUpBillResults.size());
                        map.put(rule, list);
                    }
                    list.add(linkUpBillResult);
                }
            }
            if (map.size() > 1) {
                map.forEach((rule, dataList) -> {
                    if (rule.isShowAllCheckTrue()) {
                        for (LinkUpBillResult result : dataList) {
                            linkUpBillResults.remove(result);
                            reduceEntryIndexMap.remove(result);
                        }

                    }
                });

            }
        }
    }

    /**
     * Merges several hover results into one. It returns null when the list is empty or the first
     * result has no hover content.
     */
    private DecisionFrontEndResult reduceFrontEndResult(List<DecisionFrontEndResult> frontEndResultList) {
        if (frontEndResultList != null && !frontEndResultList.isEmpty()) {
            List<List<HoverContent>> hoverContentList = frontEndResultList.get(0) != null ? frontEndResultList.get(0).getHoverContent() : null;
            if (hoverContentList != null && !hoverContentList.isEmpty()) {
                DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
                List<HoverContent> titleList = frontEndResultList.get(0).getHoverContent().get(0);
                // Several results produce a table: the first result's title row, followed by row 1
                // of every result. Each result therefore needs a title row and a value row, as
                // buildFrontEndResult always provides.
                if (frontEndResultList.size() > 1) {
                    decisionFrontEndResult.setTableStyle(true);
                    decisionFrontEndResult.addHoverContent(titleList);

                    for (DecisionFrontEndResult result : frontEndResultList) {
                        List<HoverContent> valueList = result.getHoverContent().get(1);
                        decisionFrontEndResult.addHoverContent(valueList);
                    }
                } else {
                    // A single result is transposed into label and value rows. For example, titles
                    // [A, B] with values [a, b] become rows [A, a] and [B, b], and a shorter list
                    // is padded with a blank text.
                    int rowCount = titleList.size();
                    List<List<HoverContent>> dataList = frontEndResultList.get(0).getHoverContent();

                    for(int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
                        List<HoverContent> rowList = new ArrayList(rowCount);

                        for (List<HoverContent> hoverContents : dataList) {
                            HoverContent hc;
                            if (rowIndex >= hoverContents.size()) {
                                hc = HoverContent.createText(" ");
                            } else {
                                hc = hoverContents.get(rowIndex);
                            }
                            rowList.add(hc);
                        }
                        decisionFrontEndResult.addHoverContent(rowList);
                    }

                }
                return decisionFrontEndResult;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Runs the combined rule script for one file name. The name is exposed as the script variable
     * "filename", and the outcome is recorded the same way executeRule does. An unmatched name
     * either is dropped, when error tips are shown, or alarms with the NO_MATCH_RULE tip. A
     * matched name takes the rule's pass flag, status, name and deduction share.
     */
    private void executeCheckFileNameRule(String script, BigDecimal percent, String fileName, DynamicObject billObj,
                                          MainEntityType srcEntityType, AIAttachmentConfig aiAttachmentConfig,
                                          List<LinkUpBillResult> relationResultList, NumberIdMapping numberIdMapping) {
        String sourceEntity = srcEntityType.getName();
        ScriptLocaleFieldHandler localeFieldHandler = new ScriptLocaleFieldHandler();
        String localeScript = localeFieldHandler.processLocaleField(script, new String[] { sourceEntity }, billObj);
        Map<String, Object> ctx = new HashMap(1);
        ctx.put(sourceEntity + "_billObj", billObj);
        ctx.put("filename", fileName);
        SchemaExecutorLogger.info("check file name run script, script %s, param %s", new Object[] { localeScript, ctx });
        ScriptFormIdHandler.runScript(sourceEntity, sourceEntity, ctx, localeScript);
        Object matchRuleIndexObj = ctx.get("__MatchRuleIndex__");
        LinkUpBillResult result = new LinkUpBillResult();
        relationResultList.add(result);
        // The script context doubles as the hover data map. With a null template id, columns are
        // looked up by their raw property names, so a "filename" column reads the name set above.
        DecisionFrontEndResult decisionFrontEndResult = this.buildFrontEndResult(ctx, billObj, aiAttachmentConfig, srcEntityType, "", -1, null, numberIdMapping);
        BigDecimal deductPercent;
        if (matchRuleIndexObj == null) {
            ExceptionTip exceptionTip = this.matchExceptionTip(aiAttachmentConfig, ExceptionTipEnum.NO_MATCH_RULE);
            if (exceptionTip.getShowErrorTips()) {
                relationResultList.remove(result);
            } else {
                result.setStatus("alarming");
                result.setShowText(exceptionTip.achieveTipWords());
                result.setMatchRule(-1);
                deductPercent = this.deductionGrade.deductPercent(exceptionTip.getPercent(), percent);
                result.setDeductPercent(deductPercent);
                result.setFrontEndResult(decisionFrontEndResult);
            }
        } else {
            int matchRuleIndex = Integer.parseInt(matchRuleIndexObj.toString());
            DecisionRule decisionRule = aiAttachmentConfig.getRuleList().get(matchRuleIndex);
            result.setMatchRule(matchRuleIndex);
            result.setPass(decisionRule.isPass());
            result.setShowText(decisionRule.achieveName());
            result.setStatus(decisionRule.getDecisionStatus());
            if (!decisionRule.isPass()) {
                result.setFrontEndResult(decisionFrontEndResult);
            }
            deductPercent = this.deductionGrade.deductPercent(decisionRule.getDeductionGradePercent(), percent);
            result.setDeductPercent(deductPercent);
        }
    }

    /**
     * Builds a two-row hover table from the configured hover fields: a title row and a value row.
     * Source-bill fields come from the bill, and entry fields show the current row or a comma list
     * of all rows. Attachment fields come from the given data map, but only for the matching
     * template, or for filename columns. Without hover fields configured it returns null.
     */
    private DecisionFrontEndResult buildFrontEndResult(Map<String, Object> attachmentDataMapNew,
                                                       DynamicObject billObj, AIAttachmentConfig aiAttachmentConfig, MainEntityType srcEntityType, String entryName,
                                                       int entryIndex, Object templateId, NumberIdMapping numberIdMapping) {
        DecisionFrontEndConfig config = aiAttachmentConfig.getFrontEndConfig();
        List<DecisionFrontEndConfigField> showFieldList = config == null ? null : config.getHoverFieldContents();
        if (showFieldList != null && !showFieldList.isEmpty()) {
            DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
            HoverContent[] titles = new HoverContent[showFieldList.size()];
            int index = 0;
            List<HoverContent> fieldDataList = new ArrayList();

            for (DecisionFrontEndConfigField decisionFrontEndConfigField : showFieldList) {
                titles[index++] = HoverContent.createTitle(
                        StringUtils.isEmpty(decisionFrontEndConfigField.achieveDisplayName()) ? decisionFrontEndConfigField.getPropDisplayName() : decisionFrontEndConfigField.achieveDisplayName());
                String billType = decisionFrontEndConfigField.getBillType();
                // Source-bill fields are read from the bill object. Bill-number fields become
                // links and user fields become chat entries.
                if ("srcbill".equalsIgnoreCase(billType)) {
                    ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(billObj, decisionFrontEndConfigField.getPropName(), true);
                    IDataEntityProperty entityProperty = valueAndName.getEntityProperty();
                    Object value = valueAndName.getValue();
                    boolean isUser = valueAndName.isUser();
                    boolean isBill = !(srcEntityType instanceof BasedataEntityType);
                    boolean isBillNo = false;
                    if (isBill) {
                        BillEntityType billEntityType = (BillEntityType) srcEntityType;
                        isBillNo = decisionFrontEndConfigField.getPropName().equalsIgnoreCase(billEntityType.getBillNo());
                    }

                    String fieldEntryName = decisionFrontEndConfigField.getPropName().split("\\.")[0];
                    if (value != null) {
                        if (value instanceof List) {
                            List valueList = (List) value;
                            List refValueList = (List) valueAndName.getRefValue();
                            StringBuilder sb;
                            String content;
                            // When the field lives in the rule's entry, only the evaluated row's
                            // value is shown. entryIndex must then be a valid row, which holds
                            // because header rules pass entryName "".
                            if (entryName.equals(fieldEntryName)) {
                                Object itemValue = valueList.get(entryIndex);
                                Object formatValue = ExecutorHelper.tryToString(billObj, billObj, itemValue, entityProperty);
                                content = formatValue == null ? " " : formatValue.toString();
                                fieldDataList.add(isUser ? HoverContent.createChat(content, refValueList.get(entryIndex)) : (isBillNo ? HoverContent.createHref(content, billObj) : HoverContent.createText(content)));
                                continue;
                            }

                            // Fields from other entries show all rows joined by commas. For
                            // example, values 10 and 20 give "10,20", and an empty list gives "".
                            sb = new StringBuilder();
                            valueList.forEach((obj) -> {
                                Object formatValue = ExecutorHelper.tryToString(billObj, billObj, obj, entityProperty);
                                String itemContent = formatValue == null ? " " : formatValue.toString();
                                sb.append(itemContent).append(',');
                            });
                            content = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
                            fieldDataList.add(HoverContent.createText(content));
                            continue;
                        }

                        Object formatValue = ExecutorHelper.tryToString(billObj, billObj, value, entityProperty);
                        String content = formatValue == null ? " " : formatValue.toString();
                        fieldDataList.add(isBillNo ? HoverContent.createHref(content, billObj) : (isUser ? HoverContent.createChat(content, valueAndName.getRefValue()) : HoverContent.createText(content)));
                        continue;
                    }

                    fieldDataList.add(HoverContent.createText(" "));
                    continue;
                }

                // billType holds either "attachmentField" or a template id as stored in the
                // config. That id is translated to the current template id, or to "" when the
                // template no longer resolves.
                if (!billType.equals("attachmentField")) {
                    String templateNumber = numberIdMapping.getNumberByOldId(Long.valueOf(billType));
                    Object newTemplateId = numberIdMapping.getNewIdByNumber(templateNumber);
                    billType = newTemplateId == null ? "" : newTemplateId.toString();
                }

                // Columns from other templates stay blank for this attachment. filename columns
                // are always filled because every template data map carries them.
                if (!billType.equalsIgnoreCase(String.valueOf(templateId)) && !decisionFrontEndConfigField.getPropName().contains("filename")) {
                    SchemaExecutorLogger.info("value is null in attachment, field:" + decisionFrontEndConfigField.getPropName() + "billtype:" + billType + "templateId:" + templateId);
                    fieldDataList.add(HoverContent.createText(" "));
                } else {
                    // With a template id, the lookup key is qualified with that template's number
                    // in the same way processAttachmentData built its keys.
                    String fieldName = templateId == null ? decisionFrontEndConfigField.getPropName() : IDIStringUtils.buildTemplateField(numberIdMapping.getNumberByNewId(templateId), decisionFrontEndConfigField.getPropName());
                    Object fieldValue = attachmentDataMapNew.get(fieldName);
                    String content = fieldValue instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) fieldValue) : String.valueOf(fieldValue);
                    fieldDataList.add(HoverContent.createText(content));
                }
            }

            decisionFrontEndResult.addHoverContent(titles);
            decisionFrontEndResult.addHoverContent(fieldDataList);
            return decisionFrontEndResult;
        } else {
            return null;
        }
    }

    /**
     * The empty entry name stands for the bill header. validateMoreEntry and callers pass "" for
     * header-only scripts.
     */
    private boolean isHead(String entryName) {
        return "".equals(entryName);
    }

    /**
     * Returns the deduction share of one evaluated unit, as HUNDRED divided by the unit count, at
     * scale 6 and HALF_UP. Header scripts divide by the attachment count, e.g. 4 attachments give
     * HUNDRED/4. Entry scripts divide by attachments times entry rows, e.g. 3 attachments and 5
     * rows give HUNDRED/15. An empty entry gives ZEROED. When the start condition used the same
     * entry, only its matched rows count, e.g. 2 attachments and 4 matches give HUNDRED/8.
     */
    private BigDecimal calPercent(int attachmentSize, DynamicObject billObj, String entryName, String startConditionEntry, List<Integer> matchStartConditionEntryIndexList, @SuppressWarnings("unused")
    int noConfidenceCount) {
        int successCount = attachmentSize + noConfidenceCount;
        BigDecimal percent;
        if (this.isHead(entryName)) {
            percent = DecisionResult.HUNDRED.divide(BigDecimal.valueOf((long) successCount, 0), 6, RoundingMode.HALF_UP);
        } else if (!entryName.equals(startConditionEntry)) {
            int entryRowCount = billObj.getDynamicObjectCollection(entryName).size();
            if (entryRowCount == 0) {
                percent = DecisionResult.ZEROED;
            } else {
                percent = DecisionResult.HUNDRED.divide(BigDecimal.valueOf((long) successCount * (long) entryRowCount, 0), 6, RoundingMode.HALF_UP);
            }
        } else {
            percent = DecisionResult.HUNDRED.divide(BigDecimal.valueOf((long) successCount * (long) matchStartConditionEntryIndexList.size(), 0), 6, RoundingMode.HALF_UP);
        }
        return percent;
    }

    /**
     * Reports the NOEXISTS tip. When error tips are shown, the status is empty and nothing is
     * deducted; otherwise the status alarms and the tip percent is deducted. The text always reads
     * "<decision name>：<tip words>".
     */
    private void noExistsAttachmentException(AIAttachmentConfig aiAttachmentConfig, DecisionResult decisionResult) {
        ExceptionTip noExistsTip = this.matchExceptionTip(aiAttachmentConfig, ExceptionTipEnum.NOEXISTS);
        decisionResult.setStatus(noExistsTip.getShowErrorTips() ? "empty" : "alarming");
        decisionResult.setShowText(
                decisionResult.getDecision().getName() + "：" + noExistsTip.achieveTipWords());
        this.deductionGrade.deduct(noExistsTip.getShowErrorTips() ? 0 : noExistsTip.getPercent());
    }

    /**
     * Evaluates the start condition by wrapping it in a generated loop over the entry rows. The
     * loop adds each matching row index i to matchStartConditionEntryIndexList, which the caller
     * passes in empty. It returns whether anything matched, and true when no condition is
     * configured.
     */
    private boolean canStart(AIAttachmentConfig aiAttachmentConfig, Map<String, Object> ctx, DynamicObjectType mainType,
                             List<Integer> matchStartConditionEntryIndexList, String entryName) {
        if (aiAttachmentConfig.getStartCondition() != null && StringUtils.isNotEmpty(aiAttachmentConfig.getStartCondition().getScript())) {
            String entityType = mainType.getName();
            IDICondition condition = aiAttachmentConfig.getStartCondition();
            String script = condition.getScript();
            DynamicObject bizObj = (DynamicObject) ctx.get(entityType + "_billObj");
            // A header-only condition still runs the loop once, with rowSize 1, so the same
            // generated script covers both cases.
            int sourceEntrySize = StringUtils.isEmpty(entryName) ? 1 : bizObj.getDynamicObjectCollection(entryName).size();
            ctx.put("rowSize", sourceEntrySize);
            ctx.put("__matchEntryIndexList__", matchStartConditionEntryIndexList);
            ScriptLocaleFieldHandler scriptLocaleFieldHandler = new ScriptLocaleFieldHandler();
            String localeScript = scriptLocaleFieldHandler.processLocaleField(script, new String[] { entityType }, bizObj);
            String entryScript = ScriptUtils.supportEntryPropertyStringIndex(mainType, localeScript, "i");
            // For a 3-row entry where rows 0 and 2 satisfy the condition, the loop leaves [0, 2]
            // in the list.
            String ifStem = "if(%s){\n  __matchEntryIndexList__.add(i);\n}";
            String ifScript = String.format(ifStem, entryScript);
            String forStem = "for(var i=0; i<rowSize; i++){\n%s}";
            String forScript = String.format(forStem, ifScript);
            ScriptFormIdHandler.runScript(entityType, null, ctx, forScript);
            boolean matchData = !matchStartConditionEntryIndexList.isEmpty();
            // For a header condition, the index list is only a match flag. It is cleared so that
            // it never restricts entry-row iteration later.
            if (StringUtils.isEmpty(entryName)) {
                matchStartConditionEntryIndexList.clear();
            }
            return matchData;

        } else {
            return true;
        }
    }

    /**
     * Returns the configured exception tip for the given case. It throws an AITipException when no
     * tips are configured at all, or when none matches the case, naming the case in the message.
     */
    private ExceptionTip matchExceptionTip(AIAttachmentConfig attachmentConfig, ExceptionTipEnum tipEnum) {
        List<ExceptionTip> exceptionTipList = attachmentConfig.getExceptionTipList();
        if (exceptionTipList != null && !exceptionTipList.isEmpty()) {
            Optional<ExceptionTip> matException = exceptionTipList.stream().filter((tip) -> {
                return tip.getExceptionTipItem() == tipEnum;
            }).findAny();
            if (matException.isPresent()) {
                return matException.get();
            } else {
                String templateStr = ResManager.loadKDString("未配置%s异常情况处理信息", "AttachmentExecutor_8", "data-idi-core", new Object[0]);
                String error = String.format(templateStr, tipEnum.convertDescription());
                throw new AITipException(error);
            }
        } else {
            throw new AITipException(ResManager.loadKDString("未配置异常情况处理信息", "AttachmentExecutor_7",
                "data-idi-core", new Object[0]));
        }
    }

    /**
     * Handles a bill that fails the start condition, using the NO_MATCH_START tip. Shown error
     * tips give status empty with no deduction; otherwise the status alarms, the tip percent is
     * deducted and the tip words are shown. The deduct percent is set here because execute returns
     * this result directly.
     */
    private DecisionResult notMatchStartCondition(AIAttachmentConfig aiAttachmentConfig, DecisionResult decisionResult) {
        ExceptionTip et = this.matchExceptionTip(aiAttachmentConfig, ExceptionTipEnum.NO_MATCH_START);
        if (et.getShowErrorTips()) {
            decisionResult.setStatus("empty");
            this.deductionGrade.deduct(0);
        } else {
            decisionResult.setStatus("alarming");
            this.deductionGrade.deduct(et.getPercent());
            decisionResult.setShowText(et.achieveTipWords());
        }
        decisionResult.setDeductPercent(this.deductionGrade.getValue());
        return decisionResult;
    }



    /**
     * Creates a new request context through RequestContext.create(true) and copies the identity,
     * session, tenant, client and transaction values of rc into it. userId replaces the user, and
     * a blank userId keeps rc's user. A null rc leaves the new context as created.
     */
    public static RequestContext copyRequestContext(RequestContext rc, String userId) {
    	RequestContext copy = RequestContext.create(true);
    	if (rc != null) {
    		userId = org.apache.commons.lang3.StringUtils.isBlank(userId) ? rc.getUserId() : userId;
    		copy.setUserId(userId);
    		copy.setRequestId(rc.getRequestId());
    		copy.setTraceId(rc.getTraceId());
    		copy.setSandboxId(rc.getSandboxId());
    		copy.setClient(rc.getClient());
    		copy.setUserAgent(rc.getUserAgent());
    		copy.setGlobalSessionId(rc.getGlobalSessionId());
    		copy.setLocalSessionId(rc.getLocalSessionId());
    		copy.setTenantId(rc.getTenantId());
    		copy.setTenantCode(rc.getTenantCode());
    		copy.setOrgId(rc.getOrgId());
    		copy.setUserName(rc.getUserName());
    		copy.setUserOpenId(rc.getUserOpenId());
    		copy.setUserType(rc.getUserType());
    		copy.setClientFullContextPath(rc.getClientFullContextPath());
    		copy.setClientContextPath(rc.getClientContextPath());
    		copy.setClientUrl(rc.getClientUrl());
    		copy.setLang(rc.getLang());
    		copy.setTenantInfo(rc.getTenantInfo());
    		copy.setLoginIP(rc.getLoginIP());
    		copy.setLoginTime(rc.getLoginTime());
    		copy.setDebugInfo(rc.getDebugInfo());
    		copy.setYzjAppId(rc.getYzjAppId());
    		copy.setYzjAppTicket(rc.getYzjAppTicket());
    		copy.setAccountId(rc.getAccountId());
    		copy.setUid(rc.getUid());
    		copy.setTccTransactionId(rc.getTccTransactionId());
    		copy.setTccBranchId(rc.getTccBranchId());
    		copy.setAccCompanyId(rc.getAccCompanyId());
    		copy.setApi3rdAppId(rc.getApi3rdAppId());
    		copy.setBizPartnerId(rc.getBizPartnerId());
    		copy.setAuthType(rc.getAuthType());
    	}
    	return copy;
    }
}
