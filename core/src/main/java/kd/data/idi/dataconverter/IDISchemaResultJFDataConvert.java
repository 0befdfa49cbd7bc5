/*
 * Turns a scan result into nested maps for a front end: a status, then a list of areas, each
 * holding decision entries with name, status and "resultdescripts" (show text plus an optional
 * popover). One entry point reads an in-memory SchemaResult, the other reads stored records whose
 * "result_tag" holds a DecisionResult as JSON. Both keep only decisions whose match type is
 * link-up bill or is not a known type, and route them to buildLinkBillResult or buildCustomResult.
 * Both builders call buildPopover, which reshapes a grid of hover content into title/values lists.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;
import kd.data.idi.util.IDIJSONUtils;

public class IDISchemaResultJFDataConvert implements IIDIDataConverter<SchemaResult, Map<String, Object>, Schema> {
	@Override
	public Map<String, Object> convertObject(SchemaResult schemaResult, Schema schema) {
		Map<String, Object> schemaResultMap = new HashMap<>();

		// Starts as "succeed" and turns to "failed" once any decision result has status "none";
		// nothing sets it back, and it stays "succeed" when there are no areas.
		String schemaStatus = "succeed"; // 全局校验通过
		List<AreaResult> areaResultList = schemaResult.getAreaResults();
		List<Map<String, Object>> areaResultMapList = new ArrayList<>(areaResultList == null ? 0 : areaResultList.size());
		if (CollectionUtils.isNotEmpty(areaResultList)) {
			for (AreaResult areaResult : areaResultList) {
				// The area map is created before its decisions are checked, but it is only added
				// to the output further down, so an area with no decisions leaves no trace.
				Map<String, Object> areaResultMap = new HashMap<>(4);

				Area area = areaResult.getArea();
				areaResultMap.put("area", area.getTitle());
				List<DecisionResult> decisionResultList = areaResult.getDecisionResults();
				if (CollectionUtils.isEmpty(decisionResultList)) {
					continue;
				}

				List<Map<String, Object>> list = new ArrayList<>(decisionResultList.size());

				for (DecisionResult decisionResult : decisionResultList) {
					if (decisionResult == null) {
						continue;
					}

					String decisionResultStatus = decisionResult.getStatus();

					// 校验是否失败, 取决于决策结果
					if ("none".equals(decisionResultStatus)) {
						schemaStatus = "failed";
						decisionResultStatus = "failed";
					}

					Decision decision = decisionResult.getDecision();
					if (decision == null) {
						continue;
					}

					String matchType = decision.getMatchType();
					MatchType matchTypeEnum = MatchType.convertFromMatchType(matchType);
					// Known match types other than link-up bill are dropped here; unknown types
					// are treated as custom API results.
					if (matchTypeEnum == MatchType.LINKUP_BILL || (!MatchType.containsType(matchType))) { // 关联单据或自定义类型
						Map<String, Object> itemResultMap = new HashMap<>();
						itemResultMap.put("decision", decision.getName());
						itemResultMap.put("status", decisionResultStatus);

						List<Map<String, Object>> result = matchTypeEnum == MatchType.LINKUP_BILL
								? buildLinkBillResult(decisionResult) : buildCustomResult(decisionResult);
						itemResultMap.put("resultdescripts", result);

						list.add(itemResultMap);
					}
				}

				// An area is kept only if at least one of its decisions passed the filter.
				if (!list.isEmpty()) {
					areaResultMap.put("decisionresults", list);
					areaResultMapList.add(areaResultMap);
				}
			}
		}
		schemaResultMap.put("status", schemaStatus);
		schemaResultMap.put("arearesults", areaResultMapList);

		return schemaResultMap;
	}

	/**
	 * 将IDI扫描结果转为Map对象
	 *
	 * @param schemaResult 扫描记录信息
	 * @param itemResultList 形式审查结果明细
	 * @return
	 */
	public Map<String, Object> convertObject(DynamicObject schemaResult, List<DynamicObject> itemResultList) {

		Map<String, Object> schemaResultMap = new HashMap<>();

		// Unlike the other overload, the status here is read from the stored record rather than
		// derived from the decision statuses.
		schemaResultMap.put("billid", schemaResult.getString("billid"));
		schemaResultMap.put("billtype", schemaResult.getString("billtype"));
		// The cast picks String.valueOf(Object), so a missing id becomes the text "null" rather
		// than throwing.
		schemaResultMap.put("schemaid", String.valueOf((Object) schemaResult.get("schema_id")));
		schemaResultMap.put("createdate", schemaResult.getDate("createdate"));
		schemaResultMap.put("status", schemaResult.getString("status"));

		// 按领域分组
		Map<String, List<DynamicObject>> itemMap = new LinkedHashMap<>(10);
		// Groups items by their "area" string while keeping first-seen order, e.g. areas B, A, B
		// give groups B(2), A(1).
		for (DynamicObject itemDynamicObject : itemResultList) {
			String area = itemDynamicObject.getString("area");
			List<DynamicObject> list = itemMap.get(area);
			if (list == null) {
				list = new ArrayList<>(10);
				itemMap.put(area, list);
			}
			list.add(itemDynamicObject);
		}

		// 多个领域
		List<Map<String, Object>> areaResultList = new ArrayList<>(itemMap.size());

		Set<Map.Entry<String, List<DynamicObject>>> itemEntrySet = itemMap.entrySet();

		for (Map.Entry<String, List<DynamicObject>> itemEntry : itemEntrySet) {

			Map<String, Object> areaResult = new HashMap<>();

			// 领域名称
			String areaName = itemEntry.getKey();
			areaResult.put("area", areaName);

			List<DynamicObject> decisionResultList = itemEntry.getValue();
			// 决策项结果
			List<Map<String, Object>> list = new ArrayList<>(decisionResultList.size());
			for (DynamicObject itemResult : decisionResultList) {
				String matchType = itemResult.getString("matchtype");
				MatchType matchTypeEnum = MatchType.convertFromMatchType(matchType);
				if (matchTypeEnum == MatchType.LINKUP_BILL || (!MatchType.containsType(matchType))) {
					Map<String, Object> itemResultMap = new HashMap<>();
					itemResultMap.put("decision", itemResult.getString("item"));
					itemResultMap.put("status", itemResult.getString("status"));

					// If "result_tag" is empty or cannot be parsed, the item is still listed, just
					// without "resultdescripts".
					String decisionResultStr = itemResult.getString("result_tag");

					if (StringUtils.isNotEmpty(decisionResultStr)) {
						DecisionResult decisionResult = IDIJSONUtils.cast(decisionResultStr, DecisionResult.class);
						if (decisionResult != null) {
							List<Map<String, Object>> result = matchTypeEnum == MatchType.LINKUP_BILL
									? buildLinkBillResult(decisionResult) : buildCustomResult(decisionResult);
							itemResultMap.put("resultdescripts", result);
						}
					}
					list.add(itemResultMap);
				}
			}
			// Here an area is added even when none of its items passed the match-type filter,
			// giving an empty "decisionresults" list.
			areaResult.put("decisionresults", list);
			areaResultList.add(areaResult);
		}

		schemaResultMap.put("arearesults", areaResultList);

		return schemaResultMap;
	}

	/**
	 * 构建关联单据决策结果
	 * @param decisionResult
	 * @return
	 */
	private List<Map<String, Object>> buildLinkBillResult(DecisionResult decisionResult) {
		List<Map<String, Object>> result = new ArrayList<>(3);
		List<LinkUpBillResult> linkUpBillResultList = decisionResult.getLinkUpBillResults();
		// Each linked bill gets its own entry; when there are none, a single entry is built from
		// the decision's own text and front-end result.
		if (linkUpBillResultList != null && !linkUpBillResultList.isEmpty()) {
			for (LinkUpBillResult linkUpBillResult : linkUpBillResultList) {
				Map<String, Object> resultMap = new HashMap<>();
				resultMap.put("showtext", linkUpBillResult.getShowText());
				resultMap.put("popover", buildPopover(linkUpBillResult.getFrontEndResult()));
				result.add(resultMap);
			}
		}else {
			Map<String, Object> resultMap = new HashMap<>();
			resultMap.put("showtext", decisionResult.getShowText());
			resultMap.put("popover", buildPopover(decisionResult.getFrontEndResult()));
			result.add(resultMap);
		}
		return result;
	}

	/**
	 * 构建弹窗明细
	 * @param frontEndResult
	 * @return
	 */
	private Map<String, Object> buildPopover(DecisionFrontEndResult frontEndResult) {
		// Returns null when there is no front-end result or no hover content, so "popover" may be
		// null in the output.
		if(frontEndResult != null){
			Map<String, Object> popoverMap = new HashMap<>(3);
			List<List<HoverContent>> hoverContent = frontEndResult.getHoverContent();
			if(hoverContent != null && !hoverContent.isEmpty()) {
				popoverMap.put("tableStyle", frontEndResult.isTableStyle());
				List<Map<String, Object>> dataList = new ArrayList<>(hoverContent.size());
				popoverMap.put("contents", dataList);
				// Table style: row 0 holds column titles and later rows hold cells. For example,
				// [[A,B],[1,2],[3,4]] gives [{title:A, values:[1,3]}, {title:B, values:[2,4]}].
				if (frontEndResult.isTableStyle()) {
					// 表格样式
					List<HoverContent> titleList = hoverContent.get(0);
					Map<String, List<String>> dataMap = new LinkedHashMap<>(titleList.size());
					for (HoverContent content : titleList) {
						List<String> valueList = new ArrayList<>(hoverContent.size() - 1);
						dataMap.put(content.getContent(), valueList);
						Map<String, Object> popoverDataMap = new HashMap<>();
						popoverDataMap.put("title", content.getContent());
						popoverDataMap.put("values", valueList);
						dataList.add(popoverDataMap);
					}
					for (int rowIndex = 1; rowIndex < hoverContent.size(); rowIndex++) {
						List<HoverContent> rowData = hoverContent.get(rowIndex);
						// A data row may be shorter than the title row, but it must not be longer,
						// because each cell looks up the title at its own column index.
						for (int columnIndex = 0; columnIndex < rowData.size(); columnIndex++) {
							String title = titleList.get(columnIndex).getContent();
							List<String> columnDataList = dataMap.get(title);
							columnDataList.add(rowData.get(columnIndex).getContent());
						}
					}
				} else {
					// 非表格样式 第一列为标题列
					for (int rowIndex = 0; rowIndex < hoverContent.size(); rowIndex++) {
						List<HoverContent> rowData = hoverContent.get(rowIndex);
						Map<String, Object> popoverDataMap = new HashMap<>();
						List<String> valueList = new ArrayList<>(hoverContent.size() - 1);
						popoverDataMap.put("values", valueList);
						dataList.add(popoverDataMap);
						for (int columnIndex = 0; columnIndex < rowData.size(); columnIndex++) {
							HoverContent hc = rowData.get(columnIndex);
							if(HoverContent.ContentType.TITLE == hc.getType()) {
								popoverDataMap.put("title", hc.getContent());
							}else {
								valueList.add(rowData.get(columnIndex).getContent());
							}
						}
					}
				}
				return popoverMap;
			}
		}
		return null;
	}

	/**
	 * 构建自定义决策结果
	 * @param decisionResult
	 * @return
	 */
	private List<Map<String, Object>> buildCustomResult(DecisionResult decisionResult) {
		List<Map<String, Object>> result = new ArrayList<>(3);
		// With no API items this returns an empty list, unlike buildLinkBillResult, which falls
		// back to a single entry.
		List<ApiDecisionResultItem> apiDecisionResultItemList = decisionResult.getApiDecisionResultItems();
		if(apiDecisionResultItemList != null && !apiDecisionResultItemList.isEmpty()){
			for(ApiDecisionResultItem apiDecisionResultItem : apiDecisionResultItemList){
				Map<String, Object> resultMap = new HashMap<>();
				resultMap.put("showtext", apiDecisionResultItem.getShowText());

				// API items carry only raw hover contents, so they are wrapped in a fresh
				// front-end result forced to table style, which makes their first row act as
				// column titles.
				DecisionFrontEndResult decisionFrontEndResult = new DecisionFrontEndResult();
				decisionFrontEndResult.setHoverContent(apiDecisionResultItem.getHoverContents());
				decisionFrontEndResult.setTableStyle(true); // 自定义结果默认为表格样式

				resultMap.put("popover", buildPopover(decisionFrontEndResult));
				result.add(resultMap);
			}
		}
		return result;
	}
}
