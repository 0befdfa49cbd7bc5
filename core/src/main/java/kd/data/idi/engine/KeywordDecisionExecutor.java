/*
 * Runs a keyword-detection decision over one bill and turns the hits into a DecisionResult with
 * status, deduction, hover texts and optional field highlights. execute first evaluates the
 * optional start condition through canStart, which can stop the run or restrict one entry to the
 * rows it fills into a shared index set. execute then walks each configured field, loads that
 * field's keyword and whitelist words through getKeywords, and sends each non-empty text to
 * IKeywordDetect. A single counter across all fields caps the number of texts sent at the value
 * from getLimit. Header, entry and subentry hits are recorded in separate maps that feed the final
 * highlight build.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.data.idi.model.BaseHighLight;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.constant.IDIEntityConstants;
import kd.data.idi.data.CheckLimitResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.KeywordConfig;
import kd.data.idi.data.KeywordConfigItem;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.sysparam.KeyWordProviderEnum;
import kd.data.idi.engine.ai.service.IKeywordDetect;
import kd.data.idi.util.HighLightBuilder;
import kd.data.idi.util.Pair;
import kd.data.idi.util.SystemParamHelper;

/**
 * Stateless implementation of DecisionExecutor: every working collection is local to one execute
 * call.
 */
public class KeywordDecisionExecutor implements DecisionExecutor{

