/*
 * Builds the statistics view of one schema insight result: the per-item body comes from
 * IDISchemaResultPCDataConvert, and this class adds a header status text, a pass summary,
 * per-status counts, an AI-check error code and a custom panel label and icon. Callers set the
 * status filter, AI filter and header popover through the constructors, and the adjust settings
 * through the setters, before calling convertObject. The adjust map is shared: it is forwarded to
 * the PC converter and also read here, so manual adjustments change the pass verdicts. A score
 * below -1 marks a result that is still loading, and then the summary and AI-check maps stay
 * empty.
 */
package kd.data.idi.dataconverter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.GradeItem;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;
import kd.data.idi.util.SchemaExeResultHelper;

public class IDISchemaResultStatisticDataConvert extends IDISchemaResultDataConvert {
	/**
	 * Selects the filter built by createStatusFilter; "total" and any unrecognised value produce
	 * no filter (null).
	 */
	private String statusType="total";
	/**
	 * Forwarded unchanged to the PC converter; not read anywhere else in this class.
	 */
	private boolean filterAI=false;
	/**
	 * When true, non-score schemas with an enabled AI attachment decision get a "headPopover"
	 * entry holding both sub-verdicts.
	 */
	private boolean needHeadPopover=false;

	private boolean adjustEnabled = false;
	private boolean reasonRequired = false;
	private boolean adjustReadonly = false;
	/**
	 * Keyed by SchemaExeResultHelper.buildAdjustResultKey strings; only element 0 of each array is
	 * read here, as the adjustment status. It may stay null, meaning no adjustments.
	 */
	private Map<String, String[]> adjustMap;
	public void setAdjustMap(Map<String, String[]> adjustMap) {
		this.adjustMap = adjustMap;
	}
	public void setAdjustEnabled(boolean adjustEnabled) {
		this.adjustEnabled = adjustEnabled;
	}
	public void setReasonRequired(boolean reasonRequired) {
		this.reasonRequired = reasonRequired;
	}
	public void setAdjustReadonly(boolean adjustReadonly) {
		this.adjustReadonly = adjustReadonly;
	}
	public IDISchemaResultStatisticDataConvert() {
		super();
	}
	/**
	 * A null or empty statusType keeps "total" and a null filterAI keeps false, so partial
	 * arguments fall back to the field defaults.
	 */
	public IDISchemaResultStatisticDataConvert(String statusType, Boolean filterAI) {
		super();
		if(StringUtils.isNotEmpty(statusType)){
			this.statusType=statusType;
		}
		if(filterAI!=null) {
			this.filterAI=filterAI;
		}
	}
	public IDISchemaResultStatisticDataConvert(boolean needHeadPopover) {
		super();
		this.needHeadPopover = needHeadPopover;
	}
	/**
	 * Same defaulting as the two-argument constructor, plus the popover flag.
	 */
	public IDISchemaResultStatisticDataConvert(String statusType, Boolean filterAI,boolean needHeadPopover) {
		super();
		if(StringUtils.isNotEmpty(statusType)){
			this.statusType=statusType;
		}
		if(filterAI!=null) {
			this.filterAI=filterAI;
		}
		this.needHeadPopover = needHeadPopover;
	}

	@Override
	public Map<String, Object> convertObject(SchemaResult result, Schema schema) {
		// The adjust settings are copied into the PC converter before its convertObject runs; the
		// keys put afterwards overwrite any same-named keys it returned.
		IDISchemaResultPCDataConvert pcDataConvert = new IDISchemaResultPCDataConvert(createStatusFilter(),filterAI);
		pcDataConvert.setAdjustEnabled(adjustEnabled);
		pcDataConvert.setReasonRequired(reasonRequired);
		pcDataConvert.setAdjustReadonly(adjustReadonly);
		pcDataConvert.setAdjustMap(adjustMap);
		Map<String,Object> baseResultMap =  pcDataConvert.convertObject(result, schema);
		//头部数据
		String schemaResultStatus = result.getStatus();
		// getErrorSchemaText comes from the parent converter; while the score is below -1 the
		// loading text is shown instead.
		baseResultMap.put("statusDesc", result.getScore()<-1 ? ResManager.loadKDString("洞察结果加载中……", "IDISchemaResultPCDataConvert_18", "data-idi-core", new Object[0]):getErrorSchemaText("", schemaResultStatus));
		Map<String, Object> statisticMap = statisticDecision(result, schema);
		baseResultMap.put("aiResult", statisticMap);
		Map<String, Object> aiAuditElementMap = aiAuditElement(result, schema);
		baseResultMap.put("aiAuditElement", aiAuditElementMap);
		Map<String, String> favts = createFavtsInfo();
		baseResultMap.put("favts", favts);
		return baseResultMap;
	}

