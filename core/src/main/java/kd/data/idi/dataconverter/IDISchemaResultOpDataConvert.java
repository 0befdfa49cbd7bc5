/*
 * Turns a SchemaResult into a bill control map for the caller. The map holds the status, a
 * controlStatus, and for blocking outcomes also a title and a content list. processDecisionResult
 * walks every area and decision result, picks a processor by match type, and produces flat
 * ControlResult entries. Those processors use the isPass overloads to let adjustMergeBillControl
 * override pass flags, and use calculate for deducted points. convertObject then picks the outcome
 * in this order: forced item, forced grade, confirm item, grade control, no control. The two
 * fields are set only by the constructors, and matchGrade sorts the schema's grade list in place.
 */
package kd.data.idi.dataconverter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.BillControlTypeEnum;
import kd.data.idi.data.CheckLimitResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.GradeItem;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.AdjustMergeBillControl;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 风控结果转换，计算结果
 */
public class IDISchemaResultOpDataConvert implements IIDIDataConverter<SchemaResult, Map<String, Object>, Schema> {
	
    /**
     * STATUS, CONTROLSTATUS, TITLE and CONTENT are keys of the map returned by convertObject, and
     * createGradeItemShowContent and createItemShowContent fill the last three.
     */
    private static final String STATUS = "status";
	/**
	 * Grade item condition values, compared case-insensitively in matchGrade: morethan is a score
	 * threshold and other is the fallback item.
	 */
	private static final String GRADE_MORETHAN = "morethan";
	private static final String GRADE_OTHER = "other";
	private static final String CONTROLSTATUS = "controlStatus";
	private static final String TITLE = "title";
	private static final String CONTENT = "content";
	
	/**
	 * When false, AIATTACHMENT decisions yield no ControlResult at all, so they can neither block
	 * the bill nor deduct points.
	 */
	private boolean needAiAttachmentResult  = false;
	/**
	 * Optional per-decision pass override looked up by decision pk, and also by match rule or rule
	 * number. While null, every isPass overload returns the result's own pass flag.
	 */
	private AdjustMergeBillControl adjustMergeBillControl;

	/**
	 * Leaves AI attachment results off and no merge control, so pass flags come only from the
	 * decision results.
	 */
	public IDISchemaResultOpDataConvert() {
	}

    /**
     * 创建Data Convert
     *
     * @param needAiAttachmentResult 是否需要计算AI附件节点
     * @param adjustMergeBillControl 单据控制关系合并结果
     */
	public IDISchemaResultOpDataConvert(boolean needAiAttachmentResult, AdjustMergeBillControl adjustMergeBillControl) {
		this.needAiAttachmentResult = needAiAttachmentResult;
		this.adjustMergeBillControl = adjustMergeBillControl;
	}

    /**
     * 创建Data Convert
     *
     * @param needAiAttachmentResult 是否需要计算AI附件节点
     */
	public IDISchemaResultOpDataConvert(boolean needAiAttachmentResult) {
		// adjustMergeBillControl stays null here, so no pass flag is overridden.
		this.needAiAttachmentResult = needAiAttachmentResult;
	}

