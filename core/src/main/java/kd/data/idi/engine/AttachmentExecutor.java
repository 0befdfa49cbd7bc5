/*
 * Judges a bill by its attachments. execute checks the start condition, gets the attachment list
 * from the service chosen by the check method, then runs either checkExists or checkFileName.
 * checkExists only needs the list to be non-empty. checkFileName runs the rule script once per
 * attachment and reads back which rule matched. Each attachment is scored against an equal share
 * of the total. Results are then merged per rule by reduceResult, and the per-attachment hover
 * content is merged by reduceFrontEndResult. The deductionGrade field is shared by these methods
 * and recreated on every execute, so one instance must not run two executes at once.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.data.idi.model.BaseHighLight;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndConfigField;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.attachment.AttachmentConfig;
import kd.data.idi.data.attachment.CheckAttachmentTypeEnum;
import kd.data.idi.data.attachment.ExceptionTip;
import kd.data.idi.data.attachment.ExceptionTipEnum;
import kd.data.idi.engine.attachment.Attachment;
import kd.data.idi.engine.attachment.AttachmentServiceFactory;
import kd.data.idi.engine.attachment.IAttachmentService;
import kd.data.idi.util.HighLightBuilder;

/**
 * 附件检查：通过附件服务查询单据的附件，检查附件是否存在（CHECKEXISTS）或按规则检查附件名称（CHECKFILENAME，
 * 规则脚本中以filename引用文件名）。名称检查每个附件占满分的相同份额，结果按命中的规则合并，每个规则一条
 */
public class AttachmentExecutor extends SelfBillDecisionExecutor {