	/**
	 * Reads the panel customisation table; favts gets "image" and "name" when a row exists,
	 * otherwise only "constant" with the default smart-audit-advice label.
	 */
	private Map<String, String> createFavtsInfo() {
		Map<String, String> favts = new HashMap<>(2);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryFavtsInfo", "idi_aiauditcustom",
				"name,picture", null, null)) {
			if (dataSet != null) {
			    int rowCount = 0;
				// All rows are iterated before the count check, so with several rows each
				// overwrites the previous values and the exception then discards them.
				for (Row row : dataSet) {
				    rowCount++;
					String image = row.getString("picture");
					// 图片超链接
					if (!image.startsWith("http")) {
						image = UrlService.getImageFullUrl(image);
					}
					favts.put("image", image);
					// A full-width colon is appended so the name reads as a label, e.g. "Audit"
					// becomes "Audit：".
					favts.put("name", row.getString("name") + "：");
				}
				// Two or more rows make convertObject itself throw KDBizException, with the same
				// message key as the save validator.
				if(rowCount>1) {
                    throw new KDBizException(
                        ResManager.loadKDString("仅支持保存一条数据。",
                            "IDIAIAuditCustomSaveOrNewValidator_0",
                            "data-idi-opplugin", new Object[0]));
                }
			}
		}
		if(favts.isEmpty()) {
			favts.put("constant", ResManager.loadKDString("智审建议：", "AISmartPanelPlugin_0", "bos-ext-data", new Object[0]));
		}
		return favts;
	}

	/**
	 * Returns null for "total" and for unknown types. Each predicate ignores case, and "green"
	 * also accepts "normal".
	 */
	private Function<String, Boolean> createStatusFilter(){
		Function<String,Boolean> filter = null;
		switch (statusType){
			case "total":
				break;
			case "green":
				filter=new Function<String,Boolean>(){
					@Override
					public Boolean apply(String status) {
						return "green".equalsIgnoreCase(status) || "normal".equalsIgnoreCase(status);
					}
				};
				break;
			case "alarm":
				filter=new Function<String,Boolean>(){
					@Override
					public Boolean apply(String status) {
						return "alarming".equalsIgnoreCase(status);
					}
				};
				break;
			case "warn":
				filter=new Function<String,Boolean>(){
					@Override
					public Boolean apply(String status) {
						// Status values use the spelling "warnning", the same one statistic()
						// switches on.
						return "warnning".equalsIgnoreCase(status);
					}
				};
				break;
			case "other":
				filter=new Function<String,Boolean>(){
					@Override
					public Boolean apply(String status) {
						return "none".equalsIgnoreCase(status);
					}
				};
				break;
			default:
				break;
		}
		return filter;
	}

	/**
	 * Reports whether AI attachment checks could run: code "0000" with an empty msg by default,
	 * "1002" when a check's text equals the missing-AI-licence message, "2001" when it equals the
	 * decision name, a colon and the AI-exception message. Only AI attachment decisions with
	 * status "none" are inspected, and a later match overwrites an earlier one, so the last such
	 * decision decides the code.
	 */
	private Map<String,Object> aiAuditElement(SchemaResult result, Schema schema){
		Map<String, Object> aiAuditElementMap = new HashMap<>(2);
		// While loading or without a schema the map has no "code" key at all.
		if(schema==null || result.getScore()<-1){
			return aiAuditElementMap;
		}
		//code 0000：正常，1002：没有AI许可，2001：AI检查异常
		String code = "0000";
		String msg ="";
		String errorMessage=ResManager.loadKDString("AI检查异常", "SchemaExecutor_4", "data-idi-core", new Object[0]);

		if(CollectionUtils.isNotEmpty(result.getAreaResults())){
			String aiExeException=ResManager.loadKDString("AI检查异常", "SchemaExecutor_4", "data-idi-core", new Object[0]);
			String aiLicense=ResManager.loadKDString("没有“AI开发平台”许可，请联系管理员。", "AIAttachmentExecutor_1", "data-idi-core", new Object[0]);
			for (AreaResult areaResult : result.getAreaResults()) {
				List<DecisionResult> decisionResults = areaResult.getDecisionResults();
				if (CollectionUtils.isEmpty(decisionResults)) {
					continue;
				}

				for (DecisionResult decisionResult : decisionResults) {
					if (decisionResult == null || decisionResult.getDecision()==null) {
						continue;
					}
					String matchType = decisionResult.getDecision().getMatchType();
					String matchTypeMessage = decisionResult.getDecision().getName() + ":";

					if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
						String status = decisionResult.getStatus();
						if ("none".equalsIgnoreCase(status)) {
							String showText = decisionResult.getShowText();
							// The expected text is the decision name plus a colon plus the
							// exception message, e.g. "Receipt check:" followed by the message.
							String aiExeExceptionMsg = matchTypeMessage + aiExeException;
							if(StringUtils.isNotEmpty(showText)){
								if(aiLicense.equalsIgnoreCase(showText)){
									code = "1002";
									msg =showText;
								}else if(aiExeExceptionMsg.equalsIgnoreCase(showText)){
									code = "2001";
									msg= showText;
								}
							}
						}
					}
				}
			}
		}
		aiAuditElementMap.put("code", code);
		aiAuditElementMap.put("msg", msg);
		return aiAuditElementMap;
	}

	/**
	 * 汇总通过情况，并按状态（通过、异常、风险、其他）统计决策结果
	 */
	private Map<String, Object> statisticDecision(SchemaResult result, Schema schema) {
		// Produces "isPass", "headdesc", an optional "headPopover" and a "statistic" map; empty
		// while loading or without a schema.
		Map<String, Object> aiResultMap = new HashMap<>(10);
		if (schema == null ||result.getScore() < -1) {// 返回loading:洞察结果加载中
			return aiResultMap;
		} else {
			if (schema == null) {
				return aiResultMap;
			}
			Map<String, Object> smartMap = createSmart(result, schema);
			Map<String, Object> aiSmartMap = createAISmart(result, schema);
			// The overall verdict needs both the non-AI and the AI attachment verdicts; either
			// being false, including a result status other than succeed or failed, makes it fail.
			aiResultMap.put("isPass", (Boolean) aiSmartMap.get("isPass") && (Boolean) smartMap.get("isPass"));


			String schemaAnalysisMode = schema.getAnalysisMode();
			// In score mode headdesc is HTML: the score coloured by the matched grade followed by
			// that grade's script text.
			if (AnalysisMode.SCORE.getType().equals(schemaAnalysisMode)) {
				String scoreMsg = String.format(ResManager.loadKDString("%d分", "IDISchemaResultPCDataConvert_16", "data-idi-core", new Object[0]), result.getScore());
				List<GradeItem> gradeList = schema.getGrade();
				GradeItem matchItem = null, defaultMatchItem=null;
				if (gradeList != null) {
					// Grades are checked in list order, not sorted: the first "morethan" whose
					// threshold the score reaches wins and ends the loop, while the first "other"
					// item is kept as fallback. With [morethan 90, morethan 60, other] a score of
					// 75 skips 90 and matches 60; 40 falls back to other. With [morethan 60,
					// morethan 90] a score of 95 gets the 60 grade.
					for (GradeItem item : gradeList) {
						if ("morethan".equalsIgnoreCase(item.getCondition())) {
							if (result.getScore() >= item.getGrade()) {
								matchItem = item;
								break;
							}
						} else if ("other".equalsIgnoreCase(item.getCondition()) && defaultMatchItem == null) {
							defaultMatchItem = item;
						}
					}
				}
				if (matchItem == null) {
					matchItem = defaultMatchItem;
				}
				if (matchItem != null) {
					scoreMsg = "<span style=\"color:" + getColor(matchItem.getShowColor()) + ";font-size:14px\">" + scoreMsg + "</span>";
					scoreMsg += "<span style=\"color:#333333;font-size:14px;margin-left:6px\">" + matchItem.getShowScript() + "</span>";
				} else {
					// Without a matching grade the score is shown in neutral grey with no script.
					scoreMsg = "<span style=\"color:#333333;font-size:14px\">" + scoreMsg + "</span>";
				}
				aiResultMap.put("headdesc", scoreMsg);
			} else {
                aiResultMap.put("headdesc",
                    (boolean) aiResultMap.get("isPass") ? ResManager.loadKDString("通过", "IDISchemaResultStatisticDataConvert_0",
                        "data-idi-core", new Object[0]) :
                        ResManager.loadKDString("不通过", "IDISchemaResultStatisticDataConvert_1", "data-idi-core",
                            new Object[0]));
                //有AI检查才需要展示hover显示
				if(needHeadPopover && hasAIAttachment(schema)) {
					Map<String,Object> headPopoverMap=new HashMap<>(3);
					headPopoverMap.put("smart",smartMap);
					headPopoverMap.put("aiSmart",aiSmartMap);
					aiResultMap.put("headPopover",headPopoverMap);
				}
			}

			// 统计结果
			Map<String, Object> statisticMap = new HashMap<>(10);
			// Every key must be seeded here because statistic() unboxes each one with a cast,
			// which fails on a missing entry. "otherAIException" stays null unless an AI parse
			// error text is found.
			aiResultMap.put("statistic", statisticMap);
			statisticMap.put("total", 0);
			statisticMap.put("totalAi", 0);
			statisticMap.put("totalHaveAi", false);
			statisticMap.put("green", 0);
			statisticMap.put("greenAi", 0);
			statisticMap.put("greenHaveAi", false);
			statisticMap.put("alarm", 0);
			statisticMap.put("alarmAi", 0);
			statisticMap.put("alarmHaveAi", false);
			statisticMap.put("warn", 0);
			statisticMap.put("warnAi", 0);
			statisticMap.put("warnHaveAi", false);
			statisticMap.put("other", 0);
			statisticMap.put("otherAIException",null);
			String aiException = ResManager.loadKDString("AI解析异常，请联系管理员。", "AIAttachmentExecutor_3", "data-idi-core", new Object[0]);


			if(CollectionUtils.isNotEmpty(result.getAreaResults())){
				for (AreaResult areaResult : result.getAreaResults()) {
					List<DecisionResult> decisionResults = areaResult.getDecisionResults();
					if (CollectionUtils.isEmpty(decisionResults)) {
						continue;
					}

					for (DecisionResult decisionResult : decisionResults) {
						if (decisionResult == null) {
							continue;
						}
						Decision decision = decisionResult.getDecision();
						if (decision == null) {
							continue;
						}
						// Decisions of a known type outside the six listed are skipped; a type
						// MatchType does not recognise is still counted.
						String matchType = decision.getMatchType();

						// 只统计附件、AI附件、关联单据、发票、警戒值、关键字及未知类型的决策
						if (!(MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)||
								MatchType.ATTACHMENT.getType().equalsIgnoreCase(matchType)||
								MatchType.LINKUP_BILL.getType().equalsIgnoreCase(matchType)||
								MatchType.INVOICE.getType().equalsIgnoreCase(matchType)||
								MatchType.ALARM.getType().equalsIgnoreCase(matchType)||
								MatchType.KEYWORD.getType().equalsIgnoreCase(matchType))&&
								MatchType.containsType(matchType)) {
							continue;
						}
						// Only one source is counted per decision, in this order: linked-bill
						// results, API items, invoice rule results, attachment results, then the
						// decision's own status. Each non-null sub-result adds one to total, so a
						// decision with three linked bills counts as three items.
						if (CollectionUtils.isNotEmpty(decisionResult.getLinkUpBillResults())) {
							List<LinkUpBillResult> linkUpBillResults = decisionResult.getLinkUpBillResults();
							for (LinkUpBillResult linkUpBillResult : linkUpBillResults) {
								if (linkUpBillResult == null) {
									continue;
								}
								String status = linkUpBillResult.getStatus();
								// Linked-bill, API and invoice entries are always counted as
								// non-AI.
								statistic(status, false, statisticMap);
							}
						} else if (CollectionUtils.isNotEmpty(decisionResult.getApiDecisionResultItems())) {
							List<ApiDecisionResultItem> apiDecisionResultItemList = decisionResult.getApiDecisionResultItems();
							for (ApiDecisionResultItem apiDecisionResultItem : apiDecisionResultItemList) {
								if (apiDecisionResultItem == null) {
									continue;
								}
								String status = apiDecisionResultItem.getStatus();
								statistic(status, false, statisticMap);
							}
						} else if (CollectionUtils.isNotEmpty(decisionResult.getInvoiceImageRuleResults())) {
							List<InvoiceImageRuleResult> invoiceImageRuleResults = decisionResult.getInvoiceImageRuleResults();
							for (InvoiceImageRuleResult invoiceImageRuleResult : invoiceImageRuleResults) {
								if (invoiceImageRuleResult == null) {
									continue;
								}
								String status = invoiceImageRuleResult.getStatus();
								statistic(status, false, statisticMap);
							}
						} else if (CollectionUtils.isNotEmpty(decisionResult.getAttachmentResults())) {
							List<LinkUpBillResult> attachmentResults = decisionResult.getAttachmentResults();
							for (LinkUpBillResult attachmentResult : attachmentResults) {
								if (attachmentResult == null) {
									continue;
								}
								String status = attachmentResult.getStatus();
								// Attachment items carry their own AI participation flag.
								statistic(status, attachmentResult.isAiParticipation(), statisticMap);
							}
						} else {
							String status = decisionResult.getStatus();
							statistic(status, decisionResult.isAiParticipation(), statisticMap);
							// Exact, case-sensitive comparison with the decision name, a colon and
							// the AI parse-exception text; one match is enough to set the
							// bill-level warning.
							if("none".equals(status)){
								String showText = decisionResult.getShowText();
								String matchTypeMessage = decisionResult.getDecision().getName() + ":";
								String errorMsg = matchTypeMessage + aiException;
								if(errorMsg.equals(showText)){
									statisticMap.put("otherAIException",ResManager.loadKDString("本单附件存在AI解析异常，可能影响附件审核结果准确性。", "IDISchemaResultStatisticDataConvert_4", "data-idi-core", new Object[0]));
								}
							}
						}
					}
				}
			}

			// Help text is produced for total, green, alarm and warn only when that bucket has
			// items; "other" never gets one. With total 5 and totalAi 2 the text offers the 2 of 5
			// items with AI participation; with no AI items it says none exist for this type.
			int total = (int) statisticMap.get("total");
			boolean totalHaveAi = (boolean) statisticMap.get("totalHaveAi");
			int totalAi = (int) statisticMap.get("totalAi");
			if (total > 0) {
				String totalHaveAiDesc = totalHaveAi ?
						String.format(ResManager.loadKDString("勾选查看%1$d项中由AI参与的%2$d项，请结合经验使用。", "IDISchemaResultStatisticDataConvert_2", "data-idi-core", new Object[0]), total, totalAi) :
						ResManager.loadKDString("该类型下暂无相关AI参与检查项。", "IDISchemaResultStatisticDataConvert_3", "data-idi-core", new Object[0]);
				statisticMap.put("totalHaveAiDesc", totalHaveAiDesc);
			}

			int green = (int) statisticMap.get("green");
			int greenAi = (int) statisticMap.get("greenAi");
			boolean greenHaveAi = (boolean) statisticMap.get("greenHaveAi");
			if (green > 0) {
				String greenHaveAiDesc = greenHaveAi ?
						String.format(ResManager.loadKDString("勾选查看%1$d项中由AI参与的%2$d项，请结合经验使用。", "IDISchemaResultStatisticDataConvert_2", "data-idi-core", new Object[0]), green, greenAi) :
						ResManager.loadKDString("该类型下暂无相关AI参与检查项。", "IDISchemaResultStatisticDataConvert_3", "data-idi-core", new Object[0]);
				statisticMap.put("greenHaveAiDesc", greenHaveAiDesc);
			}

			int alarm = (int) statisticMap.get("alarm");
			int alarmAi = (int) statisticMap.get("alarmAi");
			boolean alarmHaveAi = (boolean) statisticMap.get("alarmHaveAi");
			if (alarm > 0) {
				String alarmHaveAiDesc = alarmHaveAi ?
						String.format(ResManager.loadKDString("勾选查看%1$d项中由AI参与的%2$d项，请结合经验使用。", "IDISchemaResultStatisticDataConvert_2", "data-idi-core", new Object[0]), alarm, alarmAi) :
						ResManager.loadKDString("该类型下暂无相关AI参与检查项。", "IDISchemaResultStatisticDataConvert_3", "data-idi-core", new Object[0]);
				statisticMap.put("alarmHaveAiDesc", alarmHaveAiDesc);
			}

			int warn = (int) statisticMap.get("warn");
			int warnAi = (int) statisticMap.get("warnAi");
			boolean warnHaveAi = (boolean) statisticMap.get("warnHaveAi");
			if (warn > 0) {
				String warnHaveAiDesc = warnHaveAi ?
						String.format(ResManager.loadKDString("勾选查看%1$d项中由AI参与的%2$d项，请结合经验使用。", "IDISchemaResultStatisticDataConvert_2", "data-idi-core", new Object[0]), warn, warnAi) :
						ResManager.loadKDString("该类型下暂无相关AI参与检查项。", "IDISchemaResultStatisticDataConvert_3", "data-idi-core", new Object[0]);
				statisticMap.put("warnHaveAiDesc", warnHaveAiDesc);
			}

			return aiResultMap;
		}
	}

	/**
	 * Returns true once any area holds an enabled AI attachment decision; break leaves only the
	 * inner loop, but the flag cannot change back.
	 */
	private boolean hasAIAttachment(Schema schsema) {
		boolean hasAIAttachment=false;
		if(schsema!=null) {
			List<Area> areaList=schsema.getArea();
			if(CollectionUtils.isNotEmpty(areaList)) {
				for(Area area:areaList) {
					if(area==null || CollectionUtils.isEmpty(area.getDecision())) {
						continue;
					}
					for(Decision decision:area.getDecision()) {
						if(decision!=null && MatchType.AIATTACHMENT.getType().equalsIgnoreCase(decision.getMatchType()) && decision.isEnabled()) {
							hasAIAttachment=true;
							break;
						}
					}
				}
			}
		}
		return hasAIAttachment;
	}

	/**
	 * AI附件审核：其下所有AI附件检查项（含调整结果）通过才认为通过
	 */
	private Map<String, Object> createAISmart(SchemaResult result, Schema schsema) {
		// The verdict stays false unless the result status is succeed or failed; then it is true
		// only if every AI attachment decision passes after adjustment. desc wraps the verdict in
		// the AI attachment audit (assist) label.
		Map<String,Object> aiSmartMap=new HashMap<>();
		boolean isPass=false;
		if("succeed".equalsIgnoreCase(result.getStatus())
				|| "failed".equalsIgnoreCase(result.getStatus())) {
			isPass = computeEffectivePass(result, true);
		}
		aiSmartMap.put("isPass",isPass);
		String msg = ResManager.loadKDString("AI附件审核：%s（辅审）", "IDISchemaResultStatisticDataConvert_6", "data-idi-core", new Object[0]);
		String passMsg=isPass ? ResManager.loadKDString("通过", "IDISchemaResultStatisticDataConvert_0", "data-idi-core", new Object[0]) :
				ResManager.loadKDString("不通过", "IDISchemaResultStatisticDataConvert_1", "data-idi-core", new Object[0]);
		aiSmartMap.put("desc",String.format(msg,passMsg));
		return aiSmartMap;
	}

	/**
	 * 智能数据洞察：其下所有非AI附件检查项（含调整结果）通过才认为通过
	 */
	private Map<String, Object> createSmart(SchemaResult result, Schema schema) {
		// Same as createAISmart, but over every decision that is not of AI attachment type.
		Map<String,Object> smartMap=new HashMap<>();
		boolean effectivePass=false;
		if("succeed".equalsIgnoreCase(result.getStatus())
				|| "failed".equalsIgnoreCase(result.getStatus())) {
			effectivePass = computeEffectivePass(result, false);
		}
		smartMap.put("isPass", effectivePass);
		String msg = ResManager.loadKDString("智能数据洞察：%s", "IDISchemaResultStatisticDataConvert_5", "data-idi-core", new Object[0]);
		String passMsg=effectivePass ? ResManager.loadKDString("通过", "IDISchemaResultStatisticDataConvert_0", "data-idi-core", new Object[0]) :
				ResManager.loadKDString("不通过", "IDISchemaResultStatisticDataConvert_1", "data-idi-core", new Object[0]);
		smartMap.put("desc", String.format(msg, passMsg));
		return smartMap;
	}

	/**
	 * Returns true for a null result, no area results, or no decision matching the filter;
	 * otherwise false at the first decision that fails after adjustment. aiAttachmentOnly true
	 * selects AI attachment decisions, false selects all others.
	 */
	private boolean computeEffectivePass(SchemaResult result, boolean aiAttachmentOnly) {
		if (result == null || CollectionUtils.isEmpty(result.getAreaResults())) {
			return true;
		}
		for (AreaResult areaResult : result.getAreaResults()) {
			List<DecisionResult> decisionResults = areaResult.getDecisionResults();
			if (CollectionUtils.isEmpty(decisionResults)) {
				continue;
			}
			for (DecisionResult dr : decisionResults) {
				if (dr == null || dr.getDecision() == null) {
					continue;
				}
				String mt = dr.getDecision().getMatchType();
				boolean isAiAttachment = MatchType.AIATTACHMENT.getType().equalsIgnoreCase(mt);
				if (aiAttachmentOnly != isAiAttachment) {
					continue;
				}
				if (!isDecisionResultEffectivePass(dr, mt)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Picks the original pass value and the adjust key per match type. Index -2 is the
	 * decision-level key, a non-negative index targets one matched rule, and Integer.MAX_VALUE is
	 * a further key that attachment types use when adjustMap contains it.
	 */
	private boolean isDecisionResultEffectivePass(DecisionResult dr, String mt) {
		String itemId = dr.getDecision().getPk();

		// Each invoice rule result is checked under its own rule number, a null number becoming
		// "". Without rule results the decision's green status is used with the -2 key.
		if (MatchType.INVOICE.getType().equalsIgnoreCase(mt)) {
			List<InvoiceImageRuleResult> rrs = dr.getInvoiceImageRuleResults();
			if (CollectionUtils.isEmpty(rrs)) {
				return effectivePassByKey("green".equalsIgnoreCase(dr.getStatus()),
						SchemaExeResultHelper.buildAdjustResultKey(itemId, -2, ""));
			}
			for (InvoiceImageRuleResult rr : rrs) {
				String ruleNo = rr.getRuleNo() == null ? "" : rr.getRuleNo();
				if (!effectivePassByKey(rr.isPass(), SchemaExeResultHelper.buildAdjustResultKey(itemId, -2, ruleNo))) {
					return false;
				}
			}
			return true;
		}

		if (MatchType.LINKUP_BILL.getType().equalsIgnoreCase(mt)) {
			List<LinkUpBillResult> lbs = dr.getLinkUpBillResults();
			if (CollectionUtils.isEmpty(lbs)) {
				return effectivePassByKey("green".equalsIgnoreCase(dr.getStatus()),
						SchemaExeResultHelper.buildAdjustResultKey(itemId, -2, ""));
			}
			for (LinkUpBillResult lb : lbs) {
				// A negative matchRule falls back to the -2 key: matchRule 3 gives the key for
				// index 3, -1 gives the key for -2.
				int ri = lb.getMatchRule() > -1 ? lb.getMatchRule() : -2;
				if (!effectivePassByKey(lb.isPass(), SchemaExeResultHelper.buildAdjustResultKey(itemId, ri, ""))) {
					return false;
				}
			}
			return true;
		}

		if (MatchType.ATTACHMENT.getType().equalsIgnoreCase(mt)
				|| MatchType.AIATTACHMENT.getType().equalsIgnoreCase(mt)) {
			// A "none" status counts as not passed before adjustment, so only an adjustment can
			// make it pass.
			if ("none".equalsIgnoreCase(dr.getStatus())) {
				String noneMaxKey = SchemaExeResultHelper.buildAdjustResultKey(itemId, Integer.MAX_VALUE, "");
				if (adjustMap != null && adjustMap.containsKey(noneMaxKey)) {
					return effectivePassByKey(false, noneMaxKey);
				}
				return effectivePassByKey(false, SchemaExeResultHelper.buildAdjustResultKey(itemId, -2, ""));
			}
			List<LinkUpBillResult> ars = dr.getAttachmentResults();
			if (CollectionUtils.isNotEmpty(ars)) {
				for (LinkUpBillResult ar : ars) {
					int ri = ar.getMatchRule() > -1 ? ar.getMatchRule() : -2;
					if (!effectivePassByKey(ar.isPass(), SchemaExeResultHelper.buildAdjustResultKey(itemId, ri, ""))) {
						return false;
					}
				}
				return true;
			}
			int matchRule = dr.getMatchRule();
			if (matchRule > -1) {
				List<DecisionRule> rules = dr.getDecision().getRules();
				// The rule's own isPass is used when the index lies within the rule list; an index
				// past the end or a null list yields false.
				boolean origPass = rules != null && matchRule < rules.size() && rules.get(matchRule).isPass();
				return effectivePassByKey(origPass, SchemaExeResultHelper.buildAdjustResultKey(itemId, matchRule, ""));
			}
			boolean origPass = "green".equalsIgnoreCase(dr.getStatus());
			String maxKey = SchemaExeResultHelper.buildAdjustResultKey(itemId, Integer.MAX_VALUE, "");
			if (adjustMap != null && adjustMap.containsKey(maxKey)) {
				return effectivePassByKey(origPass, maxKey);
			}
			return effectivePassByKey(origPass, SchemaExeResultHelper.buildAdjustResultKey(itemId, -2, ""));
		}

		// API items share one decision-level adjustment: the -2 entry is read once and applied to
		// every item, and the first item that does not pass after it fails the decision.
		List<ApiDecisionResultItem> apis = dr.getApiDecisionResultItems();
		if (CollectionUtils.isNotEmpty(apis)) {
			String key = SchemaExeResultHelper.buildAdjustResultKey(itemId, -2, "");
			String[] adj = adjustMap == null ? null : adjustMap.get(key);
			String adjustStatus = adj == null ? null : adj[0];
			for (ApiDecisionResultItem ai : apis) {
				boolean origPass = "green".equalsIgnoreCase(ai.getStatus());
				if (!SchemaExeResultHelper.effectiveDecisionPass(origPass, adjustStatus)) {
					return false;
				}
			}
			return true;
		}
		// Every other type uses the decision's status, green meaning pass, with the -2 key.
		return effectivePassByKey("green".equalsIgnoreCase(dr.getStatus()),
				SchemaExeResultHelper.buildAdjustResultKey(itemId, -2, ""));
	}

	/**
	 * Only the first array element is passed on as the adjustment status; a missing map or entry
	 * passes null.
	 */
	private boolean effectivePassByKey(boolean aiPass, String key) {
		String[] adj = adjustMap == null ? null : adjustMap.get(key);
		return SchemaExeResultHelper.effectiveDecisionPass(aiPass, adj == null ? null : adj[0]);
	}

	/**
	 * Read-modify-write on statisticMap: each call adds one to total whatever the status. Status
	 * matching here is case-sensitive, and a status outside the listed cases only raises total.
	 */
	private void statistic(String status, boolean aiParticipation, Map<String, Object> statisticMap) {
		int total = (int) statisticMap.get("total");
		int totalAi = (int) statisticMap.get("totalAi");
		boolean totalHaveAi = (boolean) statisticMap.get("totalHaveAi");
		int green = (int) statisticMap.get("green");
		int greenAi = (int) statisticMap.get("greenAi");
		boolean greenHaveAi = (boolean) statisticMap.get("greenHaveAi");
		int alarm = (int) statisticMap.get("alarm");
		int alarmAi = (int) statisticMap.get("alarmAi");
		boolean alarmHaveAi = (boolean) statisticMap.get("alarmHaveAi");
		int warn = (int) statisticMap.get("warn");
		int warnAi = (int) statisticMap.get("warnAi");
		boolean warnHaveAi = (boolean) statisticMap.get("warnHaveAi");
		int other = (int) statisticMap.get("other");

		total++;

		// AI participation counts toward totalAi for green, warn, alarm and unmatched statuses,
		// but not for "none". E.g. "alarming" with AI raises total, alarm, alarmAi and totalAi by
		// one each; "none" with AI raises only total and other.
		boolean currentHaveAi = aiParticipation;
		switch (status) {
			case "normal":
			case "green":
				green++;
				if (aiParticipation) {
					greenHaveAi = true;
					greenAi++;
				}
				break;
			case "warnning":
				warn++;
				if (aiParticipation) {
					warnHaveAi = true;
					warnAi++;
				}
				break;
			case "alarming":
				alarm++;
				if (aiParticipation) {
					alarmHaveAi = true;
					alarmAi++;
				}
				break;
			case "none":
				other++;
				currentHaveAi = false;
				break;
			default:
				break;
		}
		if (currentHaveAi) {
			totalHaveAi = true;
			totalAi++;
		}
		statisticMap.put("total", total);
		statisticMap.put("totalAi", totalAi);
		statisticMap.put("totalHaveAi", totalHaveAi);
		statisticMap.put("green", green);
		statisticMap.put("greenAi", greenAi);
		statisticMap.put("greenHaveAi", greenHaveAi);
		statisticMap.put("alarm", alarm);
		statisticMap.put("alarmAi", alarmAi);
		statisticMap.put("alarmHaveAi", alarmHaveAi);
		statisticMap.put("warn", warn);
		statisticMap.put("warnAi", warnAi);
		statisticMap.put("warnHaveAi", warnHaveAi);
		statisticMap.put("other", other);
	}
}