	@Override
	public Map<String, Object> convertObject(SchemaResult result, Schema sch) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put(STATUS, result.getStatus());
        if ("succeed".equalsIgnoreCase(result.getStatus())
                || "failed".equals(result.getStatus())
                || "running".equalsIgnoreCase(result.getStatus())) {
            List<ControlResult> list;
			// The full result JSON is logged before the exception is rethrown unchanged, so the
			// failing input can be reproduced from the log.
			try {
				list = processDecisionResult(result);
			} catch(Throwable e) {
				SchemaExecutorLogger.error(IDIJSONUtils.toJsonString(result), e);
				throw e;
			}
            SchemaExecutorLogger.info("ControlResult :" + IDIJSONUtils.toJsonString(list));
            
            // Hidden and passed items are skipped. A FORCE or CONFIREM item sets isItemControl and
            // adds its trimmed text; FORCE also sets isItemFore. Example: one failed CONFIREM item
            // plus one failed FORCE item sets both flags.
            boolean isItemControl = false;
            boolean isItemFore = false;
            Set<String> showTxtSet = new HashSet<>(1);
            for (ControlResult controlResult : list) {
                if (controlResult.isPass || !controlResult.isShow) {
                    continue;
                }
                if (controlResult.controlType == BillControlTypeEnum.FORCE
                        || controlResult.controlType == BillControlTypeEnum.CONFIREM) {
					String showTxt = controlResult.showTxt;
					if (StringUtils.isNotEmpty(showTxt)) {
						showTxtSet.add(showTxt.trim());
					}
                    isItemControl = true;
                }
                if (controlResult.controlType == BillControlTypeEnum.FORCE) {
                    isItemFore = true;
                }
            }
            // Set only by the downgrade below; it makes convertShowTxt accept FORCE items that
            // show the attachment-failure message.
            boolean onlyAttachRecognizeFailed = false;
            SchemaExecutorLogger.info("idi showTxtSet :" + IDIJSONUtils.toJsonString(showTxtSet));
            // 仅存在附件识别失败时，降级为提示控制
            if (showTxtSet.size() == 1) {
                String fixMessage = ResManager.loadKDString("存在识别失败的附件", "AttachmentExecutor_4",
                        "data-idi-core");
                if (fixMessage.equals(showTxtSet.iterator().next())) {
                    isItemFore = false;
                    isItemControl = true;
                    onlyAttachRecognizeFailed = true;
                }
            }
            
            int score = result.getScore();
            // Null when the schema has no grade list, no morethan threshold the score reaches, and
            // no other item.
            GradeItem matchItem = matchGrade(sch, score);
            boolean hasGrade = false;
            boolean gradleControl = false; // 配置了分数控制
            boolean isGradeForce = false; // 配置了分数强控
            if (matchItem != null) {
                // 有配置总分
            	hasGrade = true;
                gradleControl = matchItem.hasControl();
                isGradeForce = BillControlTypeEnum.FORCE == matchItem.getBillControl();
                
                // gradeControlStatus is put whenever a grade item matched, and is null if that
                // item has no bill control.
                resultMap.put("gradeControlStatus", matchItem.getBillControl() != null ? matchItem.getBillControl().getType() : null);
            }
            SchemaExecutorLogger.info("idi isItemFore : %s, isItemControl: %s, gradleControl : %s, isGradeForce : %s",
                    isItemFore, isItemControl, gradleControl, isGradeForce);
            
            // needGrade is true only on the two grade branches. It decides below whether the score
            // prefix is added to the confirm messages.
            boolean needGrade = false;
            // A forced item always wins, so a forced grade is ignored when any visible failed item
            // is FORCE and not downgraded.
            if (isItemFore) {
                // 存在强控项，忽略总分控制
                createItemShowContent(true, resultMap, list, false);
            } else  if (isGradeForce) {
            	// isGradeForce is set only when matchItem is non-null and its bill control is
            	// FORCE, so createGradeItemShowContent can read it.
            	needGrade = true;
            	// 存在强控分数，只展示评分、评分条件、扣分项
            	createGradeItemShowContent(true, resultMap, list, score, matchItem);
            } else if (isItemControl) {
                // Confirm items: onlyAttachRecognizeFailed lets the downgraded FORCE attachment
                // items into the confirm list.
                createItemShowContent(false, resultMap, list, onlyAttachRecognizeFailed);
            } else if (gradleControl) { //需要分数控制
            	needGrade = true;
                // 展示分数和弹出提示内容，和前面的不一样，需要显示评分，评分条件，以及扣分项
            	createGradeItemShowContent(false, resultMap, list, score, matchItem);
            } else {
            	// 单据检查全部通过或不通过
                if (!list.isEmpty()) {
                	String message = ResManager.loadKDString("全部通过或不通过项为不控制。结果为：",
                            "IDISchemaResultOpDataConvert_2", "data-idi-core");
                	message += list;
                    SchemaExecutorLogger.info(message);
                }
                String message;
                if(!hasGrade) {
                	message = ResManager.loadKDString("未匹配上总分配置。结果为：",
                            "IDISchemaResultOpDataConvert_0", "data-idi-core");
                	message +=list;
                } else {
                	message = ResManager.loadKDString("匹配上总分配置。该条目未配置控制或不控制。总数配置为：",
                            "IDISchemaResultOpDataConvert_1", "data-idi-core");
                	message +=matchItem;
                }
                SchemaExecutorLogger.info(message);
                resultMap.put(CONTROLSTATUS, BillControlTypeEnum.NOCONTROL.getType());
            }
            // In the no-control branch CONTENT was never put, so this is null there.
            List<String> messageList = (List<String>) resultMap.get(CONTENT);
            // The score prefix goes only on confirm output from a grade branch, inserted at index
            // 0. Example: score 75 formats the title with 75. Forced grade output and item-only
            // confirm output get no prefix.
            if (BillControlTypeEnum.CONFIREM.getType().equals(resultMap.get(CONTROLSTATUS))
                    && CollectionUtils.isNotEmpty(messageList)) {
                String scoreTitle = ResManager.loadKDString("【智能数据洞察评分%d分】","IDISchemaResultOpDataConvert_11", "data-idi-core");
                if (needGrade) {
                    messageList.add(0, String.format(scoreTitle, result.getScore()));
                }
            }

            // Only the last message loses one trailing full-width semicolon. Example: "A；" becomes
            // "A", and earlier entries keep theirs.
            if (CollectionUtils.isNotEmpty(messageList)) {
                String endMsg = messageList.get(messageList.size() - 1);
                if (StringUtils.isNotEmpty(endMsg) && endMsg.endsWith("；")) {
                    endMsg = endMsg.substring(0, endMsg.length() - 1);
                }
                messageList.set(messageList.size() - 1, endMsg);
            }
        }
        SchemaExecutorLogger.info("schema result :" + IDIJSONUtils.toJsonString(result));
        SchemaExecutorLogger.info("bill control result convert:" + resultMap);
        return resultMap;

	}

	/**
	 * Title from the score and the grade item's show script, content from the deduction lines, and
	 * controlStatus from the grade item's own bill control, not from any item's.
	 */
	private void createGradeItemShowContent(Boolean isGradeItemForce, Map<String, Object> resultMap, List<ControlResult> list, int score, GradeItem matchItem) {
		String title = convertGradeTitle(isGradeItemForce, score, matchItem.getShowScript());
		List<String> messageList = convertGradeShowTxt(isGradeItemForce, list);
		resultMap.put(TITLE, title);
		resultMap.put(CONTENT, messageList);
		resultMap.put(CONTROLSTATUS, matchItem.getBillControl().getType());
	}

	/**
	 * controlStatus is FORCE or CONFIREM from isItemForce alone. So the downgraded attachment
	 * case, called with false, reports CONFIREM.
	 */
	private void createItemShowContent(Boolean isItemForce,Map<String, Object> resultMap, List<ControlResult> list, boolean onlyAttachRecognizeFailed){
		String title = convertItemTitle(isItemForce);
		List<String> messageList = convertShowTxt(list, isItemForce, onlyAttachRecognizeFailed);
		resultMap.put(CONTROLSTATUS, (isItemForce ? BillControlTypeEnum.FORCE.getType(): BillControlTypeEnum.CONFIREM.getType()));
		resultMap.put(TITLE, title);
		resultMap.put(CONTENT, messageList);
	}

	/**
	 * 匹配评分设置
	 * @param sch
	 * @param score
	 * @return
	 */
	private GradeItem matchGrade(Schema sch, int score) {
		// Sorts the grade list highest first, then takes the first morethan item the score
		// reaches; the first other item met is the fallback. Example: morethan 90, morethan 60,
		// other: score 75 matches 60, and score 40 gets other.
		List<GradeItem> gradeList = sch.getGrade();
        GradeItem matchItem = null;
        GradeItem defaultMatchItem = null;
        if (gradeList != null) {
        	//分数从高到低
        	gradeList.sort((item1, item2) -> {
        		// Descending order: returns 1 when item1 is lower, so higher grades come first.
        		return item1.getGrade() < item2.getGrade() ? 1 : item2.getGrade() == item1.getGrade() ? 0 : -1;
        	});
        	
            for (GradeItem item : gradeList) {
                if (GRADE_MORETHAN.equalsIgnoreCase(item.getCondition())) {
                	if (score >= item.getGrade()) {
                    	matchItem = item;
                    	break;
                    }
                } else if (GRADE_OTHER.equalsIgnoreCase(item.getCondition())) {
                	if (defaultMatchItem == null) {
                		defaultMatchItem = item;
                	}
                }
            }
        }
        
        // Also reached when the grade list is null; defaultMatchItem is then null too, and the
        // method returns null.
        if (matchItem == null) {
        	//如果没有打开或则符合的评分处理设置，则使用默认其它值
        	matchItem = defaultMatchItem;
        }
        return matchItem;
	}

	/**
	 * 转换评分题目
	 * @param isForce
	 * @param score
	 * @param gradeTxt
	 * @return
	 */
	private String convertGradeTitle(boolean isForce,int score, String gradeTxt) {
		// %1$s takes the score and %2$s the grade show script. The forced variant adds a phrase
		// that introduces the deduction list.
		String message;
		if(isForce) {
			message = ResManager.loadKDString("单据检查评分：%1$s分，%2$s，存在以下扣分项",
					"IDISchemaResultOpDataConvert_3", "data-idi-core");
		} else {
			message = ResManager.loadKDString("单据检查评分：%1$s分，%2$s",
					"IDISchemaResultOpDataConvert_4", "data-idi-core");
		}
		return String.format(message, score, gradeTxt);
	}
	
	/**
	 * 计算每一项扣分显示内容
	 * @param isGradeItemForce
	 * @param controlResultList
	 * @return
	 */
	private List<String> convertGradeShowTxt(Boolean isGradeItemForce, List<ControlResult> controlResultList) {
		// Filters on isShow and a non-zero deduction only, not on isPass. Forced lines read name,
		// deduction, then text, while confirm lines start with the formatted deduction. Example:
		// deductPoints 2.5000 becomes the double 2.5 in both forms.
		List<String> messageList = new ArrayList<>(controlResultList.size());
        for (ControlResult controlResult : controlResultList) {
            if (!controlResult.isShow || controlResult.deductPoints == null || 
            		controlResult.deductPoints.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            StringBuilder message = new StringBuilder();
            if (isGradeItemForce) {
            	message.append(controlResult.decisionName).append('：');
            }
        	double point = controlResult.deductPoints.doubleValue();
        	String confirmDeduct = ResManager.loadKDString("扣%s分",
                    "IDISchemaResultOpDataConvert_12", "data-idi-core");
            if (!isGradeItemForce) {
            	confirmDeduct =String.format(confirmDeduct, point) + '：';
            	message.append(confirmDeduct);
            } else {
                String errorDeduct = ResManager.loadKDString("扣分：",
                        "IDISchemaResultOpDataConvert_5", "data-idi-core");
                message.append(errorDeduct).append(point).append('，');
            }
            message.append(controlResult.showTxt);
            messageList.add(message.toString());
        }
        return messageList;
	}

	/**
	 * Chooses the title by force versus confirm mode; both strings are resources in data-idi-core.
	 */
	private String convertItemTitle(boolean isForce) {
		return isForce ? ResManager.loadKDString("存在以下检查项不通过", "IDISchemaResultOpDataConvert_6",
				"data-idi-core") : ResManager.loadKDString("存在以下检查项检查不通过", "IDISchemaResultOpDataConvert_7",
				"data-idi-core");
	}

	private List<String> convertShowTxt(List<ControlResult> controlResultList, boolean isForce,
            boolean onlyAttachRecognizeFailed) {
		// Force mode lists FORCE items, prefixed with the decision name unless it is blank.
		// Confirm mode lists CONFIREM items, plus downgraded FORCE items whose text exactly equals
		// the attachment message, all with a fixed prefix. This equals is untrimmed, unlike the
		// trimmed set in convertObject.
		List<String> messageList = new ArrayList<>(controlResultList.size());
        final String attachRecognizeFailedMsg = ResManager.loadKDString("存在识别失败的附件", "AttachmentExecutor_4",
                "data-idi-core");
        for (ControlResult controlResult : controlResultList) {
            if (controlResult.isPass || !controlResult.isShow) {
                continue;
            }
            if ((isForce && controlResult.controlType == BillControlTypeEnum.FORCE)
                    || (!isForce && controlResult.controlType == BillControlTypeEnum.CONFIREM)
                    || (onlyAttachRecognizeFailed && controlResult.controlType == BillControlTypeEnum.FORCE
                    && attachRecognizeFailedMsg.equals(controlResult.showTxt))) {
                String msg;
                if (isForce) {
                    msg = StringUtils.isNotBlank(controlResult.decisionName) ? controlResult.decisionName + '：' + controlResult.showTxt : controlResult.showTxt;
                } else {
                	//无分数前缀：【智能数据洞察】
                	String noScoreTitle = ResManager.loadKDString("【智能数据洞察】","IDISchemaResultOpDataConvert_10", "data-idi-core");
                    msg = noScoreTitle + controlResult.showTxt;
                }
                messageList.add(msg);
            }
        }
        return messageList;
	}

	/**
	 * 处理决策项执行结果，将执行结果转化成单据控制类型<BR>
	 *
	 * @param result
	 *            上下文
	 * @return 控制结果
	 */
	public List<ControlResult> processDecisionResult(SchemaResult result) {
		// Flattens all areas and their decision results in order. A null area result list, null
		// decision list or null decision result adds nothing.
		List<ControlResult> list = new ArrayList<>(10);
		List<AreaResult> areaResultList = result.getAreaResults();
		if (areaResultList != null) {
			for (AreaResult areaResult : areaResultList) {
				List<DecisionResult> decisionResultList = areaResult.getDecisionResults();
				if (decisionResultList == null) {
					continue;
				}
				for (DecisionResult decisionResult : decisionResultList) {
					if(decisionResult == null) {
						continue;
					}
					list.addAll(processDecisionResult(decisionResult));
				}
			}
		}
		return list;
	}

    /**
     * 处理一个决策项执行结果，将决策项结果转换成单据控制类型
     *
     * @param decisionResult
     *            状态
     * @return 控制
     */
	public List<ControlResult> processDecisionResult(DecisionResult decisionResult) {
		// A null decision yields an empty list. An unrecognised match type goes to the custom
		// processor. KEYWORD and ALARM add exactly one entry; LINKUP_BILL, INVOICE and ATTACHMENT
		// add one per sub-result, or one fallback. AIATTACHMENT adds entries only when
		// needAiAttachmentResult is set.
		List<ControlResult> list = new ArrayList<>(10);
		if(decisionResult.getDecision() == null) {
			return list;
		}

		String matchType = decisionResult.getDecision().getMatchType();
		MatchType matchTypeEnum = MatchType.convertFromMatchType(matchType);
		if (matchTypeEnum == null) {
			// 自定义类型
			list.add(processCustomDecisionResult(decisionResult));
			return list;
		}
		switch (matchTypeEnum) {
		case LINKUP_BILL: {
			List<ControlResult> linkupBillList = processLinkupBill(decisionResult,
					decisionResult.getLinkUpBillResults());
			list.addAll(linkupBillList);
			break;
		}
		case INVOICE: {
			List<ControlResult> invoiceList = processInvoice(decisionResult);
			list.addAll(invoiceList);
			break;
		}
		case KEYWORD: {
			ControlResult keyWordResult = processKeyWordResult(decisionResult);
			list.add(keyWordResult);
			break;
		}
		case ALARM: {
			ControlResult alarmResult = processAlarmResult(decisionResult);
			list.add(alarmResult);
			break;
		}
		case ATTACHMENT: {
			List<ControlResult> attachmentList = processAttachmentResult(decisionResult);
			list.addAll(attachmentList);
			break;
		}
		case AIATTACHMENT: {
			if (needAiAttachmentResult) {
				//AI附件按附件检查的方式处理
				List<ControlResult> aiAttachmentList = processAttachmentResult(decisionResult);
				list.addAll(aiAttachmentList);
			}

			break;
		}
		default:
			break;
		}
		return list;
	}

	/**
	 * 自定义实现节点计算结果
	 * @param decisionResult
	 * @return
	 */
	private ControlResult processCustomDecisionResult(DecisionResult decisionResult) {
		// Starts as passed. The first non-green API item sets fail, which the merge control may
		// override, and supplies the text; once it stays failed, later items are ignored. An empty
		// item list means fail unless the merge control says otherwise. The decision's own text is
		// used when no item gave one.
		ControlResult cr = new ControlResult();
		cr.isPass = true;
		if (CollectionUtils.isNotEmpty(decisionResult.getApiDecisionResultItems())) {
			for (ApiDecisionResultItem resultItem : decisionResult.getApiDecisionResultItems()) {
				// 只要有一条没过则节点为不通过
				if (cr.isPass && !"green".equals(resultItem.getStatus())) {
					cr.isPass = false;
					cr.isPass = isPass(decisionResult, cr.isPass);
					cr.showTxt = resultItem.getShowText();
				}
			}
		} else {
			cr.isPass = false;
			cr.isPass = isPass(decisionResult, cr.isPass);
		}
		cr.decisionName = decisionResult.getDecision().getName();
		if (cr.showTxt == null) {
			cr.showTxt = decisionResult.getShowText();
		}
		cr.deductPoints = calculate(decisionResult.getDecision().getMark(), decisionResult.getDeductPercent());
		cr.controlType = decisionResult.getDecision().getBillControl();
		return cr;
	}

	/**
	 * 处理预警结果
	 * @param decisionResult
	 * @return
	 */
	private ControlResult processAlarmResult(DecisionResult decisionResult) {
		// Only an over-limit check builds the special message from the decision name, the minimum
		// checked count and the original text. Its base pass value is false even when green, so
		// only the merge control can pass it. A green result is downgraded to CONFIREM.
		CheckLimitResult checkLimitResult;
		if ((checkLimitResult = decisionResult.getCheckLimitResult()) != null && checkLimitResult.isOverLimit()) {
			CheckLimitResult alarmResult = decisionResult.getCheckLimitResult();
			ControlResult cr = new ControlResult();
			cr.isPass = isPass(decisionResult, false);
			cr.decisionName = "";
			String msg = ResManager.loadKDString("检查项【%1$s】仅检查前%2$d行，%3$s",
					"IDISchemaResultOpDataConvert_13", "data-idi-core");
			cr.showTxt = String.format(msg, decisionResult.getDecision().getName(),
					alarmResult.getMinLimitCount(), alarmResult.getOriginalShowText());
			cr.deductPoints = calculate(decisionResult.getDecision().getMark(), decisionResult.getDeductPercent());
			cr.controlType = "green".equals(decisionResult.getStatus())
					? BillControlTypeEnum.CONFIREM : decisionResult.getDecision().getBillControl();
			cr.status = decisionResult.getStatus();
			return cr;
		}
		// Without an over-limit check the alarm is judged like any plain decision, by its status.
		return processNormalResult(decisionResult);
	}

    /**
     * 根据单据控制合并结果，判断检查结果是否通过
     *
     * @param decisionResult 决策结果
     * @param originValue    原始的通过不通过
     * @return 是否通过
     */
	private boolean isPass(DecisionResult decisionResult, boolean originValue) {
		// The merge control is asked only when it and the decision exist, and a null answer falls
		// back to originValue. Example: merge returns false for a green result, so the item fails.
		if (this.adjustMergeBillControl == null || decisionResult.getDecision() == null) {
			return originValue;
		}
		Boolean ispass = this.adjustMergeBillControl.isPass(decisionResult.getDecision().getPk());
		if (ispass == null) {
			return originValue;
		}
		return ispass;
	}

	/**
	 * The over-limit branch is skipped when the decision is NOCONTROL. Green over-limit results
	 * get an empty name and a warning that uses %2$d twice, and the fourth format argument is not
	 * referenced. Non-green results keep the name and the original text.
	 */
	private ControlResult processKeyWordResult(DecisionResult decisionResult) {
		CheckLimitResult checkLimitResult;
		BillControlTypeEnum billControlTypeEnum = decisionResult.getDecision().getBillControl();
		// 检查行数超出限制
		if ((checkLimitResult = decisionResult.getCheckLimitResult()) != null && checkLimitResult.isOverLimit()
				&& billControlTypeEnum != BillControlTypeEnum.NOCONTROL) {
			ControlResult cr = new ControlResult();
			cr.isPass = isPass(decisionResult, false);
			cr.decisionName = "green".equals(decisionResult.getStatus()) ? ""
					: decisionResult.getDecision().getName();
			String msg = ResManager.loadKDString(
					"检查项【%1$s】仅检查%2$d行，“%3$s”。单据提交通过与否仅根据检查%2$d行的校验结果判断，请谨慎通过。",
					"IDISchemaResultOpDataConvert_14", "data-idi-core");
			cr.showTxt = "green".equals(decisionResult.getStatus()) ? String.format(msg,
					decisionResult.getDecision().getName(), checkLimitResult.getMinLimitCount(),
					checkLimitResult.getOriginalShowText(), checkLimitResult.getMinLimitCount())
					: checkLimitResult.getOriginalShowText();
			cr.deductPoints = calculate(decisionResult.getDecision().getMark(), decisionResult.getDeductPercent());
			cr.controlType = "green".equals(decisionResult.getStatus())
					? BillControlTypeEnum.CONFIREM : decisionResult.getDecision().getBillControl();
			cr.status = decisionResult.getStatus();
			return cr;
		}
		// Normal path: passes on green status only, before the merge control override.
		ControlResult cr = new ControlResult();
		cr.isPass = isPass(decisionResult, "green".equals(decisionResult.getStatus()));
		cr.decisionName = decisionResult.getDecision().getName();
		if (StringUtils.isEmpty(decisionResult.getShowText()) && StringUtils.isEmpty(decisionResult.getStatus())
				&& MatchType.LINKUP_BILL.getType().equals(decisionResult.getDecision().getMatchType())) {
			// 启动条件不满足或未找到任何一张目标单或未命中任何一个检查项
			cr.showTxt = ResManager.loadKDString("启动条件不满足或未找到任何一张目标单或未命中任何一个检查项",
					"IDISchemaResultOpDataConvert_9", "data-idi-core");
		} else {
			// 检查项-检查限制
			cr.showTxt = decisionResult.getShowText() == null ? ""
					: (checkLimitResult != null && checkLimitResult.isOverLimit())
							? checkLimitResult.getOriginalShowText() : decisionResult.getShowText();
			
			// 填充关键字
			DecisionFrontEndResult frontEndResult = decisionResult.getFrontEndResult();
			StringBuilder keyWordBuild = new StringBuilder();
			if (frontEndResult != null) {
				// Only hover rows with exactly two cells count. The second cell's semicolons
				// become enumeration commas and one trailing comma is dropped. Example: "a;b;"
				// becomes "a、b"; with a row "c" the joined tail is "a、b、c", appended after a
				// full-width comma.
				List<List<HoverContent>> tableList = frontEndResult.getHoverContent();
				if(CollectionUtils.isNotEmpty(tableList)) {
					for (List<HoverContent> row : tableList) {
						if(CollectionUtils.isNotEmpty(row) && row.size() == 2) {
							String keyword = row.get(1) == null ? "" : row.get(1).getContent();
							if(StringUtils.isNotEmpty(keyword)) {
								String showKey = keyword.replaceAll(";", "、");
								showKey = showKey.length() - 1 == showKey.lastIndexOf("、") ? showKey.substring(0, showKey.length() - 1) : showKey;
								keyWordBuild.append("、").append(showKey);
							}
						}
					}
				}
			}
			if(keyWordBuild.length()>0) {
				cr.showTxt += "，" + keyWordBuild.substring(1);
			}
		}
		cr.deductPoints = calculate(decisionResult.getDecision().getMark(), decisionResult.getDeductPercent());
		cr.controlType = decisionResult.getDecision().getBillControl();
		cr.status = decisionResult.getStatus();
		return cr;
	}

	/**
	 * One entry per link-up result, sharing the decision's name, control type and mark. Pass is
	 * judged by pk plus match rule. An empty or null list falls back to processNormalResult.
	 */
	private List<ControlResult> processLinkupBill(DecisionResult decisionResult, List<LinkUpBillResult> linkUpBillResultList) {
		List<ControlResult> list = new ArrayList<>(10);
		Decision decision = decisionResult.getDecision();
		String decisionName = decision.getName();
		BillControlTypeEnum billControlTypeEnum = decision.getBillControl();
		int mark = decision.getMark();
		if (linkUpBillResultList != null && !linkUpBillResultList.isEmpty()) {
			
			for (LinkUpBillResult linkUpBillResult : linkUpBillResultList) {
				ControlResult cr = new ControlResult();
				cr.isPass = isPass(decisionResult, linkUpBillResult);
				cr.decisionName = decisionName;
				cr.showTxt = linkUpBillResult.getShowText();
				cr.controlType = billControlTypeEnum;
				cr.deductPoints = calculate(mark, linkUpBillResult.getDeductPercent());
				cr.status = linkUpBillResult.getStatus();
				// Kept so the merge control lookup and callers can identify the rule; it stays -2
				// for entries that do not come from sub-results.
				cr.matchRuleIndex = linkUpBillResult.getMatchRule();
				list.add(cr);
			}
		} else {
			ControlResult cr = processNormalResult(decisionResult);
			list.add(cr);
		}

		return list;
	}

	/**
	 * Same shape as processLinkupBill, but over attachment results; AIATTACHMENT decisions reuse
	 * it when enabled.
	 */
	public List<ControlResult> processAttachmentResult(DecisionResult decisionResult) {
		List<ControlResult> list = new ArrayList<>(10);
		Decision decision = decisionResult.getDecision();
		String decisionName = decision.getName();
		BillControlTypeEnum billControlTypeEnum = decision.getBillControl();
		int mark = decision.getMark();
		List<LinkUpBillResult> attachmentResultList = decisionResult.getAttachmentResults();
		if (attachmentResultList != null && !attachmentResultList.isEmpty()) {
			for (LinkUpBillResult attachmentResult : attachmentResultList) {
				ControlResult cr = new ControlResult();
				cr.isPass = isPass(decisionResult, attachmentResult);
				cr.decisionName = decisionName;
				cr.showTxt = attachmentResult.getShowText();
				cr.controlType = billControlTypeEnum;
				cr.deductPoints = calculate(mark, attachmentResult.getDeductPercent());
				cr.status = attachmentResult.getStatus();
				cr.matchRuleIndex = attachmentResult.getMatchRule();
				list.add(cr);
			}
		} else {
			ControlResult cr = processNormalResult(decisionResult);
			list.add(cr);
		}

		return list;
	}

    /**
     * 根据单据控制合并结果，判断检查结果是否通过
     *
     * @param decisionResult   决策结果
     * @param linkUpBillResult 联查结果
     * @return 是否通过
     */
	private boolean isPass(DecisionResult decisionResult, LinkUpBillResult linkUpBillResult) {
		// Looks up by decision pk and match rule; a null merge control, decision or answer falls
		// back to the sub-result's own flag.
		if (this.adjustMergeBillControl == null || decisionResult.getDecision() == null) {
			return linkUpBillResult.isPass();
		}
		Boolean ispass = this.adjustMergeBillControl.isPass(decisionResult.getDecision().getPk(),
				linkUpBillResult.getMatchRule());
		if (ispass == null) {
			return linkUpBillResult.isPass();
		}
		return ispass;
	}

	/**
	 * 处理智能发票执行结果，从decisionResult的invoiceImageRuleResults生成新的ControlResult
	 *
	 * @param decisionResult 决策结果
	 * @return 处理后的ControlResult
	 */
	private List<ControlResult> processInvoice(DecisionResult decisionResult) {
		// Null invoice entries are skipped, so a list of only nulls yields an empty result rather
		// than the fallback entry.
		List<ControlResult> list = new ArrayList<>(10);
		List<InvoiceImageRuleResult> resultList = decisionResult.getInvoiceImageRuleResults();
		Decision decision = decisionResult.getDecision();
		String decisionName = decision.getName();
		BillControlTypeEnum billControlTypeEnum = decision.getBillControl();
		int mark = decision.getMark();
		if (resultList != null && !resultList.isEmpty()) {
			for (InvoiceImageRuleResult invoiceImageRuleResult : resultList) {
				if (invoiceImageRuleResult == null) {
					continue;
				}
				ControlResult cr = new ControlResult();
				cr.isPass = isPass(decisionResult, invoiceImageRuleResult);
				cr.decisionName = decisionName;
				cr.showTxt = invoiceImageRuleResult.getText();
				cr.controlType = billControlTypeEnum;
				cr.deductPoints = calculate(mark, invoiceImageRuleResult.getDeductPercent());
				cr.status = invoiceImageRuleResult.getStatus();
				// ruleNo keys the merge control lookup in the invoice isPass overload; it stays
				// empty for non-invoice entries.
				cr.ruleNo = invoiceImageRuleResult.getRuleNo();
				list.add(cr);
			}
		} else {
			ControlResult cr = processNormalResult(decisionResult);
			list.add(cr);
		}
		return list;
	}

    /**
     * 根据单据控制合并结果，判断检查结果是否通过
     *
     * @param decisionResult          决策结果
     * @param invoiceImageRuleResult  发票影像结果
     * @return 是否通过
     */
	private boolean isPass(DecisionResult decisionResult, InvoiceImageRuleResult invoiceImageRuleResult) {
		// Same fallback rules as the link-up overload, but keyed by the invoice rule number.
		if (this.adjustMergeBillControl == null || decisionResult.getDecision() == null) {
			return invoiceImageRuleResult.isPass();
		}
		Boolean ispass = this.adjustMergeBillControl.isPass(decisionResult.getDecision().getPk(),
				invoiceImageRuleResult.getRuleNo());
		if (ispass == null) {
			return invoiceImageRuleResult.isPass();
		}
		return ispass;
	}

    /**
     * 处理正常的决策结果
     *
     * @param decisionResult 决策结果
     * @return 计算结果
     */
	private ControlResult processNormalResult(DecisionResult decisionResult) {
		// Statuses green, empty and normal pass; any other status, including null, fails unless
		// the merge control overrides it. A link-up decision with empty text and empty status gets
		// a fixed message.
		ControlResult cr = new ControlResult();
		cr.isPass = "green".equals(decisionResult.getStatus())
				|| "empty".equals(decisionResult.getStatus())
				|| "normal".equals(decisionResult.getStatus());
		cr.isPass = isPass(decisionResult, cr.isPass);
		cr.decisionName = decisionResult.getDecision().getName();
		if (StringUtils.isEmpty(decisionResult.getShowText()) && StringUtils.isEmpty(decisionResult.getStatus())
				&& MatchType.LINKUP_BILL.getType().equals(decisionResult.getDecision().getMatchType())) {
			// 启动条件不满足或未找到任何一张目标单或未命中任何一个检查项
			cr.showTxt = ResManager.loadKDString("启动条件不满足或未找到任何一张目标单或未命中任何一个检查项",
					"IDISchemaResultOpDataConvert_9", "data-idi-core");
		} else {
			cr.showTxt = decisionResult.getShowText() == null ? "" : decisionResult.getShowText();
		}

		cr.deductPoints = calculate(decisionResult.getDecision().getMark(), decisionResult.getDeductPercent());
		cr.controlType = decisionResult.getDecision().getBillControl();
		cr.status = decisionResult.getStatus();
		return cr;

	}

	/**
	 * Returns mark times percent divided by 100, rounded with DECIMAL4. Example: mark 10 and
	 * percent 25 give 2.5. A null or zero percent, or a zero mark, gives ZERO; a percent above
	 * HUNDRED throws KDBizException.
	 */
	private BigDecimal calculate(int decisionScore, BigDecimal deductPercent) {
		BigDecimal decisionScorebig = new BigDecimal(decisionScore, DecisionResult.DECIMAL4);
		if (deductPercent != null && deductPercent.compareTo(BigDecimal.ZERO) != 0 && decisionScore != 0) {
			if (deductPercent.compareTo(DecisionResult.HUNDRED) > 0) {
				throw new KDBizException(ResManager.loadKDString("扣分比例大于100。", "IDISchemaResultOpDataConvert_8",
						"data-idi-core"));
			}

			return decisionScorebig.multiply(deductPercent, DecisionResult.DECIMAL4).divide(DecisionResult.HUNDRED,
					DecisionResult.DECIMAL4);
		}
		return BigDecimal.ZERO;
	}

	/**
	 * 控制结果 1.是否通过 2.节点名称 3.扣分值 4.显示信息 5.处理方式
	 *
	 */
	public static class ControlResult {

		/**
		 * isPass is the final flag after any merge override; deductPoints is never null when built
		 * here, since calculate returns ZERO when there is no deduction.
		 */
		public boolean isPass;
		public String decisionName;
		public String showTxt;
		public BigDecimal deductPoints;
		public BillControlTypeEnum controlType;
		public boolean isShow = true;
		public String status;
		/**
		 * -2 marks entries not built from link-up or attachment sub-results; ruleNo likewise stays
		 * empty unless built from an invoice rule.
		 */
		public int matchRuleIndex = -2;
		public String ruleNo = "";

		@Override
		public String toString() {
			// matchRuleIndex and ruleNo are not included, so logged lists do not show them.
			return "ControlResult{" + "isPass=" + isPass + ", decisionName='" + decisionName + '\'' + ", showTxt='"
					+ showTxt + '\'' + ", deductPoints=" + deductPoints + ", controlType=" + controlType + ", isShow="
					+ isShow + ", status=" + status + '}';
		}
	}
}