	/**
	 * Returns null rather than a result when the decision has no keyword configuration, so callers
	 * must accept a null result.
	 */
	@Override
	public DecisionResult execute(SchemaContext context, Decision decision) {
		if (decision.getKeywordConfig() == null)
			return null;
		KeywordConfig keywordConfig = decision.getKeywordConfig();
		DynamicObject billObj = ExecutorHelper.getSelfBill(context);
		// Receives deduct(0) on the empty and green paths and deduct(100) on the alarming path;
		// getValue then supplies the deduct percent.
		DeductionGrade deductionGrade = new DeductionGrade(context);
		// 处理"启动条件"
		IDICondition startCondition = keywordConfig.getStartCondition();
		// 匹配启动条件的分录
		Set<Integer> matchStartConditionEntryIndexSet = new HashSet<>(10);
		String entryName = ""; // 启动条件参考的分录名称，不一定存在
		// A condition is evaluated only when its script is non-empty; otherwise entryName stays ""
		// and no row filtering happens, because no field's entry name equals "".
		if (startCondition != null && StringUtils.isNotEmpty(startCondition.getScript())) {
			Pair<Boolean, String> startConditionPair = canStart(startCondition, billObj, matchStartConditionEntryIndexSet);
			// A failed start condition ends the decision before any detection, with status "empty"
			// and a zero deduction.
			if (!startConditionPair.getKey()) {
				DecisionResult result = new DecisionResult();
				result.setStatus("empty");
				deductionGrade.deduct(0);
				result.setDeductPercent(deductionGrade.getValue());
				result.setDecision(decision);
				result.setShowText(
						String.format(ResManager.loadKDString("%s : 启动条件不满足", "GeneralLedgerExecutor_7", "data-idi-core"), decision.getName())
				);
				return result;
			}
			// Names the one entry the condition referred to, or "" for a header-only condition;
			// only fields of this entry are filtered by matchStartConditionEntryIndexSet.
			entryName = startConditionPair.getValue();
		}
		// The cap counts texts actually sent to detect across all items together, not per item or
		// per field.
		int limitCount = getLimit();
		boolean isOutOfLimit = false;
		DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
		int jcTotal = 0, // 检测的总数
			detectCount = 0;// 检测到敏感词的文本个数
		List<String> headFieldList = new ArrayList<>(5), // 原始的文本字段
				hasKeyHeadFieldList = new ArrayList<>(5); // 包含敏感词表头字段
		Map<String, List<String>> entryFieldMap = new HashMap<>(5), // 原始的文本分录字段
				hasKeyEntryFieldMap = new HashMap<>(5); // 包含敏感词的分录字段
		Map<String, Map<String, List<String>>> subEntryFieldMap = new HashMap<>(5); //原始的子分录文本字段，按分录名、子分录名分组
		// 映射包含敏感词的分录key为分录名字段名, value 分录索引list
		Map<String, List<Integer>> hasKeyEntryIndexMap = new HashMap<>(5),
				entryIndexMap = new HashMap<>(5); // 原始分录索引
		Map<String, Map<Integer, List<Integer>>> subEntryIndexMap = new LinkedHashMap<>(5); // 原始子分录索引
		IKeywordDetect keywordDetect = IKeywordDetect.getInstance(); // 获取检测类实例
		for (KeywordConfigItem item : keywordConfig.getItems()) {
			String fieldName  = item.getPropertyName();
			// 根据字段名取值，若字段为分录，value为字段数组，若为文本，value为文本
			// 如果是子分录的话 Map<Integer, List<Object>>
			ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(billObj, fieldName, true, true);// 用名称取值
			Object value = valueAndName.getValue();
			String name = valueAndName.getName();
			// 如果是子分录，entry ->subentry = map
			if (value instanceof LinkedHashMap) {
				Map<Integer, List<Object>> subDataMap = (Map<Integer, List<Object>>)value;
				if (subDataMap != null && !subDataMap.isEmpty()) {
					// The field name must have at least two dot-separated parts, the entry name
					// and then the subentry name, or fields[1] throws.
					String[] fields = fieldName.split("\\.");
					String fieldEntryName = fields[0], fieldSubEntryName = fields[1];
					// Every subentry field is recorded here whether or not it has a hit, so both
					// highlight branches receive the same subEntryFieldMap.
					Map<String, List<String>> subFieldMap = subEntryFieldMap.computeIfAbsent(fieldEntryName, k -> new HashMap<>(3));
					List<String> subFieldList = subFieldMap.computeIfAbsent(fieldSubEntryName, k -> new ArrayList<>(5));
					subFieldList.add(fieldName);
					// Keyed by the full field name; each entry row index maps to the subentry rows
					// that had hits, and rows are added only on a hit.
					Map<Integer, List<Integer>> subIndexMap = subEntryIndexMap.computeIfAbsent(fieldName, k -> new HashMap<>(3));
					// getKeywords runs one library query for each configured item.
					Pair<List<String>, List<String>> keywordPair = getKeywords(item.getKeywordLibraryIds());
					List<String> keywordList = keywordPair.getKey(), whitelistList = keywordPair.getValue();
					Set<Map.Entry<Integer, List<Object>>> subDataSet = subDataMap.entrySet();
					for (Map.Entry<Integer, List<Object>> integerListEntry : subDataSet) {
						int entryIndex = integerListEntry.getKey();
						// 若字段在启动条件内，匹配对应行
						if (fieldEntryName.equals(entryName) && !matchStartConditionEntryIndexSet.contains(entryIndex))
							continue;
						List<Object> valueList = integerListEntry.getValue();
						if (CollectionUtils.isNotEmpty(valueList)) {
							// 有多个子分录值
							int index = -1;
							for (Object valueObj : valueList) {
								index++;
								// Null or empty values go to the else branch without being
								// counted; only a value met after the cap is reached sets
								// isOutOfLimit.
								if (valueObj != null && StringUtils.isNotEmpty(valueObj.toString()) && jcTotal < limitCount) {
									List<String> result = keywordDetect.detect(valueObj.toString(), item.getItemId(), keywordList, whitelistList);
									jcTotal++;
									if (!result.isEmpty()) {
										detectCount++;
										StringBuilder keywords = new StringBuilder();
										for (String keyword : result) {
											keywords.append(keyword).append(';');
										}
										String hoverTitle = name;
										// 显示分录行
										hoverTitle = hoverTitle +
												" " + String.format(ResManager.loadKDString("第%1$d行分录下第%2$d行子分录", "KeywordDecisionExecutor_1", "data-idi-core"),
														entryIndex + 1, index + 1);
										frontEndResult.addHoverContent(HoverContent.createText(hoverTitle), HoverContent.createText(keywords.toString()));
										List<Integer> subIndexList = subIndexMap.computeIfAbsent(entryIndex, k -> new ArrayList<>(2));
										subIndexList.add(index);
									}
								} else {
									// 超出限制个数时，跳出循环
									if (jcTotal >= limitCount) {
										isOutOfLimit = true;
										// This break leaves only the current row's value list;
										// later rows and items keep looping, but every further
										// non-empty value lands here again, so no more detection
										// occurs.
										break;
									}
								}
							}
						}
					}
				}
			} else {
				List<String> values = new ArrayList<>();
				boolean isSameEntry = false;
				String fieldEntryName = null;
				boolean isEntry = false;
				// An entry field yields one value per entry row; nulls become "" so that each list
				// position still equals its row index.
				if (value instanceof List) {
					List objs = (List)value;
					for (Object val : objs) {
						values.add(val == null ? "" : val.toString());
					}
					// 根据字段名，有分录的
					fieldEntryName = fieldName.split("\\.")[0];
					isSameEntry = fieldEntryName.equals(entryName);// 是否与启动条件为同一分录
					List<String> entryFieldList = entryFieldMap.computeIfAbsent(fieldEntryName, k -> new ArrayList<>(5));
					entryFieldList.add(fieldName);
					isEntry = true;
				} else {
					// A header field has one value, which may be null; isEmpty then skips
					// detection for it.
					String valueStr = value == null ? null : value.toString();
					values.add(valueStr);
					headFieldList.add(fieldName);
				}
				// 分录索引
				int index = -1;
				Pair<List<String>, List<String>> keywordPair = getKeywords(item.getKeywordLibraryIds());
				List<String> keywordList = keywordPair.getKey(), whitelistList = keywordPair.getValue();
				boolean hasKeyWord = false;
				for (String valueStr : values) {
					index++;
					if (isEntry) {
						// Every row index is recorded before the start-condition check, so rows
						// the condition skips still appear in the no-hit highlight.
						List<Integer> entryIndexList = entryIndexMap.computeIfAbsent(fieldName, k -> new ArrayList<>(5));
						entryIndexList.add(index);
					}
					// 若字段在启动条件内，匹配对应行
					if (isSameEntry && !matchStartConditionEntryIndexSet.contains(index)) {
						continue;
					}
					// The cap and limit handling match the subentry branch: empty text is skipped
					// uncounted, and only a non-empty text after the cap sets isOutOfLimit.
					if (!StringUtils.isEmpty(valueStr) && jcTotal < limitCount) {
						List<String> result = keywordDetect.detect(valueStr, item.getItemId(), keywordList, whitelistList);
						jcTotal++;
						if (!result.isEmpty()) {
							detectCount++;
							StringBuilder keywords = new StringBuilder();
							hasKeyWord = true;
							for (String keyword : result) {
								keywords.append(keyword).append(';');
							}
							String hoverTitle = name;
							if (isEntry) {
								// 显示分录行
								hoverTitle = hoverTitle +
										" " + String.format(ResManager.loadKDString("第%d行", "KeywordDecisionExecutor_0", "data-idi-core"), index + 1);
								List<Integer> entryIndexList = hasKeyEntryIndexMap.computeIfAbsent(fieldName, k -> new ArrayList<>(5));
								entryIndexList.add(index);
							} else {
								// A header field has a single value, so one item adds its name at
								// most once here.
								hasKeyHeadFieldList.add(fieldName);
							}
							frontEndResult.addHoverContent(HoverContent.createText(hoverTitle), HoverContent.createText(keywords.toString()));
						}
					} else {
						// 超出限制个数时，跳出循环
						if (jcTotal >= limitCount) {
							isOutOfLimit = true;
							break;
						}
					}
				}
				// 若包含敏感词，加入
				if (isEntry && hasKeyWord) {
					fieldEntryName = fieldName.split("\\.")[0];
					List<String> entryFieldList = hasKeyEntryFieldMap.computeIfAbsent(fieldEntryName, k -> new ArrayList<>(5));
					entryFieldList.add(fieldName);
				}
			}
		}
		SchemaExecutorLogger.info("Keyword Decision execute count:" + jcTotal);
		DecisionResult result = new DecisionResult();
		String limitMesg = "";
		CheckLimitResult outOfLimitResult = null;
		// The flag needs a value left over after the cap: with a limit of 1000 and exactly 1000
		// non-empty texts it stays false, while with 1001 it is set and the prefix reads
		// 【仅检测1000行】.
		if (isOutOfLimit) {
			// 超出限制
			outOfLimitResult = new CheckLimitResult();
			outOfLimitResult.setOverLimit(true);
			// 【仅检测%d行】
			String msg = ResManager.loadKDString("【仅检测%d行】", "KeywordDecisionExecutor_3", "data-idi-core");
			limitMesg = String.format(msg, jcTotal);
			outOfLimitResult.setMinLimitCount(jcTotal);
			result.setCheckLimitResult(outOfLimitResult);
		}
		result.setDecision(decision);
		// One detected text anywhere is enough to mark the whole decision alarming with a
		// deduction of 100.
		if (detectCount > 0) {
			result.setShowText(limitMesg + keywordConfig.getDetectedText());
			result.setStatus("alarming");
			result.setFrontEndResult(frontEndResult);
			deductionGrade.deduct(100);
			if (outOfLimitResult != null) {
				// The limit-result keeps the show text without the limit prefix, while the
				// decision's show text carries the prefix.
				outOfLimitResult.setOriginalShowText(keywordConfig.getDetectedText());
			}
		} else {
			result.setShowText(limitMesg + keywordConfig.getNotDetectedText());
			result.setStatus("green");
			deductionGrade.deduct(0);
			if (outOfLimitResult != null) {
				outOfLimitResult.setOriginalShowText(keywordConfig.getNotDetectedText());
			}
		}
		result.setDeductPercent(deductionGrade.getValue());
		// With hits, only fields and rows containing keywords are highlighted; with none, every
		// scanned header field and entry row is highlighted.
		if (context.isNeedHighLight()) {
			HighLightBuilder highLightBuilder = new HighLightBuilder();
			List<BaseHighLight> allHighLightList = new ArrayList<>(2);
			if (detectCount > 0) {
				highLightBuilder.buildKeywordHighLight(hasKeyHeadFieldList, hasKeyEntryFieldMap, subEntryFieldMap,
						hasKeyEntryIndexMap, subEntryIndexMap, allHighLightList, context.getSrcEntityType());
			} else {
				highLightBuilder.buildKeywordHighLight(headFieldList, entryFieldMap, subEntryFieldMap,
						entryIndexMap, subEntryIndexMap, allHighLightList, context.getSrcEntityType());
			}
			result.setHighLightList(allHighLightList);
		}
		return result;
	}