    /**
     * Collects the deductions of the current execute. It is set there before any helper runs, and
     * its final value becomes the result's deduct percent.
     */
    private DeductionGrade deductionGrade = null;

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        AttachmentConfig attachmentConfig = decision.getAttachmentConfig();
        // No attachment config means no result at all.
        if (attachmentConfig == null) {
            return null;
        }
        deductionGrade = new DeductionGrade(context);
        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        // A failed start condition is handled through the configured NO_MATCH_START tip, which may
        // alarm and deduct instead of just skipping.
        if (!DecisionStartCondition.canStart(attachmentConfig.getStartCondition(), billObj, new HashSet<>(10)).getKey()) {
            return notMatchStartCondition(attachmentConfig, decisionResult);
        }
        String billType = billObj.getDynamicObjectType().getName();
        MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(billType);
        IAttachmentService attachmentService = AttachmentServiceFactory.getServiceInstance(attachmentConfig.getCheckMethod());
        // The primary key goes through its string form into a Long, so a non-numeric key throws
        // NumberFormatException here.
        List<Attachment> attachmentList = attachmentService.queryAttachmentInfo(Long.valueOf(String.valueOf(billObj.getPkValue())),
                billType, false);
        // Any other check type, including null, stops the decision with a business error.
        if (CheckAttachmentTypeEnum.CHECKEXISTS == attachmentConfig.getCheckType()) {
            checkExists(attachmentList, decisionResult, attachmentConfig, billObj, srcEntityType, context.isNeedHighLight());
        } else if (CheckAttachmentTypeEnum.CHECKFILENAME == attachmentConfig.getCheckType()) {
            checkFileName(attachmentList, decisionResult, attachmentConfig, billObj, srcEntityType, context.isNeedHighLight());
        } else {
            throw new KDBizException(ResManager.loadKDString("不支持检查类型或检查类型为空", "AttachmentExecutor_0", "data-idi-core"));
        }
        // This is read after the check so that it reflects whatever the chosen check deducted.
        decisionResult.setDeductPercent(deductionGrade.getValue());
        return decisionResult;
    }

    /**
     * Passes when at least one attachment exists. Hover content from all attachments is merged
     * into one, and highlights cover the attachment panels found in the list.
     */
    private void checkExists(List<Attachment> attachmentList, DecisionResult decisionResult, AttachmentConfig attachmentConfig,
            DynamicObject billObj, MainEntityType srcEntityType, boolean needHighLight) {
        // No attachments: alarming with a full deduction, and no hover or highlight is built.
        if (attachmentList.isEmpty()) {
            decisionResult.setStatus("alarming");
            decisionResult.setShowText(attachmentConfig.achieveNotExistWords());
            deductionGrade.deduct(100);
            return;
        }
        decisionResult.setStatus("green");
        decisionResult.setShowText(attachmentConfig.achieveExistWords());
        deductionGrade.deduct(0);
        List<DecisionFrontEndResult> frontEndResultList = new ArrayList<>(attachmentList.size());
        for (Attachment attachment : attachmentList) {
            // buildFrontEndResult returns null when no hover fields are configured. The list may
            // then stay empty, and the merged hover becomes null.
            DecisionFrontEndResult frontEndResult = buildFrontEndResult(attachmentConfig, billObj, attachment.getFileName());
            if (frontEndResult != null) {
                frontEndResultList.add(frontEndResult);
            }
        }
        decisionResult.setFrontEndResult(reduceFrontEndResult(frontEndResultList));
        if (needHighLight) {
            List<BaseHighLight> allHighLightList = new ArrayList<>(5);
            // No rule applies to an existence check, so Integer.MAX_VALUE and an empty script
            // stand in for the rule index and rule script.
            new HighLightBuilder().buildAttachmentHighLight(Integer.MAX_VALUE, "", srcEntityType.getName(), srcEntityType, null,
                    allHighLightList, panelKeys(attachmentList));
            decisionResult.setHighLightList(allHighLightList);
        }
    }

    private void checkFileName(List<Attachment> attachmentList, DecisionResult decisionResult, AttachmentConfig attachmentConfig,
            DynamicObject billObj, MainEntityType srcEntityType, boolean needHighLight) {
        // No attachments: the NOEXISTS tip decides the outcome. If it only shows tips, the status
        // is empty with no deduction; otherwise it is alarming with the tip's percent. The
        // decision name prefixes the text.
        if (attachmentList.isEmpty()) {
            ExceptionTip noExistsTip = matchExceptionTip(attachmentConfig, ExceptionTipEnum.NOEXISTS);
            decisionResult.setStatus(noExistsTip.getShowErrorTips() ? "empty" : "alarming");
            decisionResult.setShowText(decisionResult.getDecision().getName() + "：" + noExistsTip.achieveTipWords());
            deductionGrade.deduct(noExistsTip.getShowErrorTips() ? 0 : noExistsTip.getPercent());
            return;
        }
        // Rules are required only once attachments exist; a bill without attachments has already
        // returned through the NOEXISTS tip.
        List<DecisionRule> ruleList = attachmentConfig.getRuleList();
        if (ruleList == null || ruleList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("检查附件内容检查未配置检查规则", "AttachmentExecutor_2", "data-idi-core"));
        }
        String sourceEntity = srcEntityType.getName();
        // All rules are combined into one script, and locale fields of the source entity are
        // resolved against this bill once, before the loop. The same script then runs for every
        // attachment.
        String localeScript = new ScriptLocaleFieldHandler().processLocaleField(buildScript(ruleList), new String[]{sourceEntity},
                billObj);
        // Each attachment's share is HUNDRED divided by the attachment count, rounded half-up to
        // six decimals: if HUNDRED is 100, 3 attachments get 33.333333 each.
        BigDecimal percent = DecisionResult.HUNDRED.divide(BigDecimal.valueOf(attachmentList.size()), 6, RoundingMode.HALF_UP);
        List<LinkUpBillResult> relationResultList = new ArrayList<>(attachmentList.size());
        for (Attachment attachment : attachmentList) {
            // A fresh context per attachment keeps one attachment's match index from leaking into
            // the next. The bill goes in under the entity name plus _billObj, and the file name
            // under filename.
            Map<String, Object> ctx = new HashMap<>(2);
            ctx.put(sourceEntity + "_billObj", billObj);
            ctx.put("filename", attachment.getFileName());
            ScriptFormIdHandler.runScript(sourceEntity, null, ctx, localeScript);
            // The script reports the matched rule by setting __MatchRuleIndex__; if the key is
            // absent, no rule matched.
            Object matchRuleIndexObj = ctx.get("__MatchRuleIndex__");
            LinkUpBillResult result = new LinkUpBillResult();
            DecisionFrontEndResult frontEndResult = buildFrontEndResult(attachmentConfig, billObj, attachment.getFileName());
            if (matchRuleIndexObj == null) {
                ExceptionTip exceptionTip = matchExceptionTip(attachmentConfig, ExceptionTipEnum.NO_MATCH_RULE);
                // When the NO_MATCH_RULE tip only shows tips, the attachment is left out entirely,
                // with no result and no deduction.
                if (exceptionTip.getShowErrorTips()) {
                    continue;
                }
                result.setStatus("alarming");
                result.setShowText(exceptionTip.achieveTipWords());
                result.setDeductPercent(deductionGrade.deductPercent(exceptionTip.getPercent(), percent));
                // The matchRule of this unmatched result is never set, so it keeps its default.
                // reduceResult and the highlight loop treat -1 as meaning no rule.
                result.setFrontEndResult(frontEndResult);
            } else {
                // The index is parsed from its string form and used directly as a position in
                // ruleList.
                int matchRuleIndex = Integer.parseInt(matchRuleIndexObj.toString());
                DecisionRule decisionRule = ruleList.get(matchRuleIndex);
                result.setMatchRule(matchRuleIndex);
                result.setPass(decisionRule.isPass());
                result.setShowText(decisionRule.achieveName());
                result.setStatus(decisionRule.getDecisionStatus());
                result.setDeductPercent(deductionGrade.deductPercent(decisionRule.getDeductionGradePercent(), percent));
                // Only failing attachments get hover content; passing ones still count toward
                // their rule's deduction.
                if (!decisionRule.isPass()) {
                    result.setFrontEndResult(frontEndResult);
                }
            }
            relationResultList.add(result);
        }
        // When no merged result remains, for instance because every attachment was skipped by a
        // show-only tip, the status becomes empty.
        List<LinkUpBillResult> resultList = reduceResult(relationResultList, attachmentConfig);
        if (resultList.isEmpty()) {
            decisionResult.setStatus("empty");
        }
        if (needHighLight) {
            String[] panelKeys = panelKeys(attachmentList);
            List<BaseHighLight> allHighLightList = new ArrayList<>(5);
            for (LinkUpBillResult result : resultList) {
                // Only results tied to a rule get highlights, and a rule without a script is
                // highlighted with an empty script.
                if (result.getMatchRule() != -1) {
                    DecisionRule decisionRule = ruleList.get(result.getMatchRule());
                    new HighLightBuilder().buildAttachmentHighLight(result.getMatchRule(),
                            decisionRule.getRule() == null ? "" : decisionRule.getRule().getScript(), sourceEntity, srcEntityType,
                            new ArrayList<>(0), allHighLightList, panelKeys);
                }
            }
            if (!allHighLightList.isEmpty()) {
                decisionResult.setHighLightList(allHighLightList);
            }
        }
        decisionResult.setAttachmentResults(resultList);
    }

    /**
     * 按命中的规则合并各附件的结果：扣分累加，悬浮内容合并为表格；需要时去掉"全部检查通过时展示"的规则
     */
    private List<LinkUpBillResult> reduceResult(List<LinkUpBillResult> relationResultList, AttachmentConfig attachmentConfig) {
        // The LinkedHashMap keeps the groups in the order their rules were first hit by the
        // attachments.
        Map<Integer, List<LinkUpBillResult>> ruleResultMap = new LinkedHashMap<>(4);
        for (LinkUpBillResult result : relationResultList) {
            ruleResultMap.computeIfAbsent(result.getMatchRule(), k -> new ArrayList<>(4)).add(result);
        }
        List<LinkUpBillResult> ruleResultList = new ArrayList<>(ruleResultMap.size());
        for (Map.Entry<Integer, List<LinkUpBillResult>> entry : ruleResultMap.entrySet()) {
            // Pass flag, status and text come from the group's first result, and the deductions of
            // all its results are added up, e.g. two attachments at 25 each give 50.
            LinkUpBillResult template = entry.getValue().get(0);
            LinkUpBillResult ruleResult = new LinkUpBillResult();
            ruleResult.setMatchRule(entry.getKey());
            ruleResult.setPass(template.isPass());
            ruleResult.setStatus(template.getStatus());
            ruleResult.setShowText(template.getShowText());
            List<DecisionFrontEndResult> frontEndResultList = new ArrayList<>(entry.getValue().size());
            for (LinkUpBillResult result : entry.getValue()) {
                ruleResult.addDeductPercent(result.getDeductPercent());
                if (result.getFrontEndResult() != null) {
                    frontEndResultList.add(result.getFrontEndResult());
                }
            }
            ruleResult.setFrontEndResult(reduceFrontEndResult(frontEndResultList));
            ruleResultList.add(ruleResult);
        }
        // 命中多个规则时，去掉全部检查通过时才展示的规则
        ruleResultMap.remove(-1);
        // Key -1 is removed only from the map, so the count covers real rules. For example,
        // results for rule 0, rule 2 and no match give a size of 2 and the filter applies.
        // Unmatched results themselves are never removed from the list.
        if (attachmentConfig.isNeedShowAllCheckTrue() && ruleResultMap.size() > 1) {
            ruleResultList.removeIf(result -> result.getMatchRule() > -1
                    && attachmentConfig.getRuleList().get(result.getMatchRule()).isShowAllCheckTrue());
        }
        return ruleResultList;
    }

    /**
     * 一个附件的悬浮内容：第一行为展示字段的名称，第二行为值。本单字段取单据的值（分录字段各行以","相连），附件字段filename取文件名
     */
    private DecisionFrontEndResult buildFrontEndResult(AttachmentConfig attachmentConfig, DynamicObject billObj, String fileName) {
        // With no hover fields configured this returns null, and callers skip it.
        List<DecisionFrontEndConfigField> showFieldList = attachmentConfig.getFrontEndConfig() == null ? null
                : attachmentConfig.getFrontEndConfig().getHoverFieldContents();
        if (showFieldList == null || showFieldList.isEmpty()) {
            return null;
        }
        List<HoverContent> titles = new ArrayList<>(showFieldList.size());
        List<HoverContent> values = new ArrayList<>(showFieldList.size());
        for (DecisionFrontEndConfigField field : showFieldList) {
            // The configured display name wins; the property's own display name is the fallback
            // when it is empty.
            titles.add(HoverContent.createTitle(StringUtils.isEmpty(field.achieveDisplayName()) ? field.getPropDisplayName()
                    : field.achieveDisplayName()));
            // Fields that belong neither to the source bill nor to filename keep a single space.
            String content = " ";
            if ("srcbill".equalsIgnoreCase(field.getBillType())) {
                ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(billObj, field.getPropName(), true);
                // An entry field yields one value per row, which are joined with commas, e.g. rows
                // A, B, C give "A,B,C"; a null text becomes a space.
                List<?> valueList = valueAndName.getValue() instanceof List ? (List<?>) valueAndName.getValue()
                        : Collections.singletonList(valueAndName.getValue());
                StringBuilder sb = new StringBuilder();
                for (Object value : valueList) {
                    Object text = ExecutorHelper.tryToString(billObj, billObj, value, valueAndName.getEntityProperty());
                    sb.append(sb.length() > 0 ? "," : "").append(text == null ? " " : text);
                }
                content = sb.toString();
            } else if ("filename".equals(field.getPropName())) {
                content = fileName;
            }
            values.add(HoverContent.createText(content));
        }
        DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
        frontEndResult.addHoverContent(titles);
        frontEndResult.addHoverContent(values);
        return frontEndResult;
    }

    /**
     * 合并悬浮内容：一个时每行为[名称, 值]，多个时为表格，第一行为名称，每个一行
     */
    private DecisionFrontEndResult reduceFrontEndResult(List<DecisionFrontEndResult> frontEndResultList) {
        // Every input must hold a title row and a value row as built above. Titles come from the
        // first input only, so all inputs must share the same fields.
        if (frontEndResultList.isEmpty()) {
            return null;
        }
        DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
        List<HoverContent> titleList = frontEndResultList.get(0).getHoverContent().get(0);
        if (frontEndResultList.size() > 1) {
            decisionFrontEndResult.setTableStyle(true);
            decisionFrontEndResult.addHoverContent(titleList);
            for (DecisionFrontEndResult result : frontEndResultList) {
                decisionFrontEndResult.addHoverContent(result.getHoverContent().get(1));
            }
        } else {
            List<HoverContent> valueList = frontEndResultList.get(0).getHoverContent().get(1);
            for (int index = 0; index < titleList.size(); index++) {
                decisionFrontEndResult.addHoverContent(titleList.get(index), valueList.get(index));
            }
        }
        return decisionFrontEndResult;
    }

    /**
     * Collects distinct non-empty panel names in first-seen order; the array may be empty.
     */
    private String[] panelKeys(List<Attachment> attachmentList) {
        Set<String> panelKeySet = new LinkedHashSet<>(2);
        for (Attachment attachment : attachmentList) {
            if (StringUtils.isNotEmpty(attachment.getAttachmentPanelName())) {
                panelKeySet.add(attachment.getAttachmentPanelName());
            }
        }
        return panelKeySet.toArray(new String[0]);
    }

    /**
     * Returns the first tip configured for the given case. A missing tip list, or no entry for
     * that case, raises a business error, so this never returns null.
     */
    private ExceptionTip matchExceptionTip(AttachmentConfig attachmentConfig, ExceptionTipEnum tipEnum) {
        List<ExceptionTip> exceptionTipList = attachmentConfig.getExceptionTipList();
        if (exceptionTipList == null || exceptionTipList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未配置异常情况处理信息", "AttachmentExecutor_7", "data-idi-core"));
        }
        for (ExceptionTip exceptionTip : exceptionTipList) {
            if (exceptionTip.getExceptionTipItem() == tipEnum) {
                return exceptionTip;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("未配置%s异常情况处理信息", "AttachmentExecutor_8", "data-idi-core"),
                tipEnum.convertDescription()));
    }

    /**
     * 不满足启动条件：按异常情况处理，只提示时为empty、不扣分，否则告警并扣分
     */
    private DecisionResult notMatchStartCondition(AttachmentConfig attachmentConfig, DecisionResult decisionResult) {
        ExceptionTip exceptionTip = matchExceptionTip(attachmentConfig, ExceptionTipEnum.NO_MATCH_START);
        // The show-only case returns what notStarted builds from the decision and the shared
        // deduction grade, and the prepared decisionResult is not used.
        if (exceptionTip.getShowErrorTips()) {
            return DecisionStartCondition.notStarted(decisionResult.getDecision(), deductionGrade);
        }
        decisionResult.setStatus("alarming");
        decisionResult.setShowText(exceptionTip.achieveTipWords());
        deductionGrade.deduct(exceptionTip.getPercent());
        decisionResult.setDeductPercent(deductionGrade.getValue());
        return decisionResult;
    }
}