	/**
	 * Merges the keyword and whitelist words of every library whose id is listed. Duplicates are
	 * removed through the sets, so the returned lists have no fixed order; a null id list fails in
	 * the HashSet constructor.
	 */
	public Pair<List<String>, List<String>> getKeywords(List<Long> keywordLibraryIds) {
		Set<String> keywordSet = new HashSet<>();
		Set<String> whitelistSet = new HashSet<>();
		Set<Long> idSet = new HashSet<>(keywordLibraryIds);
		QFilter filter = new QFilter("id", "in", idSet);
		// try-with-resources closes the DataSet even when reading a row throws.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.data.idi.engine.KeywordDecisionExecutor",
				IDIEntityConstants.EN_IDI_KEYWORD_LIBRARY, "keyword,whitelist",
				new QFilter[]{filter}, "id");) {
			for (Row row : dataSet) {
				String keywordStr = row.getString("keyword");
				stringToSet(keywordStr, keywordSet);
				String whitelistStr = row.getString("whitelist");
				stringToSet(whitelistStr, whitelistSet);
			}
		}
		return new Pair<>(new ArrayList<>(keywordSet), new ArrayList<>(whitelistSet));
	}

	private void stringToSet(String keywordStr, Set<String> keywordSet) {
		if (StringUtils.isNotEmpty(keywordStr)) {
			// The stored text is split on '-', and empty pieces are dropped, so "a--b-" yields
			// only a and b.
			String[] keywordArr = keywordStr.split("\\-");
			for (String kw : keywordArr) {
				if (StringUtils.isNotEmpty(kw)) {
					keywordSet.add(kw);
				}
			}
		}
	}

	/**
	 * Builds a detection-failure result whose status and message report that the row limit was
	 * exceeded, with a zero deduction.
	 */
	private DecisionResult createOutOfLimitResult(Decision decision, DeductionGrade deductionGrade) {
		DecisionResult dr = new DecisionResult();
		dr.setStatus("nocontrolbillcontrolalarming");

		String message = ResManager.loadKDString("%s：检测失败。执行敏感词检测的分录行数已超出参数限制的最大范围，请人工检查。",
				"KeywordDecisionExecutor_2", "data-idi-core");
		dr.setShowText(String.format(message, decision.getName()));
		dr.setDecision(decision);
		deductionGrade.deduct(0);
		dr.setDeductPercent(deductionGrade.getValue());
		return dr;
	}

	/**
	 * Reads the provider system parameter on each call. The NLP provider uses its configured line
	 * limit, falling back to 1000; any other provider gets a fixed 100000.
	 */
	public static int getLimit() {
		String keyWordProvider = SystemParamHelper.getParam(SystemParamHelper.KEY_WORD_PROVIDER);
		KeyWordProviderEnum keyWordProviderEnum = KeyWordProviderEnum.convert(keyWordProvider);
		int limit;
		if (keyWordProviderEnum == KeyWordProviderEnum.NLP) {
			Object param = SystemParamHelper.getParam(SystemParamHelper.NLP_LIMIT_LINENUM);
			// A missing or non-Integer parameter value falls back to 1000.
			if (param instanceof Integer) {
				limit = (Integer)param;
			} else {
				limit = 1000;
			}
			SchemaExecutorLogger.info("use NLP, limit:" + limit);
		} else { // 默认为IDI
			limit = 100000;
			SchemaExecutorLogger.info("use idi, limit:" + limit);
		}
		return limit;
	}

	/**
	 *  1个数据分录满足启动条件就执行该业务规则
	 * @param startCondition
	 * @param billObj
	 * @param matchStartConditionEntryIndexSet 收集满足启动条件的分录行号
	 * @return 是否执行、匹配的分录名称
	 */
	private Pair<Boolean, String> canStart(IDICondition startCondition, DynamicObject billObj,
										 Set<Integer> matchStartConditionEntryIndexSet) {
		// Finds which entries the script references; more than one entry is rejected with a
		// KDBizException before anything runs.
		String billType = billObj.getDynamicObjectType().getName();
		String script = startCondition.getScript();
		MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(billType);
		Set<String> propSet = ScriptUtils.getEntries(srcEntityType, script, new String[]{billType});
		if (propSet.size() > 1){
			throw new KDBizException(ResManager.loadKDString("启动条件不支持跨源单的多个分录。", "LinkUpBillDecisionExecutor_12", "data-idi-core"));
		}
		Map<String, Object> ctx = new HashMap<>(1);
		// The script reads the bill through the variable named after the bill type with the
		// _billObj suffix.
		ctx.put(billType + "_billObj", billObj);
		ScriptLocaleFieldHandler scriptLocaleFieldHandler = new ScriptLocaleFieldHandler();
		String localeScript = scriptLocaleFieldHandler.processLocaleField(script, new String[]{billType}, billObj);
		// For a single-entry condition, the entry field references are rewritten to index by i,
		// and the condition is wrapped in a loop over every entry row. Each row that satisfies the
		// condition adds its index to the caller's set, which execute then uses to filter that
		// entry's rows.
		if (propSet.size() == 1) {
			//替换成索引执行单个
			//单分录执行并收集可以启动的行号
			String startConditionEntry = propSet.iterator().next();
			int sourceEntrySize =  billObj.getDynamicObjectCollection(startConditionEntry).size();
			ctx.put("rowSize",sourceEntrySize);
			ctx.put("__matchEntryIndexSet__",matchStartConditionEntryIndexSet);
			String entryScript =ScriptUtils.supportEntryPropertyStringIndex(srcEntityType,localeScript,"i");
			String ifStem = "if(%s){\n  __matchEntryIndexSet__.add(i);\n}";
			String ifScript = String.format(ifStem,entryScript);
			String forStem = "for(var i=0; i<rowSize; i++){\n%s}";
			String forScript = String.format(forStem, ifScript);
			ScriptFormIdHandler.runScript(billType, null, ctx, forScript);
			// Start succeeds when at least one row matched; the set is shared with execute, so its
			// contents outlive this call.
			boolean matchData = !matchStartConditionEntryIndexSet.isEmpty();
			return new Pair<>(matchData,startConditionEntry);
		} else {
			// propSet.size() == 0 , 无分录取值
			Boolean matchData = (Boolean) ScriptFormIdHandler.runScript(billType, null, ctx, localeScript);
			return new Pair<>(matchData,"");
		}
	}

}
