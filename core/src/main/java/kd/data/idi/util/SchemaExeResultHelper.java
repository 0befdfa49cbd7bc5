/*
 * Stores, reads and archives the outcome of running a checking schema against a bill. There is one
 * header row in idi_schemaexeresult, one item row per decision in idi_itemexeresult, and manual
 * adjustment rows in idi_adjustitemexeresult, each linked to its parent by id. A run creates the
 * header as running, fills item rows through updateItemResultObjStatus, saves them under the
 * header with saveItemResultSchemaResultId, and settles the header with
 * updateSchemaStatusItemExitFailed, which then recalculates adjustispass for the results of the
 * bound task. buildBase turns a header, its item rows and the schema's rule JSON into a
 * SchemaResult ordered by area and decision, with loading placeholders and a score, while the
 * tempToFile methods copy header, items and adjustments into the file tables in one transaction.
 * Adjustments reach the pass checks through keys built by buildAdjustResultKey from item id, rule
 * index and rule number.
 */
package kd.data.idi.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.ext.data.idi.model.BaseHighLight;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.dataconverter.IDIDecisionResultDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultOpDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultPCDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultSSCDataConverter;
import kd.data.idi.dataconverter.IDISchemaResultStatisticDataConvert;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;
import kd.data.idi.engine.SchemaExecutorLogger;

/**
 * Holds only constants and static methods, so it keeps no state of its own between calls. Every
 * method works directly against the platform's query, load, save and delete services, so methods
 * share data only through the stored rows they read and write.
 */
public class SchemaExeResultHelper {
	
	/**
	 * Column names shared by the runtime header, item and adjustment entities and by their file
	 * counterparts. One constant serves the same field in filters, select lists and set calls, so
	 * a renamed column has to change here to keep all of those in step.
	 */
	public static final String KEY_BILLNO = "billno";
	public static final String KEY_BILLID = "billid";
	public static final String KEY_SCHEMA = "schema";
	public static final String KEY_SCHEMAID = "schema_id";
	public static final String KEY_WORKFLOWTASKID = "workflowtaskid";
	public static final String KEY_SSCTASKID = "ssctaskid";
	public static final String KEY_BILLTYPE = "billtype";
	public static final String KEY_ITEM = "item";
	public static final String KEY_ITEMID = "itemid";
	public static final String KEY_SCHEMARESULTFILEID = "schemaresultfileid";
	public static final String KEY_TRACEID = "traceid";
	public static final String KEY_ITEMRESULTFILEID = "itemresultfileid";
	public static final String KEY_EXCEPTIONMSG = "exceptionmsg";
	public static final String KEY_EXCEPTIONMSG_TAG = "exceptionmsg_tag";
	public static final String KEY_LLMTIP = "llmtip";
	public static final String KEY_PAGEID = "pageid";
	public static final String KEY_STATUS = "status";
	public static final String KEY_SCHEMARESULTID = "schemaresultid";
	public static final String KEY_TASKID = "taskid";
	public static final String KEY_SOURCE = "source";
	public static final String KEY_ISUPDATE = "isupdate";
	public static final String KEY_RULEINDEX = "ruleindex";
	public static final String KEY_RULENO = "ruleno";
	public static final String KEY_ITEMRESULTID = "itemresultid";
	public static final String KEY_DEDUCTION = "deduction";

	/**
	 * These statuses count as not passed in judgeDecisionIsPass; any other status, including null,
	 * passes.
	 */
	private static final List<String> NOT_PASS_STATUS = Arrays.asList("none", "alarming",
			"nocontrolbillcontrolalarming");


	/**
	 * Saves at once and returns the id assigned on save. createSchemaResultObj builds the same row
	 * unsaved.
	 */
	public static long createSchemaResult(long schemaId, Object billId, String billNo, String billType, String pageId,
										  String isomerismBillId, String isomerismTaskId, long workflowTaskId, boolean ordinary,
										  long sscTaskId) {
		DynamicObject schemaResult = createSchemaResultCommon();
		schemaResult.set(KEY_SCHEMAID, schemaId);
		// billid is stored as text, so a numeric id and its string form are written the same way;
		// getSchemaResultFilterList also converts with String.valueOf, so later lookups match what
		// is written here.
		schemaResult.set(KEY_BILLID, String.valueOf(billId));
		// The bill type is written through billtype_id, while every query in this class filters on
		// billtype.
		schemaResult.set("billtype_id", billType);
		schemaResult.set(KEY_BILLNO, billNo);
		schemaResult.set(KEY_PAGEID, pageId);
		schemaResult.set("isomerismbillid", isomerismBillId);
		schemaResult.set("isomerismtaskid", isomerismTaskId);
		schemaResult.set(KEY_WORKFLOWTASKID, workflowTaskId);
		schemaResult.set(KEY_SSCTASKID, sscTaskId);
		schemaResult.set("ordinary", ordinary);
		// The id is read only after the save, because the save is what assigns the new header its
		// primary key.
		SaveServiceHelper.save(new DynamicObject[] { schemaResult });
		return schemaResult.getLong("id");
	}

	/**
	 * Builds the same header as createSchemaResult, field for field, but leaves saving to the
	 * caller. Its id is therefore unknown until the caller saves it, which
	 * saveItemResultSchemaResultId needs before it can link item rows.
	 */
	public static DynamicObject createSchemaResultObj(long schemaId, Object billId, String billNo, String billType,
			String pageId, String isomerismBillId, String isomerismTaskId, long workflowTaskId, boolean ordinary,
			long sscTaskId) {
		DynamicObject schemaResult = createSchemaResultCommon();
		schemaResult.set(KEY_SCHEMAID, schemaId);
		schemaResult.set(KEY_BILLID, String.valueOf(billId));
		schemaResult.set("billtype_id", billType);
		schemaResult.set(KEY_BILLNO, billNo);
		schemaResult.set(KEY_PAGEID, pageId);
		schemaResult.set("isomerismbillid", isomerismBillId);
		schemaResult.set("isomerismtaskid", isomerismTaskId);
		schemaResult.set(KEY_WORKFLOWTASKID, workflowTaskId);
		schemaResult.set(KEY_SSCTASKID, sscTaskId);
		schemaResult.set("ordinary", ordinary);
		return schemaResult;
	}
	
	/**
	 * Unlike updateStatus, this saves the whole object, so every field already set on it is
	 * written along with the new status. A null object is ignored and nothing is saved.
	 */
	public static void saveStatus(final DynamicObject schemaResult, final String status) {
		if (schemaResult == null) {
			return;
		}
		schemaResult.set(KEY_STATUS, status);
		SaveServiceHelper.save(new DynamicObject[] { schemaResult });
	}

	/**
	 * Every new result starts as "running"; creator, org and trace id come from the current
	 * request.
	 */
	public static DynamicObject createSchemaResultCommon() {
		final DynamicObject schemaResult = BusinessDataServiceHelper.newDynamicObject("idi_schemaexeresult");
		final RequestContext rc = RequestContext.get();
		schemaResult.set("creater_id", rc.getCurrUserId());
		// createdate is the ordering key of every latest-result lookup in this class (createdate
		// desc with a limit of 1), so the newest header for a bill is the one created last.
		schemaResult.set("createdate", new Date());
		schemaResult.set("org_id", rc.getOrgId());
		schemaResult.set(KEY_TRACEID, rc.getTraceId());
		schemaResult.set(KEY_STATUS, "running");
		return schemaResult;
	}
	
	/**
	 * Changes only the status of an existing header, by id, without loading the row first. Both
	 * updateSchemaStatusItemExitFailed overloads settle the run's final status through this
	 * method.
	 */
	public static void updateStatus(final long id, final String status) {
		final DynamicObjectType type = EntityMetadataCache.getSubDataEntityType("idi_schemaexeresult",
				Arrays.asList("id", KEY_STATUS));
		// This instance's type holds only id and status, so the update carries no other column.
		final DynamicObject schemaResult = (DynamicObject) type.createInstance();
		schemaResult.set(KEY_STATUS, status);
		schemaResult.set("id", id);
		// update rather than save, because the row already exists and only its status is meant to
		// change.
		SaveServiceHelper.update(schemaResult);
	}


	/**
	 * Creates an instance of whatever item type the caller passes, which may be a partial type,
	 * and hands it to the overload that fills it.
	 */
	public static DynamicObject createItemResultObj(DynamicObjectType itemResultType, long schemaResultId, String areaId,
			String areaName, Decision decision) {
		final DynamicObject itemResult = (DynamicObject) itemResultType.createInstance();
		return createItemResultObj(itemResult, schemaResultId, areaId, areaName, decision);
	}

	/**
	 * Fills the identity fields from the decision and marks the item running. Result, deduction
	 * and exception details are added later by updateItemResultObjStatus, and nothing is saved
	 * here.
	 */
	public static DynamicObject createItemResultObj(DynamicObject itemResult, long schemaResultId, String areaId,
			String areaName, Decision decision) {
		itemResult.set(KEY_SCHEMARESULTID, schemaResultId);
		itemResult.set("areaid", areaId);
		itemResult.set("area", areaName);
		itemResult.set(KEY_ITEMID, decision.getPk());
		itemResult.set(KEY_ITEM, decision.getName());
		// matchtype is stored on the item so later steps can branch on it without the schema, for
		// example the AI attachment tip in updateItemResultObjStatus and the archive conversion in
		// createItemResultFile.
		itemResult.set("matchtype", decision.getMatchType());
		itemResult.set(KEY_STATUS, "running");
		itemResult.set("createdate", new Date());
		final RequestContext rc = RequestContext.get();
		itemResult.set(KEY_TRACEID, rc.getTraceId());
		return itemResult;
	}

	/**
	 * Fills status, result, deduction, LLM tip and exception details on an item row in memory
	 * only; the caller saves it. A null row is ignored.
	 */
	public static void updateItemResultObjStatus(final DynamicObject itemResult, final String status, final DecisionResult result,
			final BigDecimal deduction, final Exception ex, final DecisionResult oldResult) {
		if (itemResult == null) {
			return;
		}
		// isUpdate stays false unless an earlier result is given; then the converter decides
		// whether the result changed.
		boolean isUpdate = false;
		if (oldResult != null) {
			final IDIDecisionResultDataConvert convert = new IDIDecisionResultDataConvert();
			// convertObject compares the new result with the earlier one. Its boolean becomes
			// isupdate, which queryItemResultIsupdate later filters on to find items whose outcome
			// changed.
			isUpdate = convert.convertObject(result, oldResult);
		}
		itemResult.set(KEY_ISUPDATE, isUpdate);
		itemResult.set(KEY_STATUS, status);
		// With a null result, result_tag is cleared but highlightresult_tag is left as it already
		// was on the row.
		if (result != null) {
		    List<BaseHighLight> highLightList = result.getHighLightList();
		    if(!CollectionUtils.isEmpty(highLightList)) {
                itemResult.set("highlightresult_tag", IDIJSONUtils.toJsonString(highLightList));
		        // The highlight list goes to its own column and is cleared on the result, so
		        // result_tag never repeats it. After this call the caller's result keeps a null
		        // highlight list.
		        result.setHighLightList(null);
		    }
		    final Decision decision = result.getDecision();
            // The decision is detached only while serializing and then put back. result_tag holds
            // no copy of the rule definition, and the caller's object keeps its decision.
            result.setDecision(null);
            itemResult.set("result_tag", IDIJSONUtils.toJsonString(result));
            result.setDecision(decision);
		} else {
			itemResult.set("result_tag", null);
		}
		// deduction is stored exactly as given. buildBase later reads it back and subtracts it
		// from the decision mark to find the points lost, and createItemResultFile does the same
		// for deductpoints.
		itemResult.set(KEY_DEDUCTION, deduction);
		// createdate is reset on every status update, so on an item row it reflects the last
		// update rather than the moment the row was built.
		itemResult.set("createdate", new Date());

		// matchtype is read from the target row, so a row built by updateItemResultObjStatusCopy
		// must carry matchtype for this branch to run.
		if (MatchType.AIATTACHMENT.getType().equals(itemResult.getString("matchtype"))) {
            final DecisionFrontEndResult decisionFrontEndResult = result != null ? result.getFrontEndResult() : null;

            // 大模型新增提示
            if (decisionFrontEndResult != null && decisionFrontEndResult.getCustomParamMap() != null
                    && "1".equals(decisionFrontEndResult.getCustomParamMap().get("setDetailDisplayType"))) {
                // Hover contents are flattened across all groups in order, and each content string
                // is followed by a comma before the next.
                final List<List<HoverContent>> aiTips = decisionFrontEndResult.getHoverContent();
                final StringBuilder sb = new StringBuilder();
                if (!CollectionUtils.isEmpty(aiTips)) {
                    for (final List<HoverContent> aiTip : aiTips) {
                        for (final HoverContent hoverContent : aiTip) {
                            sb.append(hoverContent.getContent()).append(",");
                        }
                    }
                }
                // Drops the trailing separator: tips "a" and "b" build "a,b," and store "a,b".
                if (sb.length() > 0) {
                    itemResult.set(KEY_LLMTIP, sb.substring(0, sb.length() - 1));
                }
            }
        }

		// Exception details are written only when an exception is given. With none, any message
		// already on the row stays as it was.
		if (ex != null) {
			final String msg = ex.getMessage();
			// The short message column keeps at most 255 characters; the full stack trace goes to
			// the tag field.
			itemResult.set(KEY_EXCEPTIONMSG, msg != null && msg.length() > 255 ? msg.substring(0, 255) : msg);
			final StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			itemResult.set(KEY_EXCEPTIONMSG_TAG, sw.toString());
		}
		// The trace id is refreshed so the row points at the request that produced this latest
		// outcome, not the one that created the row.
		final RequestContext rc = RequestContext.get();
		itemResult.set(KEY_TRACEID, rc.getTraceId());
	}

	/**
	 * Returns a detached partial row that carries the old row's id and matchtype, filled exactly
	 * as updateItemResultObjStatus fills a full row; the caller saves it. The old row itself is
	 * not written to, and a null old row gives null.
	 */
	public static DynamicObject updateItemResultObjStatusCopy(DynamicObject oldItemResult, final String status, final DecisionResult result,
													   final BigDecimal deduction, final Exception ex, final DecisionResult oldResult) {
		if (oldItemResult == null) {
			return null;
		}

		// The selected columns are the ones updateItemResultObjStatus sets, plus id and matchtype,
		// so the partial instance has a property for every field the fill writes.
		final DynamicObjectType type = EntityMetadataCache.getSubDataEntityType("idi_itemexeresult",
				Arrays.asList("id", KEY_ISUPDATE, KEY_STATUS, "highlightresult_tag", "result_tag",
						KEY_DEDUCTION, "createdate", "matchtype", KEY_LLMTIP,
						KEY_EXCEPTIONMSG, KEY_EXCEPTIONMSG_TAG, KEY_TRACEID));

		// This partial type holds only the columns updateItemResultObjStatus writes, so saving it
		// touches just those fields of the existing row.
		final DynamicObject itemResult = (DynamicObject) type.createInstance();
		// The id is what makes a later save of this partial row update the existing item rather
		// than insert a new one.
		itemResult.set("id", oldItemResult.get("id"));
		// matchtype is copied because the LLM tip branch reads it from this object.
		itemResult.set("matchtype", oldItemResult.get("matchtype"));

		updateItemResultObjStatus(itemResult, status, result, deduction, ex, oldResult);

		return itemResult;
	}
	
	/**
	 * Links a batch of pending item rows to their header and saves them in one call. Nothing
	 * happens when the header is null or the list is null or empty.
	 */
	public static void saveItemResultSchemaResultId(final DynamicObject schemaResult, final List<DynamicObject> itemResultList) {
		if (schemaResult == null || CollectionUtils.isEmpty(itemResultList)) {
			return;
		}
		// The parent must already be saved so that its id exists.
		final Long schemaResultId = schemaResult.getLong("id");

		for (final DynamicObject itemResult : itemResultList) {
			itemResult.set(KEY_SCHEMARESULTID, schemaResultId);
		}
		// All items are saved together, so one save call covers the whole run's item rows.
		SaveServiceHelper.save(itemResultList.toArray(new DynamicObject[0]));
	}
	
	/**
	 * Any failed item row marks the whole result failed; adjustispass is then recalculated.
	 */
	public static void updateSchemaStatusItemExitFailed(final long schemaResultId) {
		// exists() asks the store, so only item rows already saved are considered; rows still held
		// in memory by the caller do not count here.
		if (QueryServiceHelper.exists("idi_itemexeresult", new QFilter[] {
				new QFilter(KEY_SCHEMARESULTID, "=", Long.valueOf(schemaResultId)),
				new QFilter(KEY_STATUS, "=", "failed") })) {
			updateStatus(schemaResultId, "failed");
		} else {
			updateStatus(schemaResultId, "succeed");
		}
		recalcAdjustIsPassAfterExecute(schemaResultId);
	}

	/**
	 * 执行完成后，如果当前结果所属任务已有调整留痕，按任务重新计算并落库 adjustispass。
	 * 未绑定 SSC/工作流任务或任务下无留痕记录时跳过。
	 */
	public static void recalcAdjustIsPassAfterExecute(final long schemaResultId) {
		SchemaExecutorLogger.info("recalcAdjustIsPassAfterExecute start. schemaResultId=" + schemaResultId);

		// Only the two task columns are read, so this can run from a header id alone without the
		// caller passing the row.
		final DynamicObject sr = QueryServiceHelper.queryOne("idi_schemaexeresult",
				"id,ssctaskid,workflowtaskid",
				new QFilter[] { new QFilter("id", "=", schemaResultId) });
		if (sr == null) {
			SchemaExecutorLogger.info(
					"recalcAdjustIsPassAfterExecute skip: schemaResult not found. schemaResultId=" + schemaResultId);
			return;
		}
		final long sscTaskId = sr.getLong(KEY_SSCTASKID);
		final long workflowTaskId = sr.getLong(KEY_WORKFLOWTASKID);

		// SSC 任务优先，其次工作流任务
		final String taskId;
		final String source;
		// SSC wins when both task ids are set. Codes "1" and "2" are what
		// calcAndUpdateAdjustIsPassByTask expects.
		if (sscTaskId > 0) {
			taskId = String.valueOf(sscTaskId);
			source = "1";
		} else if (workflowTaskId > 0) {
			taskId = String.valueOf(workflowTaskId);
			source = "2";
		} else {
			SchemaExecutorLogger.info(
					"recalcAdjustIsPassAfterExecute skip: no ssc/workflow task bound. schemaResultId=" + schemaResultId);
			return;
		}

		// 仅当该任务已有留痕记录时才重算
		if (!QueryServiceHelper.exists("idi_adjustitemexeresult",
				new QFilter[] { new QFilter(KEY_TASKID, "=", taskId) })) {
			SchemaExecutorLogger.info(
					"recalcAdjustIsPassAfterExecute skip: no adjust record. taskId=" + taskId + ", source=" + source);
			return;
		}

		SchemaExecutorLogger.info("recalcAdjustIsPassAfterExecute recalc adjustispass. schemaResultId="
				+ schemaResultId + ", taskId=" + taskId + ", source=" + source);
		// Every result bound to the task is recalculated, not just this one, because adjustment
		// records are stored per task and can affect each result of it.
		calcAndUpdateAdjustIsPassByTask(taskId, source);
	}
	
	/**
	 * Same outcome as the single-argument overload, but failure is judged from the item rows
	 * passed in rather than by a query, so rows the caller has not saved yet also count.
	 */
	public static void updateSchemaStatusItemExitFailed(final long schemaResultId, final DynamicObject[] itemResults) {
		boolean hasFailed = false;
		for (final DynamicObject itemResult : itemResults) {
			final String status = itemResult.getString(KEY_STATUS);
			if ("failed".equals(status)) {
				hasFailed = true;
				// The first failed row settles the status, so the loop stops there.
				break;
			}
		}
		updateStatus(schemaResultId, hasFailed ? "failed" : "succeed");
		// 执行完成后重算并落库 adjustispass
		recalcAdjustIsPassAfterExecute(schemaResultId);
	}

	/**
	 * Returns the latest header matching whichever of schema, bill id, bill type and page id are
	 * given. With all of them null or empty there is no filter, and the newest header of all is
	 * returned.
	 */
	public static DynamicObject queryLastSchemaResult(final Schema schema, final Object billId, final String billType,
			final String pageId) {
		final List<QFilter> filterList = getSchemaResultFilterList(schema, billId, billType, pageId);
		// The trailing 1 limits the query to a single row, which with createdate desc is the
		// newest match.
		final DynamicObjectCollection list = QueryServiceHelper.query("SchemaExeResultHelper.querySchemaResult",
				"idi_schemaexeresult", "id,schema,pageid,billid,billtype,status",
				filterList.toArray(new QFilter[0]), "createdate desc", 1);
		// Returns the newest row by createdate, or null when nothing matches.
		return list.size() == 0 ? null : list.get(0);
	}

	/**
	 * 根据当前环境查询schemaResult DO对象
	 */
	public static DynamicObject queryLastSchemaResultByCurrentSys(Object billId, String billType, long workflowTaskId,
			boolean isSSCTask, boolean isSSCSpecialTask, long sscTaskId) {
		// Schema and page id are passed as null, so before the task filters below only bill id and
		// type narrow the search.
		final List<QFilter> filterList = getSchemaResultFilterList(null, billId, billType, null);
		// Task filters are added only for positive ids; otherwise only the bill id and type narrow
		// the search.
		if (workflowTaskId > 0) {
			filterList.add(new QFilter(KEY_WORKFLOWTASKID, "=", Long.valueOf(workflowTaskId)));
		}
		// The SSC filter needs both the SSC flag and a positive SSC task id. With a workflow id
		// and an SSC id both present, both filters apply together.
		if (isSSCTask) {
			if (sscTaskId > 0) {
				filterList.add(new QFilter(KEY_SSCTASKID, "=", Long.valueOf(sscTaskId)));
			}
		}
		final DynamicObjectCollection list = QueryServiceHelper.query("SchemaExeResultHelper.querySchemaResult", "idi_schemaexeresult",
				"id,schema,pageid,billid,billtype,status", filterList.toArray(new QFilter[0]), "createdate desc", 1);
		// CollectionUtils.isEmpty covers both an empty collection and a null one here.
		return  CollectionUtils.isEmpty(list) ? null : list.get(0);
	}

	/**
	 * Returns every header on any of the given SSC task ids, unordered and without a row limit,
	 * unlike the single-row lookups above; ssctaskid is selected so callers can group the rows by
	 * task.
	 */
	public static DynamicObjectCollection queryLastSchemaResultByCurrentSys(Collection<Long> sscTaskId) {
		return QueryServiceHelper.query("SchemaExeResultHelper.querySchemaResult", "idi_schemaexeresult",
				"id,schema,pageid,billid,billtype,status,ssctaskid", new QFilter[]{
						new QFilter(KEY_SSCTASKID, "in", sscTaskId)
						}, null);
	}

	/**
	 * 按异构单据/任务查询最新的schemaResult对象
	 */
	public static DynamicObject queryLastSchemaResultByIsomerism(Object billId, String billType,
			String isomerismBillId, String isomerismTaskId) {
		// Empty isomerism ids add no filter, so with both empty this reduces to the latest header
		// for the bill id and type.
		final List<QFilter> filterList = getSchemaResultFilterList(null, billId, billType, null);
		if (StringUtils.isNotEmpty(isomerismBillId)) {
			filterList.add(new QFilter("isomerismbillid", "=", isomerismBillId));
		}
		if (StringUtils.isNotEmpty(isomerismTaskId)) {
			filterList.add(new QFilter("isomerismtaskid", "=", isomerismTaskId));
		}
		final DynamicObjectCollection list = QueryServiceHelper.query("SchemaExeResultHelper.querySchemaResult",
				"idi_schemaexeresult", "id,schema,pageid,billid,billtype,status,isomerismbillid",
				filterList.toArray(new QFilter[0]), "createdate desc", 1);
		return list.size() == 0 ? null : list.get(0);
	}

	/**
	 * Looks up a single header by primary key, selecting the same columns as the isomerism lookup.
	 */
	public static DynamicObject queryLastSchemaResultById(Object pk) {
		return QueryServiceHelper.queryOne("idi_schemaexeresult", "id,schema,pageid,billid,billtype,status,isomerismbillid", new QFilter[] {
				new QFilter("id", "=", pk)
		});
	}

	/**
	 * Each null or empty argument drops its filter, so with all of them empty the list is empty.
	 */
	public static List<QFilter> getSchemaResultFilterList(final Schema schema, final Object billId, final String billType,
			final String pageId) {
		// The returned list is a mutable ArrayList, and callers append task or isomerism filters
		// to it after this method returns.
		final List<QFilter> filterList = new ArrayList<>(4);
		if (schema != null) {
			final long schemaId = schema.getId();
			final QFilter schemaFilter = new QFilter(KEY_SCHEMA, "=", schemaId);
			filterList.add(schemaFilter);
		}
		if (!StringUtils.isEmpty(pageId)) {
			final QFilter pageFilter = new QFilter(KEY_PAGEID, "=", pageId);
			filterList.add(pageFilter);
		}
		if (billId != null) {
			// billId goes through String.valueOf because billid is stored as text; a Long 42 and
			// the string "42" produce the same filter.
			final QFilter billIdFilter = new QFilter(KEY_BILLID, "=", String.valueOf(billId));
			filterList.add(billIdFilter);
		}
		if (!StringUtils.isEmpty(billType)) {
			final QFilter billTypeFilter = new QFilter(KEY_BILLTYPE, "=", billType);
			filterList.add(billTypeFilter);
		}
		return filterList;
	}

	public static long queryLastSchemaResultPk(final Schema schema, final Object billId, final String billType,
			final String pageId) {
		final List<QFilter> filterList = getSchemaResultFilterList(schema, billId, billType, pageId);
		// queryPrimaryKeys returns ids only, so no row fields are read; the single id is cast to
		// Long.
		final List<Object> idList = QueryServiceHelper.queryPrimaryKeys("idi_schemaexeresult",
				filterList.toArray(new QFilter[0]), "createdate desc", 1);
		// 0 means no match.
		return idList.size() == 0 ? 0L : ((Long) idList.get(0)).longValue();
	}

	/**
	 * Groups every header of a bill with its item rows using two queries: one for the headers, one
	 * for all their items through an in filter on their ids.
	 */
	public static Map<DynamicObject, List<DynamicObject>> querySchemaResultByBill(final String billId,
			final String entityNumber) {
		final QFilter idFilter = new QFilter(KEY_BILLID, "=", billId);
		final QFilter[] filters;
		// Without an entity number, headers of any bill type that share this bill id are returned.
		if (StringUtils.isEmpty(entityNumber)) {
			filters = new QFilter[] { idFilter };
		} else {
			filters = new QFilter[] { idFilter, new QFilter(KEY_BILLTYPE, "=", entityNumber) };
		}
		final DynamicObjectCollection schemaResultCol = QueryServiceHelper.query("idi_schemaexeresult",
				"id,billid,billtype,schema,createdate,status", filters);
		final List<Long> schemaResultIdList = new ArrayList<>(schemaResultCol.size());
		final Map<DynamicObject, List<DynamicObject>> resultMap = new HashMap<>(schemaResultCol.size());
		// The id index keeps query order, but the returned map is a HashMap, so callers receive
		// headers in no particular order.
		final Map<Long, DynamicObject> idToObjMap = new LinkedHashMap<>(schemaResultCol.size());
		// Every result gets a list, empty when it has no items. The keys are the row objects, so
		// lookups need these same instances.
		for (final DynamicObject schemaObject : schemaResultCol) {
			schemaResultIdList.add(schemaObject.getLong("id"));
			resultMap.put(schemaObject, new ArrayList<>(10));
			idToObjMap.put(schemaObject.getLong("id"), schemaObject);
		}
		final DynamicObjectCollection itemResultCol = QueryServiceHelper.query("idi_itemexeresult",
				"schemaresultid,area,item,matchtype,result_tag,status",
				new QFilter[] { new QFilter(KEY_SCHEMARESULTID, "in", schemaResultIdList) });
		for (final DynamicObject itemResultObject : itemResultCol) {
			final Long schemaResultId = itemResultObject.getLong(KEY_SCHEMARESULTID);
			// Each item's parent id comes from the in filter built from these headers, so the
			// lookup always finds a header and a list to add to.
			final DynamicObject schemaObject = idToObjMap.get(schemaResultId);
			final List<DynamicObject> list = resultMap.get(schemaObject);
			list.add(itemResultObject);
		}
		return resultMap;
	}

	/**
	 * Finds the newest header for a page and reads that header's highlight for one area and item.
	 * It returns null for an empty page id, when no header exists, or when
	 * queryItemResultHighLightBase finds nothing.
	 */
	public static Map<String, String> querySchemaResultByPageIdAndPK(final String pageId, final String areaId, final String itemId) {
		if (StringUtils.isEmpty(pageId)) {
			SchemaExecutorLogger.info("pageId is null");
			return null;
		}
		final DynamicObjectCollection list = QueryServiceHelper.query("SchemaExeResultHelper.querySchemaResultByPageIdAndPK",
				"idi_schemaexeresult", "id,schema,pageid,billid,billtype,status",
				new QFilter[] { new QFilter(KEY_PAGEID, "=", pageId) }, "createdate desc", 1);
		final DynamicObject schemaResult = list.size() == 0 ? null : list.get(0);
		if (schemaResult == null) {
			SchemaExecutorLogger.info("schemaresult is null");
			return null;
		}
		final Object schemaResultId = schemaResult.get("id");
		return queryItemResultHighLight(schemaResultId, areaId, itemId);
	}

	/**
	 * 查询项有isUpdate的
	 */
	public static DynamicObjectCollection queryItemResultIsupdate(Object schemaResultId) {
		// Returns the ids of item rows flagged isupdate by updateItemResultObjStatus, that is,
		// rows whose converter judged the result changed from an earlier one.
		return QueryServiceHelper.query("idi_itemexeresult", "id", new QFilter[] { new QFilter(KEY_SCHEMARESULTID, "=", schemaResultId),
				new QFilter(KEY_ISUPDATE, "=", "1") });
	}

	/**
	 * Runtime variant over idi_itemexeresult; queryItemResultFileHighLight below runs the same
	 * logic over idi_itemresultfile, keyed by schemaresultfileid.
	 */
	public static Map<String, String> queryItemResultHighLight(final Object schemaResultId, final String areaId,
			final String itemId) {
        return queryItemResultHighLightBase(schemaResultId, areaId, itemId, "idi_itemexeresult", KEY_SCHEMARESULTID);
    }

	public static Map<String, String> queryItemResultFileHighLight(final Object schemaResultId, final String areaId,
			final String itemId) {
		return queryItemResultHighLightBase(schemaResultId, areaId, itemId, "idi_itemresultfile", KEY_SCHEMARESULTFILEID);
	}

	/**
	 * The parent filter field and table are passed in, so one body serves both runtime and file
	 * item tables.
	 */
	public static Map<String, String> queryItemResultHighLightBase(final Object schemaResultOrFileId, final String areaId,
			final String itemId, final String itemEntityNumber, final String schemaResultField) {
		final List<QFilter> filterList = new ArrayList<>(4);
		filterList.add(new QFilter(schemaResultField, "=", schemaResultOrFileId));
		// Area and item are both required, and an empty one returns null before any query runs.
		if (StringUtils.isEmpty(areaId)) {
			SchemaExecutorLogger.info("areaId is null");
			return null;
		}
		filterList.add(new QFilter("areaid", "=", areaId));
		if (StringUtils.isEmpty(itemId)) {
			SchemaExecutorLogger.info("itemId is null");
			return null;
		}
		filterList.add(new QFilter(KEY_ITEMID, "=", itemId));
		// Only succeeded items count. When several match the first row is used, and the map holds
		// one entry from matchtype to the highlight JSON.
		filterList.add(new QFilter(KEY_STATUS, "=", "succeed"));
		final DynamicObjectCollection itemResultCol = QueryServiceHelper.query(itemEntityNumber,
				"matchtype,highlightresult_tag", filterList.toArray(new QFilter[0]));
		if (CollectionUtils.isEmpty(itemResultCol)) {
			return null;
		}
		final DynamicObject itemResult = itemResultCol.get(0);
		final Map<String, String> map = new HashMap<>(2);
		map.put(itemResult.getString("matchtype"), itemResult.getString("highlightresult_tag"));
		return map;
	}

	/**
	 * True only when the newest matching header is still running; an older running header behind a
	 * newer finished one does not count.
	 */
	public static boolean isRunning(final Schema schema, final Object billId, final String billType, final String pageId) {
		final DynamicObject schemaResultObj = queryLastSchemaResult(schema, billId, billType, pageId);
		if (schemaResultObj != null) {
			final String schemaStatus = schemaResultObj.getString(KEY_STATUS);
			final boolean isRunning = "running".equals(schemaStatus);
			if (isRunning) {
				SchemaExecutorLogger.info("is running pageId:" + pageId);
			}
			return isRunning;
		}
		return false;
	}
	
	/**
	 * Variant keyed by isomerism ids. The primitive billId is boxed and so always adds a bill id
	 * filter, even when it is 0.
	 */
	public static boolean isRunning(final Schema schema, final long billId, final String billType, final String isomerismBillId, final String isomerismTaskId) {
		List<QFilter> filterList = getSchemaResultFilterList(schema, billId, billType, null);
		if (StringUtils.isNotEmpty(isomerismBillId)) {
			filterList.add(new QFilter("isomerismbillid", "=", isomerismBillId));
		}
		if (StringUtils.isNotEmpty(isomerismTaskId)) {
			filterList.add(new QFilter("isomerismtaskid", "=", isomerismTaskId));
		}
		final DynamicObjectCollection list = QueryServiceHelper.query("SchemaExeResultHelper.querySchemaResult",
				"idi_schemaexeresult", "id,schema,pageid,billid,billtype,status",
				filterList.toArray(new QFilter[0]), "createdate desc", 1);
		final DynamicObject schemaResultObj = list.size() == 0 ? null : list.get(0);
		if (schemaResultObj != null) {
			final String schemaStatus = schemaResultObj.getString(KEY_STATUS);
			final boolean isRunning = "running".equals(schemaStatus);
			if (isRunning) {
				SchemaExecutorLogger.info("is running isomerismTaskId:" + isomerismTaskId);
			}
			return isRunning;
		}
		return false;
	}
	
	public static DynamicObject querySchemaResultById(final long id) {
		return QueryServiceHelper.queryOne("idi_schemaexeresult", "id,schema,pageid,billid,billtype,status",
				new QFilter[] { new QFilter("id", "=", Long.valueOf(id)) });
	}

	/**
	 * Collects the matching header ids first, then the ids of their item rows, and deletes both
	 * inside one transaction.
	 */
	public static void deleteRecord(final String billId, final String billType, final Long schemaId) {
		final List<QFilter> filterList = new ArrayList<>(5);
		// With every argument empty no filter is added, so the query is not narrowed.
		if (StringUtils.isNotEmpty(billId)) {
			filterList.add(new QFilter(KEY_BILLID, "=", billId));
		}
		if (StringUtils.isNotEmpty(billType)) {
			filterList.add(new QFilter(KEY_BILLTYPE, "=", billType));
		}
		if (schemaId != null) {
			filterList.add(new QFilter(KEY_SCHEMA, "=", schemaId));
		}
		final List<Object> SchemaResultIdList = QueryServiceHelper.queryPrimaryKeys("idi_schemaexeresult",
				filterList.toArray(new QFilter[0]), null, -1);
		if (CollectionUtils.isEmpty(SchemaResultIdList)) {
			return;
		}
		final List<Object> idList = QueryServiceHelper.queryPrimaryKeys("queryitemresultid", "idi_itemexeresult",
				new QFilter[] { new QFilter(KEY_SCHEMARESULTID, "in", SchemaResultIdList) }, null, -1);
		// Items are deleted before their parents in one transaction. An exception marks rollback
		// and is swallowed.
		try (TXHandle tx = TX.required()) {
			try {
				if (!CollectionUtils.isEmpty(idList)) {
					DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("idi_itemexeresult"), idList.toArray(new Object[0]));
				}
				// Headers are deleted even when they have no item rows.
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("idi_schemaexeresult"), SchemaResultIdList.toArray(new Object[0]));
			} catch (final Exception ex) {
				tx.markRollback();
			}
		}
	}

	/**
	 * Same purge as the schema-keyed overload, but narrowed by isomerism task id instead of
	 * schema.
	 */
	public static void deleteRecord(final String billId, final String billType, final String isomerismTaskId) {
		final List<QFilter> filterList = new ArrayList<>(5);
		if (StringUtils.isNotEmpty(billId)) {
			filterList.add(new QFilter(KEY_BILLID, "=", billId));
		}
		if (StringUtils.isNotEmpty(billType)) {
			filterList.add(new QFilter(KEY_BILLTYPE, "=", billType));
		}
		if (StringUtils.isNotEmpty(isomerismTaskId)) {
			filterList.add(new QFilter("isomerismtaskid", "=", isomerismTaskId));
		}
		final List<Object> SchemaResultIdList = QueryServiceHelper.queryPrimaryKeys("idi_schemaexeresult",
				filterList.toArray(new QFilter[0]), null, -1);
		if (CollectionUtils.isEmpty(SchemaResultIdList)) {
			return;
		}
		final List<Object> idList = QueryServiceHelper.queryPrimaryKeys("queryitemresultid", "idi_itemexeresult",
				new QFilter[] { new QFilter(KEY_SCHEMARESULTID, "in", SchemaResultIdList) }, null, -1);
		try (TXHandle tx = TX.required()) {
			try {
				if (!CollectionUtils.isEmpty(idList)) {
					DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("idi_itemexeresult"), idList.toArray(new Object[0]));
				}
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("idi_schemaexeresult"), SchemaResultIdList.toArray(new Object[0]));
			} catch (final Exception ex) {
				tx.markRollback();
			}
		}
	}

	/**
	 * Same purge narrowed by workflow and SSC task; a non-positive task id adds no filter for that
	 * task.
	 */
	public static void deleteRecord(final String billId, final String billType, final long workflowTaskId, final long sscTaskId) {
		final List<QFilter> filterList = new ArrayList<>(5);
		if (StringUtils.isNotEmpty(billId)) {
			filterList.add(new QFilter(KEY_BILLID, "=", billId));
		}
		if (StringUtils.isNotEmpty(billType)) {
			filterList.add(new QFilter(KEY_BILLTYPE, "=", billType));
		}
		// With only task ids given and empty bill id and type, every header on those tasks is
		// purged.
		if (workflowTaskId > 0) {
			filterList.add(new QFilter(KEY_WORKFLOWTASKID, "=", workflowTaskId));
		}
		if (sscTaskId > 0) {
			filterList.add(new QFilter(KEY_SSCTASKID, "=", sscTaskId));
		}
		final List<Object> SchemaResultIdList = QueryServiceHelper.queryPrimaryKeys("idi_schemaexeresult",
				filterList.toArray(new QFilter[0]), null, -1);
		if (CollectionUtils.isEmpty(SchemaResultIdList)) {
			return;
		}
		final List<Object> idList = QueryServiceHelper.queryPrimaryKeys("queryitemresultid", "idi_itemexeresult",
				new QFilter[] { new QFilter(KEY_SCHEMARESULTID, "in", SchemaResultIdList) }, null, -1);
		try (TXHandle tx = TX.required()) {
			try {
				if (!CollectionUtils.isEmpty(idList)) {
					DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("idi_itemexeresult"), idList.toArray(new Object[0]));
				}
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("idi_schemaexeresult"), SchemaResultIdList.toArray(new Object[0]));
			} catch (final Exception ex) {
				tx.markRollback();
			}
		}
	}
	
	/**
	 * Purges every runtime result created before the start of the current day, by delegating to
	 * deleteRecord(Date).
	 */
	public static void deleteRecord() {
		final Date now = KDDateUtils.now();
		final Calendar calendar = new GregorianCalendar();
		calendar.setTime(now);
		// These four calls move the current time back to the start of its day.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// The truncated time is formatted and parsed back in the system time zone, so the cutoff
		// is midnight as that zone sees it. A call at 15:42 yields 00:00:00 of the same day, and
		// every result created before it is purged.
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleDateFormat.setTimeZone(KDDateUtils.getSysTimeZone());
		final String formatDateTime = simpleDateFormat.format(calendar.getTime());
		final Date firstTimeOfDay = KDDateUtils.parseDateTime(formatDateTime);
		deleteRecord(firstTimeOfDay);
	}
	
	public static void deleteRecord(final Date specifyDate) {
		if (specifyDate == null) {
			return;
		}
		// The createdate comparison is strict, so a header created exactly at the cutoff is kept.
		final List<Object> SchemaResultIdList = QueryServiceHelper.queryPrimaryKeys("idi_schemaexeresult",
				new QFilter[] { new QFilter("createdate", "<", specifyDate) }, null, -1);
		if (CollectionUtils.isEmpty(SchemaResultIdList)) {
			return;
		}
		final List<Object> idList = QueryServiceHelper.queryPrimaryKeys("queryitemresultid", "idi_itemexeresult",
				new QFilter[] { new QFilter(KEY_SCHEMARESULTID, "in", SchemaResultIdList) }, null, -1);
		try (TXHandle tx = TX.required()) {
			try {
				if (!CollectionUtils.isEmpty(idList)) {
					// The date purge also removes the adjustment records of purged items; the
					// bill-based deletes leave them.
					DeleteServiceHelper.delete("idi_adjustitemexeresult", new QFilter[] { new QFilter(KEY_ITEMRESULTID, "in", idList) });
					DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("idi_itemexeresult"), idList.toArray(new Object[0]));
				}
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("idi_schemaexeresult"), SchemaResultIdList.toArray(new Object[0]));
			} catch (final Exception ex) {
				tx.markRollback();
			}
		}
	}

	/**
	 * File-table counterpart of deleteRecord(Date): it removes file headers created before the
	 * date, their file items, and those items' file adjustments; a null date deletes nothing.
	 */
	public static void deleteFiledRecord(final Date specifyDate) {
		if (specifyDate == null) {
			return;
		}
		final List<Object> SchemaResultIdList = QueryServiceHelper.queryPrimaryKeys("idi_schemaresultfile",
				new QFilter[] { new QFilter("createdate", "<", specifyDate) }, null, -1);
		if (CollectionUtils.isEmpty(SchemaResultIdList)) {
			return;
		}
		final List<Object> idList = QueryServiceHelper.queryPrimaryKeys("queryitemresultfileid", "idi_itemresultfile",
				new QFilter[] { new QFilter(KEY_SCHEMARESULTFILEID, "in", SchemaResultIdList) }, null, -1);
		try (TXHandle tx = TX.required()) {
			try {
				if (!CollectionUtils.isEmpty(idList)) {
					// Mirrors the runtime purge for the archive tables: adjustments, then item
					// files, then headers.
					DeleteServiceHelper.delete("idi_adjustitemresultfile", new QFilter[] { new QFilter(KEY_ITEMRESULTFILEID, "in", idList) });
					DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("idi_itemresultfile"), idList.toArray(new Object[0]));
				}
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("idi_schemaresultfile"), SchemaResultIdList.toArray(new Object[0]));
			} catch (final Exception ex) {
				tx.markRollback();
			}
		}
	}

	/**
	 * Looks up the file header of a bill under the given workflow or SSC task through
	 * querySchemaResultFile.
	 */
	public static DynamicObject querySchemaResultFileByCurrentSys(Object billId, String billType, long workflowTaskId,
			boolean isSSCTask, boolean isSSCSpecialTask, long sscTaskId) {
		// The consumer adds task filters only for positive ids, as the runtime query does.
		return querySchemaResultFile(billId, billType, filterList -> {
			if (workflowTaskId > 0) {
				filterList.add(new QFilter(KEY_WORKFLOWTASKID, "=", Long.valueOf(workflowTaskId)));
			}
			if (isSSCTask) {
				if (sscTaskId > 0) {
					filterList.add(new QFilter(KEY_SSCTASKID, "=", Long.valueOf(sscTaskId)));
				}
			}
		});
	}

	/**
	 * Returns every file header on the given SSC tasks with its pass and adjust columns, unordered
	 * and without a row limit.
	 */
	public static DynamicObjectCollection querySchemaResultFileByCurrentSys(Collection<Long> sscTaskId) {
		return QueryServiceHelper.query("idi_schemaresultfile",
				"id,status,hasadjust,ispass,adjustispass,schema,isomerismbillid,billid,billtype,ssctaskid",
				new QFilter[] {new QFilter(KEY_SSCTASKID, "in", sscTaskId)});
	}

	/**
	 * The bill filters are added first and the consumer may append more. Unlike the runtime
	 * lookups there is no createdate ordering; queryOne returns a single matching row.
	 */
	public static DynamicObject querySchemaResultFile(Object billId, String billType, Consumer<List<QFilter>> extQFilterConsumer) {
		List<QFilter> filterList = new ArrayList<>(10);
		if (billId != null) {
			// billId is passed as given here, not through String.valueOf as in
			// getSchemaResultFilterList.
			filterList.add(new QFilter(KEY_BILLID, "=", billId));
		}
		if (StringUtils.isNotEmpty(billType)) {
			filterList.add(new QFilter(KEY_BILLTYPE, "=", billType));
		}
		if (extQFilterConsumer != null) {
			extQFilterConsumer.accept(filterList);
		}
		return QueryServiceHelper.queryOne("idi_schemaresultfile",
				"id,status,hasadjust,ispass,adjustispass,schema,isomerismbillid,billid,billtype",
				filterList.toArray(new QFilter[0]));
	}

	/**
	 * Isomerism variant of the file lookup; empty isomerism ids add no filter.
	 */
	public static DynamicObject querySchemaResultFileByIsomerism(Object billId, String billType,
			String isomerismBillId, String isomerismTaskId) {
		return querySchemaResultFile(billId, billType, filterList -> {
			if (StringUtils.isNotEmpty(isomerismBillId)) {
				filterList.add(new QFilter("isomerismbillid", "=", isomerismBillId));
			}
			if (StringUtils.isNotEmpty(isomerismTaskId)) {
				filterList.add(new QFilter("isomerismtaskid", "=", isomerismTaskId));
			}
		});
	}

	/**
	 * Builds a SchemaResult in the schema's area and decision order from a header and its item
	 * rows, and reports whether the run has ended. The rows must carry areaid, itemid, status,
	 * result_tag and deduction. A null header gives an exception-status result whose end flag is
	 * true.
	 */
	public static Pair<SchemaResult, Boolean> buildBase(final DynamicObject schemaResultFile, final Schema schema,
                                                        final String itemResultType, final String schemaResultField, final String adjustItemType,
                                                        final String itemResultField, DynamicObject[] itemResult, boolean needAdjust) {
        boolean end = true;
        if (schemaResultFile != null) {
            final long schemaResultFileId = schemaResultFile.getLong("id");
            final String schemaStatus = schemaResultFile.getString(KEY_STATUS);
            final boolean hasAdjust = "idi_itemexeresult".equals(itemResultType) ? true : schemaResultFile.getBoolean("hasadjust");

            // Item rows are indexed by area id and then item id, so each decision finds its row in
            // one lookup; a later row with the same pair replaces an earlier one.
            final Map<String, Map<String, DynamicObject>> itemMap = new HashMap<>(10);
            for (final DynamicObject itemDynamicObject : itemResult) {
                final String areaId = itemDynamicObject.getString("areaid");
                final String itemId = itemDynamicObject.getString(KEY_ITEMID);
                Map<String, DynamicObject> map = itemMap.get(areaId);
                if (CollectionUtils.isEmpty(map)) {
                    map = new HashMap<>(5);
                    itemMap.put(areaId, map);
                }
                map.put(itemId, itemDynamicObject);
            }
            final SchemaResult sr = new SchemaResult();
            sr.setSchemaResultId(schemaResultFileId);
            sr.setSchema(schema);
            sr.setStatus(schemaStatus);
            // end is false only while the header is running; failed, succeed and any other status
            // count as finished.
            end = !"running".equals(schemaStatus);
            // Scoring starts from DecisionResult.HUNDRED, and each decision with a parsed result
            // subtracts the points it lost.
            BigDecimal score = DecisionResult.HUNDRED;
            final List<Area> areaList = schema.getArea();
            final List<AreaResult> areaResultList = new ArrayList<>(areaList.size());
            sr.setAreaResults(areaResultList);
            for (final Area area : areaList) {
                final AreaResult areaResult = new AreaResult();
                areaResult.setArea(area);
                areaResultList.add(areaResult);
                final List<Decision> decisionList = area.getDecision();
                // An area without decisions still gets an empty AreaResult, so the area list keeps
                // the schema's order and length.
                if (decisionList == null) {
                    continue;
                }
                final Map<String, DynamicObject> itemResultMap = itemMap.get(area.getPk());
                // An area with no item rows shows one loading placeholder while the schema runs;
                // once the run has finished the area stays empty.
                if (CollectionUtils.isEmpty(itemResultMap)) {
                    if ("running".equals(schemaStatus)) {
                        SchemaExecutorLogger.info("modified area when schema running");
                        final DecisionResult result = new DecisionResult();
                        result.setStatus("loading");
                        final String loadMessage = ResManager.loadKDString("检查结果加载中……",
                                "SchemaParallelExecutor_0", "data-idi-core", new Object[0]);
                        result.setShowText(loadMessage);
                        areaResult.addDecisionResult(result);
                    }
                } else {
                    boolean hasRunning = false;
                    for (final Decision decision : decisionList) {
                        // Disabled decisions are skipped entirely: they get no result, no
                        // placeholder and no score change.
                        if (decision.isEnabled()) {
                            final DynamicObject itemResultFileObj = itemResultMap.get(decision.getPk());
                            // A decision enabled after this run started has no row, so it is
                            // skipped without a result.
                            if (itemResultFileObj == null) {
                                SchemaExecutorLogger.info("modified decision when schema running");
                            } else if ("running".equals(itemResultFileObj.getString(KEY_STATUS))) {
                                hasRunning = true;
                            } else {
                                final String resultTag = itemResultFileObj.getString("result_tag");
                                // A finished row with an empty result_tag adds nothing to the area
                                // and leaves the score unchanged.
                                if (!StringUtils.isEmpty(resultTag)) {
                                    final DecisionResult result = IDIJSONUtils.cast(resultTag, DecisionResult.class);
                                    if (result != null) {
                                        result.setDecision(decision);
                                        // The points lost on a decision are its mark minus the
                                        // stored deduction value. Mark 10 with a stored 7 takes 3
                                        // off the starting 100.
                                        final BigDecimal decisionScoreBig = new BigDecimal(decision.getMark(), DecisionResult.DECIMAL4);
                                        final BigDecimal deduction = decisionScoreBig.subtract(itemResultFileObj.getBigDecimal(KEY_DEDUCTION));
                                        score = score.subtract(deduction);
                                        areaResult.addDecisionResult(result);
                                    }
                                }
                            }
                        }
                    }
                    // Each area gets one loading placeholder, however many of its items are still
                    // running.
                    if (hasRunning) {
                        final DecisionResult result = new DecisionResult();
                        result.setStatus("loading");
                        final String loadMessage = ResManager.loadKDString("检查结果加载中……",
                                "SchemaParallelExecutor_0", "data-idi-core", new Object[0]);
                        result.setShowText(loadMessage);
                        areaResult.addDecisionResult(result);
                    }
                }
            }
            if (end) {
                if (AnalysisMode.SCORE.getType().equals(schema.getAnalysisMode())) {
                    // Only score mode reports a number, rounded half up, so 87.5 becomes 88. -1
                    // marks a finished non-score schema and -2 a schema still running.
                    score = score.setScale(0, RoundingMode.HALF_UP);
                    sr.setScore(score.intValue());
                } else {
                    sr.setScore(-1);
                }
            } else {
                sr.setScore(-2);
            }
            return new Pair<>(sr, end);
        }
        // A missing header gives an exception-status result. end stays true, so a caller waiting
        // for the run to end does not keep waiting on it.
        final SchemaResult sr = new SchemaResult();
        sr.setStatus("exception");
        return new Pair<>(sr, end);
    }

	/**
	 * Loads the item rows of a header from the table named by itemResultType, filtered on
	 * schemaResultField, and hands them to buildBase; the two names choose between the runtime and
	 * the file tables.
	 */
	public static Pair<SchemaResult, Boolean> build(final DynamicObject schemaResultFile, final Schema schema,
			final String itemResultType, final String schemaResultField, final String adjustItemType, final String itemResultField) {
		if (schemaResultFile != null) {
			final long schemaResultFileId = schemaResultFile.getLong("id");
			// Only the columns buildBase reads are selected.
			DynamicObjectCollection itemResult = QueryServiceHelper.query(itemResultType,
					"id,areaid,itemid,result_tag,deduction,status",
					new QFilter[] { new QFilter(schemaResultField, "=", Long.valueOf(schemaResultFileId)) });
			return buildBase(schemaResultFile, schema, itemResultType,
					schemaResultField, adjustItemType, itemResultField, itemResult.toArray(new DynamicObject[0]), true);
		}
		final SchemaResult sr = new SchemaResult();
		sr.setStatus("exception");
		return new Pair<SchemaResult, Boolean>(sr, true);
	}

	/**
	 * Runtime wrapper around build that passes the idi_itemexeresult table and its link fields.
	 */
	public static Pair<SchemaResult, Boolean> buildOriginal(final DynamicObject schemaResultTemp, final Schema schema) {
		return build(schemaResultTemp, schema, "idi_itemexeresult",
				KEY_SCHEMARESULTID, "idi_adjustitemexeresult", KEY_ITEMRESULTID);
	}

	/**
	 * Rebuilds a Schema from a header's schema reference. The rule JSON gives the area and
	 * decision tree, while number, name and id are set from the schema row; a null header, a
	 * non-positive id, a missing row or unparsable JSON each give null.
	 */
	public static Schema loadSchemaBySchemaResult(DynamicObject schemaResultObj) {
		if (schemaResultObj == null) {
			return null;
		}
		final long schemaId = schemaResultObj.getLong(KEY_SCHEMA);
		if (schemaId <= 0) {
			return null;
		}
		final DynamicObject schemaObj = QueryServiceHelper.queryOne("idi_schema", "id,number,name,rule_tag",
				new QFilter[] { new QFilter("id", "=", schemaId) });
		if (schemaObj == null) {
			return null;
		}
		// A rule_tag that does not parse yields null and is reported to the caller as no schema.
		final Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);
		if (schema == null) {
			return null;
		}
		schema.setNumber(schemaObj.getString("number"));
		schema.setName(schemaObj.getString("name"));
		schema.setId(schemaObj.getLong("id"));
		return schema;
	}

	/**
	 * 构建用于渲染的原始结果，调用 {@link #buildBase} 时 {@code needAdjust=false}。
	 * schemaResultTemp 为空时返回 status=exception 的空 SchemaResult。
	 */
	public static SchemaResult buildOriginalForRender(final DynamicObject schemaResultTemp, final Schema schema) {
		if (schemaResultTemp == null) {
			final SchemaResult sr = new SchemaResult();
			sr.setStatus("exception");
			return sr;
		}
		// Runs the same item query as build but calls buildBase with needAdjust false and returns
		// only the SchemaResult, dropping the end flag.
		final long schemaResultId = schemaResultTemp.getLong("id");
		DynamicObjectCollection itemResult = QueryServiceHelper.query("idi_itemexeresult",
				"id,areaid,itemid,result_tag,deduction,status",
				new QFilter[] { new QFilter(KEY_SCHEMARESULTID, "=", Long.valueOf(schemaResultId)) });
		final Pair<SchemaResult, Boolean> pair = buildBase(schemaResultTemp, schema, "idi_itemexeresult",
				KEY_SCHEMARESULTID, "idi_adjustitemexeresult", KEY_ITEMRESULTID,
				itemResult.toArray(new DynamicObject[0]), false);
		return pair.getKey();
	}

	/**
	 * Without a schema, only status and id are returned and the result counts as finished.
	 */
	public static Pair<SchemaResult, Boolean> buildOriginal(final DynamicObject schemaResultTemp) {
		// Without a positive schema id only status and id are returned. On the other path the
		// schema row and its rule JSON are used without a null check, so both must exist.
		final long schemaId = schemaResultTemp.getLong(KEY_SCHEMA);
		if (schemaId <= 0) {
			final SchemaResult schemaResult = new SchemaResult();
			schemaResult.setStatus(schemaResultTemp.getString(KEY_STATUS));
			schemaResult.setSchemaResultId(schemaResultTemp.getLong("id"));
			return new Pair<>(schemaResult, true);
		}
		final DynamicObject schemaObj = QueryServiceHelper.queryOne("idi_schema", "id,number,name,rule_tag",
				new QFilter[] { new QFilter("id", "=", schemaId) });
		final Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);
		schema.setNumber(schemaObj.getString("number"));
		schema.setName(schemaObj.getString("name"));
		schema.setId(schemaObj.getLong("id"));
		return build(schemaResultTemp, schema, "idi_itemexeresult",
				KEY_SCHEMARESULTID, "idi_adjustitemexeresult", KEY_ITEMRESULTID);
	}

	/**
	 * File counterpart of buildOriginal(DynamicObject). It reads idi_itemresultfile rows and flags
	 * the result as a file, on both the no-schema path and the full path.
	 */
	public static Pair<SchemaResult, Boolean> buildFile(final DynamicObject schemaResultFile) {
		final long schemaId = schemaResultFile.getLong(KEY_SCHEMA);
		if (schemaId <= 0) {
			final SchemaResult schemaResult = new SchemaResult();
			schemaResult.setStatus(schemaResultFile.getString(KEY_STATUS));
			schemaResult.setFile(true);
			schemaResult.setSchemaResultId(schemaResultFile.getLong("id"));
			return new Pair<>(schemaResult, true);
		}
		final DynamicObject schemaObj = QueryServiceHelper.queryOne("idi_schema", "id,number,name,rule_tag",
				new QFilter[] { new QFilter("id", "=", schemaId) });
		final Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);
		schema.setNumber(schemaObj.getString("number"));
		schema.setName(schemaObj.getString("name"));
		schema.setId(schemaObj.getLong("id"));
		final Pair<SchemaResult, Boolean> pair = build(schemaResultFile, schema, "idi_itemresultfile",
				KEY_SCHEMARESULTFILEID, "idi_adjustitemresultfile", KEY_ITEMRESULTFILEID);
		// The file flag is set after build, because build itself knows nothing of which table it
		// read.
		pair.getKey().setFile(true);
		return pair;
	}

	/**
	 * Loads adjustment records for the given item result ids from either adjustment table and
	 * indexes them under their item result id.
	 */
	protected static Map<Object, Object> queryAdjustOrFile(final String entityNumber, final String itemResultField,
			final Set<Object> itemResultIdSet) {
		final Map<Object, Object> adjustMap = new HashMap<>(10);
		String selectField = "id,reason,status,ruleindex,ruleno";
		// The link column is appended to the select list so each record can be grouped under its
		// item result.
		selectField = selectField + "," + itemResultField;
		final DynamicObjectCollection itemResultFileCols = QueryServiceHelper.query(entityNumber, selectField,
				new QFilter[] { new QFilter(itemResultField, "in", itemResultIdSet) });
		for (final DynamicObject itemResultFile : itemResultFileCols) {
			final Object itemResultFileId = itemResultFile.get(itemResultField);
			final int ruleIndex = itemResultFile.getInt(KEY_RULEINDEX);
			final String ruleNo = itemResultFile.getString(KEY_RULENO);
			// A decision-level adjustment (ruleIndex -2 and no ruleNo) is stored directly as the
			// DynamicObject. Every other record goes into a nested map for its item result, and
			// callers tell the two shapes apart with instanceof.
			if (ruleIndex == -2 && StringUtils.isEmpty(ruleNo)) {
				adjustMap.put(itemResultFileId, itemResultFile);
			} else {
				// The nested key is the ruleNo String when ruleIndex is -2, otherwise the boxed
				// Integer ruleIndex. Lookups must use the same types, because the String "3" and
				// the Integer 3 are different keys.
				final Object key = (ruleIndex == -2) ? ruleNo : Integer.valueOf(ruleIndex);
				Map<Object, DynamicObject> detailMap = (Map<Object, DynamicObject>) adjustMap.get(itemResultFileId);
				if (detailMap == null) {
					detailMap = new HashMap<>(5);
					adjustMap.put(itemResultFileId, detailMap);
				}
				detailMap.put(key, itemResultFile);
			}
		}
		return adjustMap;
	}

	/**
	 * Overlays stored adjustments on one DecisionResult in place. A decision-level record replaces
	 * the text and status of the whole result; detail records replace those of matching invoice
	 * rules or match-rule rows.
	 */
	protected static void processAdjust(final DynamicObject itemResultFileObj, final Map<Object, Object> adjustMap,
			final DecisionResult result, final Decision decision) {
		final Object itemResultFileId = itemResultFileObj.get("id");
		// The adjust id is set even when no adjustment exists.
		result.setAdjustItemResultId(String.valueOf(itemResultFileId));
		final Object adjustObj = adjustMap.get(itemResultFileId);
		if (adjustObj instanceof DynamicObject) {
			final DynamicObject adjustItemResultFileObj = (DynamicObject) adjustObj;
			final String reason = adjustItemResultFileObj.getString("reason");
			if (StringUtils.isNotEmpty(reason)) {
				result.setShowText(reason);
			}
			final String passStatus = adjustItemResultFileObj.getString(KEY_STATUS);
			if (StringUtils.isNotEmpty(passStatus)) {
				// "1" shows green and any other non-empty status shows alarming.
				result.setStatus("1".equals(passStatus) ? "green" : "alarming");
			}
		} else if (adjustObj instanceof Map) {
			final Map<Object, DynamicObject> detailMap = (Map<Object, DynamicObject>) adjustMap.get(itemResultFileId);
			if (MatchType.INVOICE.getType().equals(decision.getMatchType())) {
				final List<InvoiceImageRuleResult> invoiceImageRuleResults = result.getInvoiceImageRuleResults();
				if (!CollectionUtils.isEmpty(invoiceImageRuleResults)) {
					for (final InvoiceImageRuleResult invoiceImageRuleResult : invoiceImageRuleResults) {
						final String ruleNo = invoiceImageRuleResult.getRuleNo();
						// Invoice details are looked up by their rule number string, matching the
						// ruleNo keys queryAdjustOrFile builds when ruleIndex is -2.
						final DynamicObject adjustItemResultFileObj = detailMap.get(ruleNo);
						if (adjustItemResultFileObj != null) {
							final String reason = adjustItemResultFileObj.getString("reason");
							if (StringUtils.isNotEmpty(reason)) {
								invoiceImageRuleResult.setText(reason);
							}
							final String passStatus = adjustItemResultFileObj.getString(KEY_STATUS);
							if (StringUtils.isNotEmpty(passStatus)) {
								// Status "1" passes; any other non-empty status fails the rule,
								// and an empty status leaves the computed outcome as it is.
								final boolean pass = "1".equals(passStatus);
								invoiceImageRuleResult.setStatus(pass ? "green" : "alarming");
								invoiceImageRuleResult.setPass(pass);
							}
						}
					}
				}
			} else {
				// Non-invoice details are keyed by matchRule index. LINKUP_BILL reads link-up
				// results and the other types read attachment results.
				final List<LinkUpBillResult> detailResultList = MatchType.LINKUP_BILL.getType().equals(decision.getMatchType()) ? result.getLinkUpBillResults() : result.getAttachmentResults();
				if (!CollectionUtils.isEmpty(detailResultList)) {
					for (int size = detailResultList.size(), i = 0; i < size; ++i) {
						final LinkUpBillResult detailResult = detailResultList.get(i);
						final int ruleIndex = detailResult.getMatchRule();
						// The boxed Integer index matches the Integer keys queryAdjustOrFile uses
						// for every rule index other than -2.
						final DynamicObject adjustItemResultFileObj = detailMap.get(Integer.valueOf(ruleIndex));
						if (adjustItemResultFileObj != null) {
							final String reason = adjustItemResultFileObj.getString("reason");
							if (StringUtils.isNotEmpty(reason)) {
								detailResult.setShowText(reason);
							}
							final String passStatus = adjustItemResultFileObj.getString(KEY_STATUS);
							if (StringUtils.isNotEmpty(passStatus)) {
								final boolean pass = "1".equals(passStatus);
								detailResult.setStatus(pass ? "green" : "alarming");
								detailResult.setPass(pass);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reads one file header with the task, pass and adjust columns.
	 */
	public static DynamicObject querySchemaResultFileById(final long id) {
		return QueryServiceHelper.queryOne("idi_schemaresultfile", "id,schema,status,billid,billtype,billno,hasadjust,ispass,adjustispass,workflowtaskid,ordinary,ssctaskid", new QFilter[] {
				new QFilter("id", "=", Long.valueOf(id)) });
	}
	
	/**
	 * Reads the parent link, item id, trace id and full exception text of one file item.
	 */
	public static DynamicObject queryItemResultFileById(final long id) {
		return QueryServiceHelper.queryOne("idi_itemresultfile", "schemaresultfileid,itemid,traceid,exceptionmsg_tag", new QFilter[] {
				new QFilter("id", "=", Long.valueOf(id)) });
	}
	
	/**
	 * Batch form of the single lookup, adding id so callers can tell the rows apart.
	 */
	public static DynamicObjectCollection queryItemResultFileById(final Object[] ids) {
		return QueryServiceHelper.query("idi_itemresultfile", "id,schemaresultfileid,itemid,traceid,exceptionmsg_tag", new QFilter[] {
				new QFilter("id", "in", ids) });
	}
	
	/**
	 * Archives one runtime result. It builds the file header with SSC and op summaries, one file
	 * item per runtime item and one file adjustment per adjustment, then saves them all in a
	 * single transaction.
	 */
	public static void tempToFile(final long schemaResultId, long workflowTaskId, boolean isSSCTask, boolean isSSCSpecialTask, long sscTaskId, boolean needAiAttachmentResult) {
		// The header is used without a null check, so a runtime header with this id must exist.
		DynamicObject schemaResultObj = QueryServiceHelper.queryOne("idi_schemaexeresult",
				"id,schema,billid,billtype,status,adjustispass,creater,createdate,modifier,modifytime,billno,isomerismbillid,isomerismtaskid",
				new QFilter[] { new QFilter("id", "=", Long.valueOf(schemaResultId)) });
		// A result without a schema is archived as a header only. Its SSC map has no isPass entry,
		// so ispass is stored as "0".
		final long schemaId = schemaResultObj.getLong(KEY_SCHEMA);
		if (schemaId <= 0) {
			Map<String, Object> sscResultMap = new LinkedHashMap<>(1);
			sscResultMap.put("sscResultMap", Boolean.TRUE);
			Map<String, Object> opResultMap = new HashMap<>(0);
			final DynamicObject schemaResultFileObj = createSchemaResultFile(schemaResultObj, workflowTaskId, isSSCTask,
					isSSCSpecialTask, sscTaskId, false, () -> sscResultMap, () -> opResultMap, null);
			SaveServiceHelper.save(new DynamicObject[] { schemaResultFileObj });
			return;
		}
		// Item ids are fetched first, so the full rows can be loaded and the adjustments filtered
		// by the same ids.
		final List<Object> itemResultIdList = QueryServiceHelper.queryPrimaryKeys("idi_itemexeresult",
				new QFilter[] { new QFilter(KEY_SCHEMARESULTID, "=", Long.valueOf(schemaResultId)) }, "", -1);
		// Full rows are loaded because createItemResultFile copies many columns, including
		// highlight, LLM tip and exception fields.
		final DynamicObject[] itemResultObjs = BusinessDataServiceHelper
				.load(itemResultIdList.toArray(new Object[0]),
						EntityMetadataCache.getDataEntityType("idi_itemexeresult"));
		// Adjustments are read with creator, task and source, which are copied to the file
		// adjustments below.
		final DynamicObjectCollection adjustItemResultObjs = QueryServiceHelper.query("idi_adjustitemexeresult",
				"itemresultid,reason,status,ruleindex,ruleno,creater,createtime,itemid,taskid,source",
				new QFilter[] { new QFilter(KEY_ITEMRESULTID, "in", itemResultIdList) });
		// The schema row and its rule JSON are used without a null check, so the schema the header
		// refers to must still exist.
		final DynamicObject schemaObj = QueryServiceHelper.queryOne("idi_schema", "id,number,name,rule_tag",
				new QFilter[] { new QFilter("id", "=", schemaId) });
		final Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);
		schema.setNumber(schemaObj.getString("number"));
		schema.setName(schemaObj.getString("name"));
		schema.setId(schemaObj.getLong("id"));
		// buildBase supplies the SchemaResult that both the SSC and the op converters summarise
		// for the header.
		final Pair<SchemaResult, Boolean> pair = buildBase(schemaResultObj, schema,
				"idi_itemexeresult", KEY_SCHEMARESULTID,
				"idi_adjustitemexeresult", KEY_ITEMRESULTID,
				itemResultObjs, false);
		final SchemaResult sr = pair.getKey();
		// needAiAttachmentResult is passed to every converter and grade built here, so SSC data,
		// header op data and item files treat AI attachments alike.
		IDISchemaResultSSCDataConverter sscDataConverter = new IDISchemaResultSSCDataConverter(needAiAttachmentResult);
		// createAdjustMergeBillControl may return null; the next line then falls back to the plain
		// op converter.
		AdjustMergeBillControl adjustMergeBillControl = AdjustMergeBillControl.createAdjustMergeBillControl(adjustItemResultObjs);
		// With merged bill control built from the adjustments, the header's op data reflects
		// manual adjustments; the per-item converter below does not.
		final IDISchemaResultOpDataConvert opConvert = adjustMergeBillControl == null ? new IDISchemaResultOpDataConvert(needAiAttachmentResult) : new IDISchemaResultOpDataConvert(needAiAttachmentResult, adjustMergeBillControl);
		
		// 构建调整结论配置
		AdjustDecisionGrade adjustDecisionGrade = AdjustDecisionGrade.createAdjustDecisionGrade(sr, Arrays.asList(itemResultObjs), adjustMergeBillControl, needAiAttachmentResult);
		SchemaExecutorLogger.info("adjustDecisionGrade=" + adjustDecisionGrade);
		
		// The suppliers run inside createSchemaResultFile. A no-score schema gets an empty SSC
		// map, which stores ispass "0".
		final DynamicObject schemaResultFileObj = createSchemaResultFile(schemaResultObj, workflowTaskId, isSSCTask,
				isSSCSpecialTask, sscTaskId, !CollectionUtils.isEmpty(adjustItemResultObjs),
				() -> AnalysisMode.NOSCORE.getType().equals(schema.getAnalysisMode()) ? new HashMap<>() : sscDataConverter.convertObject(sr, schema), () -> opConvert.convertObject(sr, schema), adjustDecisionGrade);
		// Maps each new file item to the file adjustments built for it, so their ids can be linked
		// once the items are saved.
		final Map<DynamicObject, List<DynamicObject>> itemResultFileToAdjustFileMap = new HashMap<>(10);
		// With no items, only the header is saved and no decision map is built.
		if (itemResultObjs.length > 0) {
			final Map<String, Decision> idToDecisionMap = decisionPKMap(schema);
			
			// Item files use a converter without adjustment merging, so their entry rows keep the
			// original rule outcomes.
			final IDISchemaResultOpDataConvert originOpConvert = new IDISchemaResultOpDataConvert(needAiAttachmentResult);
			Map<Object, List<DynamicObject>> itemResultIdToAdjustItemResultMap = new HashMap<>(1);
			if (!CollectionUtils.isEmpty(adjustItemResultObjs)) {
				// Adjustments are grouped by their runtime item result id, which is how each item
				// finds its own records.
				itemResultIdToAdjustItemResultMap = adjustItemResultObjs.stream().collect(Collectors.groupingBy(o1 -> o1.get(KEY_ITEMRESULTID)));
			}
			for (final DynamicObject itemResultObj : itemResultObjs) {
				final Object itemResultId = itemResultObj.get("id");
				final DynamicObject itemResultFileObj = createItemResultFile(itemResultObj, idToDecisionMap, originOpConvert, adjustDecisionGrade);
				final List<DynamicObject> adjustObjs = itemResultIdToAdjustItemResultMap.get(itemResultId);
				if (!CollectionUtils.isEmpty(adjustObjs)) {
					final List<DynamicObject> adjustFileObjs = new ArrayList<>(adjustObjs.size());
					for (final DynamicObject adjustObj : adjustObjs) {
						// Each adjustment is copied field by field; the link to its new file item
						// is set only after that item has been saved.
						final DynamicObject adjustFileObj = BusinessDataServiceHelper
								.newDynamicObject("idi_adjustitemresultfile");
						adjustFileObj.set("reason", adjustObj.get("reason"));
						adjustFileObj.set(KEY_STATUS, adjustObj.get(KEY_STATUS));
						adjustFileObj.set(KEY_RULEINDEX, adjustObj.get(KEY_RULEINDEX));
						adjustFileObj.set(KEY_RULENO, adjustObj.get(KEY_RULENO));
						adjustFileObj.set("creater_id", adjustObj.get("creater"));
						adjustFileObj.set("createtime", adjustObj.get("createtime"));
						adjustFileObj.set(KEY_ITEMID, adjustObj.get(KEY_ITEMID));
						adjustFileObj.set(KEY_TASKID, adjustObj.get(KEY_TASKID));
						adjustFileObj.set(KEY_SOURCE, adjustObj.get(KEY_SOURCE));
						adjustFileObjs.add(adjustFileObj);
					}
					itemResultFileToAdjustFileMap.put(itemResultFileObj, adjustFileObjs);
				} else {
					// Items without adjustments still enter the map with a null list, so their
					// file rows are saved too.
					itemResultFileToAdjustFileMap.put(itemResultFileObj, null);
				}
			}
		}
		// The header is saved first to get its id, then the item files pointing to it, then the
		// adjustment files pointing to item file ids. Any exception marks the whole archive for
		// rollback and is rethrown to the caller.
		try (TXHandle tx = TX.required()) {
			try {
				SaveServiceHelper.save(new DynamicObject[] { schemaResultFileObj });
				final Object schemaResultFileId = schemaResultFileObj.get("id");
				// Throwing here reaches the catch below and rolls back everything saved so far.
				if (schemaResultFileId == null) {
					throw new KDException("save schemaResultFileObj error. schemaResultFileId is null");
				}
				if (!itemResultFileToAdjustFileMap.isEmpty()) {
					final Set<DynamicObject> itemResultFileObjSet = itemResultFileToAdjustFileMap.keySet();
					final DynamicObject[] itemResultFileObjs = new DynamicObject[itemResultFileObjSet.size()];
					int index = 0;
					for (final DynamicObject itemResultFileObj : itemResultFileObjSet) {
						// The header id is stamped on every file item just before they are saved
						// together.
						itemResultFileObj.set(KEY_SCHEMARESULTFILEID, schemaResultFileId);
						itemResultFileObjs[index++] = itemResultFileObj;
					}
					// Saving assigns each file item its id, which the adjustment loop below reads.
					SaveServiceHelper.save(itemResultFileObjs);
					if (!CollectionUtils.isEmpty(adjustItemResultObjs)) {
						// The array is sized to the total adjustment count. Every queried
						// adjustment belongs to one of the loaded item results, so the loop fills
						// it exactly.
						final DynamicObject[] adjustFileObjs = new DynamicObject[adjustItemResultObjs.size()];
						index = 0;
						for (final Map.Entry<DynamicObject, List<DynamicObject>> entry : itemResultFileToAdjustFileMap
								.entrySet()) {
							final DynamicObject itemResultFileObj = entry.getKey();
							final List<DynamicObject> adjustFileObjList = entry.getValue();
							if (CollectionUtils.isEmpty(adjustFileObjList)) {
								continue;
							}
							// A file item's id exists only after the save above, which is why
							// adjustments are linked in this second pass.
							final Object itemResultFileId = itemResultFileObj.get("id");
							if (itemResultFileId == null) {
								throw new KDException("save itemResultFileObjs error. itemResultFileId is null");
							}
							for (final DynamicObject adjustFileObj : adjustFileObjList) {
								adjustFileObj.set(KEY_ITEMRESULTFILEID, itemResultFileId);
								adjustFileObjs[index++] = adjustFileObj;
							}
						}
						SaveServiceHelper.save(adjustFileObjs);
					}
				}
			} catch (final Exception ex) {
				tx.markRollback();
				throw ex;
			}
		}
	}

	/**
	 * Flattens every decision of every area into a pk-to-decision map, skipping null areas and
	 * null decisions; when two decisions share a pk, the later one wins.
	 */
	private static Map<String, Decision> decisionPKMap(Schema schema) {
		final Map<String, Decision> idToDecisionMap = new HashMap<>(10);
		List<Area> areaList = schema.getArea();
		if (!CollectionUtils.isEmpty(areaList)) {
			for (Area area : areaList) {
				if (area == null) {
					continue;
				}
				List<Decision> decisionList = area.getDecision();
				if (!CollectionUtils.isEmpty(decisionList)) {
					for (Decision decision : decisionList) {
						if (decision == null) {
							continue;
						}
						idToDecisionMap.put(decision.getPk(), decision);
					}
				}
			}
		}
		return idToDecisionMap;
	}

	/**
	 * Builds a file header, without saving it, copied from a runtime header. It adds task ids, the
	 * filing user and time, the op control status and the SSC pass flag.
	 */
	public static DynamicObject createSchemaResultFile(final DynamicObject schemaResultObj, long workflowTaskId, boolean isSSCTask, boolean isSSCSpecialTask,
			long sscTaskId, boolean hasAdjust, Supplier<Map<String, Object>> achriveSSCData, Supplier<Map<String, Object>> achriveOpData, AdjustDecisionGrade adjustDecisionGrade) {
		final DynamicObject schemaResultFileObj = BusinessDataServiceHelper.newDynamicObject("idi_schemaresultfile");
		schemaResultFileObj.set(KEY_SCHEMAID, schemaResultObj.getLong(KEY_SCHEMA));
		schemaResultFileObj.set(KEY_BILLID, schemaResultObj.get(KEY_BILLID));
		schemaResultFileObj.set(KEY_BILLTYPE, schemaResultObj.get(KEY_BILLTYPE));
		schemaResultFileObj.set(KEY_BILLNO, schemaResultObj.get(KEY_BILLNO));
		// Status and adjustispass are copied as they stand at filing time; later changes to the
		// runtime header do not reach the file.
		schemaResultFileObj.set(KEY_STATUS, schemaResultObj.get(KEY_STATUS));
		schemaResultFileObj.set("adjustispass", schemaResultObj.get("adjustispass"));
		schemaResultFileObj.set("creater_id", schemaResultObj.get("creater"));
		schemaResultFileObj.set("createdate", schemaResultObj.get("createdate"));
		schemaResultFileObj.set("modifier_id", schemaResultObj.get("modifier"));
		schemaResultFileObj.set("modifytime", schemaResultObj.get("modifytime"));
		schemaResultFileObj.set("isomerismbillid", schemaResultObj.get("isomerismbillid"));
		schemaResultFileObj.set("isomerismtaskid", schemaResultObj.get("isomerismtaskid"));

		// A non-positive workflow task id leaves the column unset.
		if (workflowTaskId > 0) {
			schemaResultFileObj.set(KEY_WORKFLOWTASKID, workflowTaskId);
		}
		// ordinary and ssctaskid are filled only for SSC tasks; ordinary means not a special task.
		if (isSSCTask) {
			schemaResultFileObj.set("ordinary", !isSSCSpecialTask);
			if (sscTaskId > 0) {
				schemaResultFileObj.set(KEY_SSCTASKID, sscTaskId);
			}
		}
		final RequestContext rc = RequestContext.get();
		schemaResultFileObj.set("fileuser_id", rc.getCurrUserId());
		schemaResultFileObj.set("filedate", new Date());
		schemaResultFileObj.set("hasadjust", hasAdjust);

		// OP 结果中的总体控制状态
		Map<String, Object> opResultMap = achriveOpData.get();
		// The op supplier runs before the SSC supplier, and each runs exactly once.
		// gradeControlStatus must be a String or absent; when absent, controltype is stored as
		// null.
		String controlStatus = (String) opResultMap.get("gradeControlStatus");
		schemaResultFileObj.set("controltype", controlStatus);

		// SSC 结果中的是否通过
		Map<String, Object> sscResultMap = achriveSSCData.get();
		// A missing isPass counts as not passed.
		Boolean isPass = sscResultMap.get("isPass") == null ? Boolean.FALSE : (Boolean) sscResultMap.get("isPass");
		// ispass is stored as the text "1" or "0", the same encoding the item files use for ispass
		// and ruleispass.
		schemaResultFileObj.set("ispass", isPass ? "1" : "0");

		if (adjustDecisionGrade != null) {
			// adjustcontroltype is written only when an adjustment grade was built; otherwise the
			// column keeps its default.
			schemaResultFileObj.set("adjustcontroltype", adjustDecisionGrade.getAdjsutScoreControl());
		}
		return schemaResultFileObj;
	}
	
	/**
	 * Builds a file item, without saving it, from a runtime item. It copies the stored fields,
	 * adds the decision's mark and lost points, and expands the result into entry rows of control
	 * results with an overall pass flag.
	 */
	public static DynamicObject createItemResultFile(final DynamicObject itemResultObj,
			final Map<String, Decision> idToDecisionMap, final IDISchemaResultOpDataConvert opConvert, AdjustDecisionGrade adjustDecisionGrade) {
		final DynamicObject itemResultFileObj = BusinessDataServiceHelper.newDynamicObject("idi_itemresultfile");
		itemResultFileObj.set("areaid", itemResultObj.get("areaid"));
		itemResultFileObj.set("area", itemResultObj.get("area"));
		final String decisionPk = itemResultObj.getString(KEY_ITEMID);
		itemResultFileObj.set(KEY_ITEMID, decisionPk);
		itemResultFileObj.set(KEY_ITEM, itemResultObj.get(KEY_ITEM));

		final String matchType = itemResultObj.getString("matchtype");
		itemResultFileObj.set("matchtype", matchType);
		// deduction is read once and reused for deductpoints and for the adjustdeduction
		// comparison at the end.
		final BigDecimal deduction = itemResultObj.getBigDecimal(KEY_DEDUCTION);
		itemResultFileObj.set(KEY_DEDUCTION, deduction);

		itemResultFileObj.set(KEY_STATUS, itemResultObj.get(KEY_STATUS));
		itemResultFileObj.set("createdate", itemResultObj.get("createdate"));
		itemResultFileObj.set("highlightresult_tag", itemResultObj.get("highlightresult_tag"));

		final Decision decision = idToDecisionMap.get(decisionPk);
		// This is thrown before the transaction opens. A decision missing from the current schema
		// aborts the archive with nothing written.
		if (decision == null) {
			throw new RuntimeException("decision is null");
		}
		itemResultFileObj.set("mark", decision.getMark());
		// Stored as mark minus deduction: mark 10 with deduction 7 gives 3.
		itemResultFileObj.set("deductpoints", new BigDecimal(decision.getMark()).subtract(deduction));
		final String decisionResultStr = itemResultObj.getString("result_tag");
		itemResultFileObj.set("result_tag", decisionResultStr);
		itemResultFileObj.set(KEY_LLMTIP, itemResultObj.get(KEY_LLMTIP));

		itemResultFileObj.set(KEY_TRACEID, itemResultObj.get(KEY_TRACEID));
		itemResultFileObj.set(KEY_EXCEPTIONMSG, itemResultObj.get(KEY_EXCEPTIONMSG));
		itemResultFileObj.set(KEY_EXCEPTIONMSG_TAG, itemResultObj.get(KEY_EXCEPTIONMSG_TAG));
		
		// result_tag is parsed again here, independently of buildBase, so the entry rows come from
		// the stored JSON together with the current decision.
		final DecisionResult result = IDIJSONUtils.cast(decisionResultStr, DecisionResult.class);
		List<IDISchemaResultOpDataConvert.ControlResult> controlResultList = new ArrayList<>(10);
		if (result != null) {
			result.setDecision(decision);
			// Match types unknown to MatchType are read from the API decision result items, where
			// passing means status "green".
			final MatchType matchTypeEnum = MatchType.convertFromMatchType(matchType);
			if (matchTypeEnum == null) {
				if (!CollectionUtils.isEmpty(result.getApiDecisionResultItems())) {
					for (final ApiDecisionResultItem resultItem : result.getApiDecisionResultItems()) {
						final IDISchemaResultOpDataConvert.ControlResult cr = new IDISchemaResultOpDataConvert.ControlResult();
						cr.decisionName = result.getDecision().getName();
						cr.controlType = result.getDecision().getBillControl();
						cr.isPass = "green".equals(resultItem.getStatus());
						cr.showTxt = resultItem.getShowText();
						cr.status = resultItem.getStatus();
						controlResultList.add(cr);
					}
				}
			} else if(matchTypeEnum == MatchType.AIATTACHMENT){
				// AI attachment results go through processAttachmentResult, and every other known
				// match type goes through processDecisionResult.
				controlResultList = opConvert.processAttachmentResult(result);
			} else {
				controlResultList = opConvert.processDecisionResult(result);
			}
		}
		// An item with no control results counts as passed.
		boolean decisionIsPass = true;
		if (!CollectionUtils.isEmpty(controlResultList)) {
			// seq starts at 1 and follows the order in which the converter returned the control
			// results.
			final DynamicObjectCollection entryCols = itemResultFileObj.getDynamicObjectCollection("entryentity");
			int seq = 1;
			for (final IDISchemaResultOpDataConvert.ControlResult controlResult : controlResultList) {
				final DynamicObject row = entryCols.addNew();
				row.set("seq", seq++);
				row.set("showtext", controlResult.showTxt);
				row.set(KEY_RULEINDEX, controlResult.matchRuleIndex);
				row.set(KEY_RULENO, controlResult.ruleNo);
				row.set("ruleispass", controlResult.isPass ? "1" : "0");
				row.set("resultstatus", controlResult.status);
				if (!controlResult.isPass) {
					decisionIsPass = false;
				}
			}
			itemResultFileObj.set("entryentity", entryCols);
		}
		// controltype comes from the decision's current bill control in the schema, not from the
		// runtime row.
		itemResultFileObj.set("controltype", decision.getBillControl() != null ? decision.getBillControl().getType() : null);
		itemResultFileObj.set("ispass", decisionIsPass ? "1" : "0");

		if (adjustDecisionGrade != null) {
			// achieveAdjustScore is keyed by decision pk; null means the item has no adjusted
			// value.
			BigDecimal adjustDecisionScore = adjustDecisionGrade.achieveAdjustScore(decisionPk);
			// adjustdeduction is written only when an adjusted score exists and differs from the
			// original deduction.
			if (adjustDecisionScore != null && deduction != null && adjustDecisionScore.compareTo(deduction) != 0) {
				itemResultFileObj.set("adjustdeduction", adjustDecisionScore);
			}
		}
		return itemResultFileObj;
	}
	
	/**
	 * Saves a batch of manual adjustments for one header. Each message is resolved to its item
	 * result id, existing adjustment records are updated in place and new ones are created for the
	 * rest. False is returned only for an empty batch.
	 */
	public static boolean batchAdjustItemResult(final long schemaResultId, final List<Map<String, Object>> adjustMessageList, final String source, final String taskId) {
		if (CollectionUtils.isEmpty(adjustMessageList)) {
			return false;
		}
		// The set collects every item of the header, not just the adjusted ones, so existing
		// adjustments of all its items are loaded.
		final Set<Object> itemResultIdSet = new HashSet<>(adjustMessageList.size());
		// Messages are grouped by "areaId_itemId" so each queried item row can stamp its id onto
		// every message for it. Area "a1" with item "d1" gives the key "a1_d1".
		final Map<String, List<Map<String, Object>>> itemResultMap = adjustMessageList.stream()
				.collect(Collectors.groupingBy(adjusMap -> String.valueOf(adjusMap.get("areaId")) + "_"
						+ String.valueOf(adjusMap.get("itemId"))));
		// try-with-resources closes the data set once iteration ends.
		try (final DataSet dataSet = QueryServiceHelper.queryDataSet("batchAdjustItemResult",
				"idi_itemexeresult", "id,areaid,itemid",
				new QFilter[] { new QFilter(KEY_SCHEMARESULTID, "=", Long.valueOf(schemaResultId)) }, "", -1);) {
			for (final Row row : dataSet) {
				final Object itemResultId = row.get("id");
				itemResultIdSet.add(itemResultId);
				final String key = row.get("areaid") + "_" + row.get(KEY_ITEMID);
				final List<Map<String, Object>> itemResultList = itemResultMap.get(key);
				if (CollectionUtils.isEmpty(itemResultList)) {
					continue;
				}
				for (final Map<String, Object> itemResult : itemResultList) {
					// Messages are changed in place: each gains itemresultid, which
					// createAdjustResult then copies to the new record.
					itemResult.put(KEY_ITEMRESULTID, itemResultId);
				}
			}
		}
		final Map<Object, Object> adjustMap = queryAdjustOrFile("idi_adjustitemexeresult", KEY_ITEMRESULTID, itemResultIdSet);
		final Map<Object, Map<String, Object>> modifyMap = new HashMap<>();
		final List<DynamicObject> addAdjustItemResultList = new ArrayList<>(10);
		final RequestContext rc = RequestContext.get();
		final long userId = rc.getCurrUserId();
		for (final Map<String, Object> adjustResult : adjustMessageList) {
			final Object itemResultId = adjustResult.get(KEY_ITEMRESULTID);
			final Object adjustObj = adjustMap.get(itemResultId);
			// An existing decision-level record is overwritten in place, whatever rule the message
			// names.
			if (adjustObj instanceof DynamicObject) {
				final DynamicObject adjustItemResultFileObj = (DynamicObject) adjustObj;
				// modifyMap is keyed by adjustment id, so two messages aimed at the same record
				// leave only the later one.
				modifyMap.put(adjustItemResultFileObj.get("id"), adjustResult);
			} else if (adjustObj instanceof Map) {
				final Map<Object, DynamicObject> detailMap = (Map<Object, DynamicObject>) adjustObj;
				// ruleindex, ruleno, adjustReason and passStatus are cast to String, so the
				// message maps must carry them as strings.
				final String ruleIndexStr = (String) adjustResult.get(KEY_RULEINDEX);
				final String ruleNo = (String) adjustResult.get(KEY_RULENO);
				// This follows the key rule of queryAdjustOrFile: ruleNo when present, else the
				// rule index parsed to Integer. When ruleNo is empty the message must carry a
				// numeric ruleindex string, or Integer.valueOf throws.
				final Object key = StringUtils.isEmpty(ruleNo) ? Integer.valueOf(ruleIndexStr) : ruleNo;
				final Object adjustData = detailMap.get(key);
				// This rule has no record yet, so a new adjustment is created beside the item's
				// existing ones.
				if (adjustData == null) {
					addAdjustItemResultList.add(createAdjustResult(adjustResult, userId, source, taskId));
				} else {
					modifyMap.put(((DynamicObject) adjustData).get("id"), adjustResult);
				}
			} else {
				// Covers an item result with no adjustment at all, and also messages that got no
				// itemresultid because no item row matched their area and item.
				if (adjustObj != null) {
					continue;
				}
				addAdjustItemResultList.add(createAdjustResult(adjustResult, userId, source, taskId));
			}
		}
		if (!CollectionUtils.isEmpty(modifyMap)) {
			// Records are reloaded with only id, reason, status and the modifier stamps, so the
			// update writes those fields.
			final DynamicObject[] modifyAdjustObjs = BusinessDataServiceHelper.load("idi_adjustitemexeresult",
					"id,reason,status,modifier,modifydate", new QFilter[] { new QFilter("id", "in", modifyMap.keySet()) });
			final Map<Object, DynamicObject> modifyAdjustMap = Arrays.stream(modifyAdjustObjs)
					.collect(Collectors.toMap(obj -> obj.get("id"), obj -> obj));
			final Date modifyDate = new Date();
			for (final Map.Entry<Object, Map<String, Object>> entry : modifyMap.entrySet()) {
				final Object adjustItemId = entry.getKey();
				final DynamicObject adjustObj = modifyAdjustMap.get(adjustItemId);
				final Map<String, Object> adjustResult = entry.getValue();
				final String reason = (String) adjustResult.get("adjustReason");
				adjustObj.set("reason", reason);
				final String passStatus = (String) adjustResult.get("passStatus");
				// adjustReason and passStatus overwrite the stored reason and status even when
				// they are empty, unlike createAdjustResult, which skips empty values.
				adjustObj.set(KEY_STATUS, passStatus);
				adjustObj.set("modifier_id", userId);
				adjustObj.set("modifydate", modifyDate);
			}
			// update writes the changed records; new records go through save below, which assigns
			// their ids.
			SaveServiceHelper.update(modifyAdjustObjs);
		}
		if (!addAdjustItemResultList.isEmpty()) {
			SaveServiceHelper.save(addAdjustItemResultList.toArray(new DynamicObject[0]));
		}
		return true;
	}

	/**
	 * 计算并更新单条执行结果的调整后是否通过（adjustispass 字段）。
	 *
	 * <p>有人工调整记录的项以调整状态为准（任一为 "0" 即不通过），无调整记录的项以原始结果为准；
	 * 全部通过时为 "1"，否则为 "0"。
	 */
	public static void calcAndUpdateAdjustIsPass(final long schemaResultId) {
		// Only id, schema and adjustispass are loaded, so the update at the end writes back just
		// adjustispass.
		final DynamicObject schemaResult = BusinessDataServiceHelper.loadSingle(
				Long.valueOf(schemaResultId), "idi_schemaexeresult", "id,schema,adjustispass");
		if (schemaResult == null) {
			return;
		}

		Map<String, Decision> idToDecisionMap = new HashMap<>(0);
		// schema is a reference on the loaded header, so its id is read from the referenced
		// object.
		final long schemaId = schemaResult.getDynamicObject(KEY_SCHEMA).getLong("id");
		final DynamicObject schemaObj = QueryServiceHelper.queryOne("idi_schema", "id,number,name,rule_tag",
				new QFilter[] { new QFilter("id", "=", schemaId) });
		if (schemaObj != null) {
			final Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);
			if (schema != null) {
				// Without the schema, decisions are unknown and each item falls back to its green
				// status in isItemResultPass.
				idToDecisionMap = decisionPKMap(schema);
			}
		}

		IDISchemaResultOpDataConvert opConvert = new IDISchemaResultOpDataConvert();

		DynamicObjectCollection itemResults = QueryServiceHelper.query("idi_itemexeresult",
				"id,itemid,matchtype,status,result_tag",
				new QFilter[] { new QFilter(KEY_SCHEMARESULTID, "=", Long.valueOf(schemaResultId)) });
		// With no item rows, adjustispass is left unchanged.
		if (CollectionUtils.isEmpty(itemResults)) {
			return;
		}
		Set<Object> itemResultIds = new HashSet<>(itemResults.size());
		Map<Object, String> itemIsPassMap = new HashMap<>(itemResults.size());
		for (DynamicObject item : itemResults) {
			Object id = item.get("id");
			itemResultIds.add(id);
			Decision decision = idToDecisionMap.get(item.getString(KEY_ITEMID));
			// 原始结果是否通过
			boolean originalPass = isItemResultPass(item, decision, opConvert);
			itemIsPassMap.put(id, originalPass ? "1" : "0");
		}

		// 按 itemresultid 收敛调整状态：status="0" 优先，否则取首条
		DynamicObjectCollection adjustResults = QueryServiceHelper.query("idi_adjustitemexeresult",
				"itemresultid,status",
				new QFilter[] { new QFilter(KEY_ITEMRESULTID, "in", itemResultIds) });
		Map<Object, String> adjustEffectiveMap = new HashMap<>();
		for (DynamicObject adjust : adjustResults) {
			Object itemResultId = adjust.get(KEY_ITEMRESULTID);
			String status = adjust.getString(KEY_STATUS);
			String current = adjustEffectiveMap.get(itemResultId);
			// "0" beats any other status for the same item result, so one failing adjustment fails
			// the item whatever the row order.
			if ("0".equals(status)) {
				// status="0" 绝对优先
				adjustEffectiveMap.put(itemResultId, "0");
			} else if (current == null) {
				adjustEffectiveMap.put(itemResultId, status);
			}
		}

		// 逐项判定调整后是否通过
		boolean allPass = true;
		// The loop stops at the first failing item, since one failure already decides the result.
		for (Map.Entry<Object, String> entry : itemIsPassMap.entrySet()) {
			Object itemId = entry.getKey();
			String originalPass = entry.getValue();
			String adjustStatus = adjustEffectiveMap.get(itemId);
			// An adjustment replaces the original outcome in both directions: any status other
			// than "0" passes an item that originally failed.
			if (adjustStatus != null) {
				// 有人工留痕：以留痕为准
				if ("0".equals(adjustStatus)) {
					allPass = false;
					break;
				}
			} else {
				// 无人工留痕：以原始结果为准
				if ("0".equals(originalPass)) {
					allPass = false;
					break;
				}
			}
		}

		String adjustIsPass = allPass ? "1" : "0";
		schemaResult.set("adjustispass", adjustIsPass);
		SaveServiceHelper.update(schemaResult);
	}

	/**
	 * 按任务重新计算该任务下所有执行结果的 adjustispass 并更新。
	 * source 为 "2" 时按工作流任务查找，否则按 SSC 任务查找。
	 */
	public static void calcAndUpdateAdjustIsPassByTask(String taskId, String source) {
		// An empty or non-numeric task id returns without changes, because the task columns it is
		// compared with hold numbers.
		if (StringUtils.isEmpty(taskId)) {
			return;
		}
		long taskIdLong;
		try {
			taskIdLong = Long.parseLong(taskId);
		} catch (NumberFormatException e) {
			return;
		}

		// Sources "1" and "3" both look up the SSC task column; only "2" selects the workflow task
		// column.
		String taskField = "2".equals(source) ? KEY_WORKFLOWTASKID : KEY_SSCTASKID;
		// Every runtime header on the task is recalculated, one header per schema run.
		DynamicObjectCollection schemaResults = QueryServiceHelper.query("idi_schemaexeresult", "id,schema",
				new QFilter[] { new QFilter(taskField, "=", Long.valueOf(taskIdLong)) });
		if (CollectionUtils.isEmpty(schemaResults)) {
			return;
		}

		// 收敛该任务下的调整状态
		Map<String, String> adjustStatusMap = new HashMap<>(16);
		// Adjustments are read by task id alone, without a source filter, so a record from any
		// source with this task id counts.
		DynamicObjectCollection adjustRecords = QueryServiceHelper.query("idi_adjustitemexeresult",
				"itemid,ruleindex,ruleno,status",
				new QFilter[] { new QFilter(KEY_TASKID, "=", taskId) });
		// Adjustments are matched to items by key rather than by itemresultid, so they still apply
		// after a rerun gives the items new ids.
		for (DynamicObject record : adjustRecords) {
			String key = buildAdjustResultKey(
					record.getString(KEY_ITEMID),
					record.getInt(KEY_RULEINDEX),
					record.getString(KEY_RULENO));
			// status="0" 总是覆盖，其余状态仅在尚无记录时写入
			if (!"0".equals(record.getString(KEY_STATUS)) && adjustStatusMap.containsKey(key)) {
				continue;
			}
			adjustStatusMap.put(key, record.getString(KEY_STATUS));
		}

		IDISchemaResultOpDataConvert opConvert = new IDISchemaResultOpDataConvert();

		// 逐 schema 判定整体是否通过（叠加人工调整）
		Map<Long, Boolean> resultPassMap = new HashMap<>(schemaResults.size());
		for (DynamicObject sr : schemaResults) {
			long schemaResultId = sr.getLong("id");
			// Each header loads its own schema, so results of different schemas on one task are
			// judged against their own decisions.
			Map<String, Decision> idToDecisionMap = loadDecisionMap(sr.getLong(KEY_SCHEMA));

			DynamicObjectCollection itemResults = QueryServiceHelper.query("idi_itemexeresult",
					"id,itemid,matchtype,status,result_tag",
					new QFilter[] { new QFilter(KEY_SCHEMARESULTID, "=", Long.valueOf(schemaResultId)) });

			boolean allPass = true;
			// A header with no item rows counts as passed.
			for (DynamicObject item : itemResults) {
				Decision decision = idToDecisionMap.get(item.getString(KEY_ITEMID));
				if (!isItemFinalPass(item, decision, opConvert, adjustStatusMap)) {
					allPass = false;
					break;
				}
			}
			resultPassMap.put(schemaResultId, allPass);
		}

		if (resultPassMap.isEmpty()) {
			return;
		}

		// Only id and adjustispass are loaded, so the update leaves every other column of these
		// headers untouched.
		DynamicObject[] toUpdate = BusinessDataServiceHelper.load("idi_schemaexeresult", "id,adjustispass",
				new QFilter[] { new QFilter("id", "in", resultPassMap.keySet()) });
		// Rows deleted between the query and this load are not updated.
		for (DynamicObject obj : toUpdate) {
			Boolean allPass = resultPassMap.get(obj.getLong("id"));
			obj.set("adjustispass", Boolean.TRUE.equals(allPass) ? "1" : "0");
		}
		SaveServiceHelper.update(toUpdate);
	}

	/** 加载 schema 对象并构建 decision PK → Decision 映射 */
	private static Map<String, Decision> loadDecisionMap(long schemaId) {
		// An unknown schema or unparsable rule JSON gives an empty map, so callers fall back to
		// the item status.
		DynamicObject schemaObj = QueryServiceHelper.queryOne("idi_schema", "id,number,name,rule_tag",
				new QFilter[] { new QFilter("id", "=", schemaId) });
		if (schemaObj != null) {
			Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);
			if (schema != null) {
				return decisionPKMap(schema);
			}
		}
		return new HashMap<>(0);
	}

	/**
	 * 判定 item 调整后是否通过：
	 * <ul>
	 *   <li>能解析出结果与决策项时，逐条控制结果叠加对应的调整状态判定；</li>
	 *   <li>否则有决策级调整记录时以调整状态为准，无调整时以 item 状态是否为 green 为准。</li>
	 * </ul>
	 */
	private static boolean isItemFinalPass(DynamicObject itemResultObj, Decision decision,
			IDISchemaResultOpDataConvert opConvert, Map<String, String> adjustStatusMap) {
		// Gives the item's final pass after manual adjustment. Its result is read from the stored
		// JSON, and each control result is checked against the task's adjustment keys.
		String matchType = itemResultObj.getString("matchtype");
		String itemId = itemResultObj.getString(KEY_ITEMID);

		DecisionResult result = IDIJSONUtils.cast(itemResultObj.getString("result_tag"), DecisionResult.class);
		if (result == null || decision == null) {
			// Without a parsable result or a known decision, only the decision-level record can
			// apply.
			String adjustStatus = adjustStatusMap.get(buildAdjustResultKey(itemId, -2, ""));
			if (adjustStatus != null) {
				return !"0".equals(adjustStatus);
			}
			return "green".equals(itemResultObj.getString(KEY_STATUS));
		}
		result.setDecision(decision);

		// Every control result must pass after its own adjustment lookup; an empty list passes.
		List<IDISchemaResultOpDataConvert.ControlResult> controlResultList = parseControlResults(matchType, result, opConvert);
		for (IDISchemaResultOpDataConvert.ControlResult cr : controlResultList) {
			if (!resolveControlResultPass(matchType, itemId, cr, adjustStatusMap)) {
				return false;
			}
		}
		return true;
	}

	/** 构建 adjust 记录的唯一 key */
	public static String buildAdjustResultKey(String itemId, int ruleIndex, String ruleNo) {
		// Keys for item "d1": decision level "d1_-2_", rule index 3 "d1_3_", rule number R1
		// "d1_-2_R1". A null ruleNo gives the same key as an empty one.
		return itemId + "_" + ruleIndex + "_" + (ruleNo == null ? "" : ruleNo);
	}

	/**
	 * 按 taskId 批量查询该任务下所有人工调整记录，构造 adjustMap。
	 *
	 * <p>adjustMap 结构：
	 * <ul>
	 *   <li>key     = {@link #buildAdjustResultKey}(itemId, ruleIndex, ruleNo)</li>
	 *   <li>value[0]= status（"0"=调整为不通过；"1"=调整为通过）</li>
	 *   <li>value[1]= reason（人工填写原因，可为 null）</li>
	 * </ul>
	 *
	 * <p>空 taskId 返回空 map。
	 */
	public static Map<String, String[]> queryAdjustMapByTask(String taskId) {
		// Runtime form; reads idi_adjustitemexeresult.
		return queryAdjustMapByTask(taskId, false);
	}

	/**
	 * @param fromFile true 时读取归档留痕表 idi_adjustitemresultfile，
	 *                 false 时读取运行时留痕表 idi_adjustitemexeresult
	 */
	public static Map<String, String[]> queryAdjustMapByTask(String taskId, boolean fromFile) {
		// The map is created up front, so every early return hands back an empty, mutable map.
		Map<String, String[]> adjustMap = new HashMap<>(16);
		if (StringUtils.isEmpty(taskId)) {
			return adjustMap;
		}
		String adjustEntity = fromFile ? "idi_adjustitemresultfile" : "idi_adjustitemexeresult";
		DynamicObjectCollection records = QueryServiceHelper.query(adjustEntity,
				"itemid,ruleindex,ruleno,status,reason",
				new QFilter[] { new QFilter(KEY_TASKID, "=", taskId) });
		if (CollectionUtils.isEmpty(records)) {
			return adjustMap;
		}
		for (DynamicObject record : records) {
			String key = buildAdjustResultKey(
					record.getString(KEY_ITEMID),
					record.getInt(KEY_RULEINDEX),
					record.getString(KEY_RULENO));
			String status = record.getString(KEY_STATUS);
			String reason = record.getString("reason");
			String[] existed = adjustMap.get(key);
			// 同 key 收敛：status="0" 总是覆盖，其余状态仅在尚无记录时写入
			if (existed != null && !"0".equals(status)) {
				continue;
			}
			// The stored reason belongs to the record that set the entry, so a later "0" record
			// replaces an earlier reason as well as the status.
			adjustMap.put(key, new String[] { status, reason });
		}
		return adjustMap;
	}

	/**
	 * 根据 idi_itemresultfile 的 id 集合批量取人工调整留痕，折叠为展示文本。
	 *
	 * <p>同一 fileId 下的多条 adjust 记录按 ruleindex 排序后，
	 * 状态用「；」串起（通过/不通过），原因仅取非空项用「；」串起。
	 *
	 * @param fileIds itemresultfile 主键集合
	 * @return key = fileId，value[0]=状态展示文本，value[1]=原因（无则空串）；
	 *         无 adjust 记录的 fileId 不会出现在结果中
	 */
	public static Map<Long, String[]> queryAdjustDisplayByFileIds(Object[] fileIds) {
		Map<Long, String[]> displayMap = new HashMap<>(16);
		if (fileIds == null || fileIds.length == 0) {
			return displayMap;
		}
		// The ordering clause sorts by file id and then rule index, which fixes the order of the
		// joined texts.
		DynamicObjectCollection records = QueryServiceHelper.query("idi_adjustitemresultfile",
				"itemresultfileid,status,reason,ruleindex",
				new QFilter[] { new QFilter(KEY_ITEMRESULTFILEID, "in", fileIds) },
				"itemresultfileid,ruleindex");
		if (CollectionUtils.isEmpty(records)) {
			return displayMap;
		}
		// status 为 "1" 显示通过，其余显示不通过
		String passText = ResManager.loadKDString("通过", "SchemaExeResultHelper_2",
				"data-idi-core", new Object[0]);
		String failText = ResManager.loadKDString("不通过", "SchemaExeResultHelper_3",
				"data-idi-core", new Object[0]);
		// The separator is the full-width semicolon used in the display texts.
		String separator = "；";
		// 按 fileId 聚合状态与原因文本
		Map<Long, StringBuilder> passBuilderMap = new LinkedHashMap<>(16);
		Map<Long, StringBuilder> reasonBuilderMap = new HashMap<>(16);
		for (DynamicObject record : records) {
			long fileId = record.getLong(KEY_ITEMRESULTFILEID);
			String status = record.getString(KEY_STATUS);
			String reason = record.getString("reason");
			// Records arrive ordered by file id and then rule index, and any status other than "1"
			// shows as the fail text. Statuses "1","0" with reasons "x" and empty give "pass；fail"
			// and "x".
			String statusText = "1".equals(status) ? passText : failText;
			StringBuilder passSb = passBuilderMap.computeIfAbsent(fileId, k -> new StringBuilder());
			if (passSb.length() > 0) {
				passSb.append(separator);
			}
			passSb.append(statusText);
			if (StringUtils.isNotEmpty(reason)) {
				StringBuilder reasonSb = reasonBuilderMap.computeIfAbsent(fileId, k -> new StringBuilder());
				if (reasonSb.length() > 0) {
					reasonSb.append(separator);
				}
				reasonSb.append(reason);
			}
		}
		for (Map.Entry<Long, StringBuilder> entry : passBuilderMap.entrySet()) {
			long fileId = entry.getKey();
			// A file whose records all have empty reasons gets an empty reason string, not null.
			StringBuilder reasonSb = reasonBuilderMap.get(fileId);
			displayMap.put(fileId, new String[] { entry.getValue().toString(),
					reasonSb == null ? "" : reasonSb.toString() });
		}
		return displayMap;
	}

    /**
     * 把人工调整开关、原因必填配置及任务调整记录灌入 converter，读取运行时留痕表。
     *
     * @param converter    目标 converter；为 null 时不处理
     * @param isSSC        true 读取 "sscmanual" 开关；false 读取 "generalmanual" 开关
     * @param adjustTaskId 调整记录关联 taskId；为空时不灌 adjustMap
     */
    public static void applyManualAdjustSetup(final IDISchemaResultDataConvert converter,
                                              final boolean isSSC,
                                              final String adjustTaskId) {
        // Runtime form, so the converter is not set read-only.
        applyManualAdjustSetup(converter, isSSC, adjustTaskId, false);
    }

    /**
     * @param fromFile true 时读取归档留痕表并将调整设为只读；false 时读取运行时留痕表
     */
    public static void applyManualAdjustSetup(final IDISchemaResultDataConvert converter,
                                              final boolean isSSC,
                                              final String adjustTaskId,
                                              final boolean fromFile) {
        if (converter == null) {
            return;
        }
        boolean adjustEnabled;
        try {
            // Only a Boolean TRUE enables adjustment. A failed read disables it instead of failing
            // the caller.
            final Object manualParam = SystemParamHelper.getParam(isSSC ? "sscmanual" : "generalmanual");
            adjustEnabled = Boolean.TRUE.equals(manualParam);
        } catch (final Exception ex) {
            SchemaExecutorLogger.error("applyManualAdjustSetup read manual switch param failed. isSSC=" + isSSC, ex);
            adjustEnabled = false;
        }
        // isReasonRequired is called outside the try, so a failure there propagates to the caller.
        final boolean reasonRequired = SystemParamHelper.isReasonRequired(isSSC);
        // With a task id, the converter's map is replaced even when the new one is empty, since
        // queryAdjustMapByTask never returns null.
        Map<String, String[]> adjustMap = StringUtils.isNotEmpty(adjustTaskId)
                ? queryAdjustMapByTask(adjustTaskId, fromFile) : null;
        // Converters of any other type receive no setup.
        if (converter instanceof IDISchemaResultPCDataConvert) {
            IDISchemaResultPCDataConvert pcConverter = (IDISchemaResultPCDataConvert) converter;
            pcConverter.setAdjustEnabled(adjustEnabled);
            pcConverter.setReasonRequired(reasonRequired);
            pcConverter.setAdjustReadonly(fromFile);
            // Without a task id, the converter keeps whatever adjust map it already holds.
            if (adjustMap != null) {
                pcConverter.setAdjustMap(adjustMap);
            }
        } else if (converter instanceof IDISchemaResultStatisticDataConvert) {
            IDISchemaResultStatisticDataConvert statConverter = (IDISchemaResultStatisticDataConvert) converter;
            statConverter.setAdjustEnabled(adjustEnabled);
            statConverter.setReasonRequired(reasonRequired);
            statConverter.setAdjustReadonly(fromFile);
            if (adjustMap != null) {
                statConverter.setAdjustMap(adjustMap);
            }
        }
    }

	/**
	 * 将 "前缀_{itemId}_{ruleIndex 或 ruleNo}" 形式的高亮属性解析为 adjustMap key
	 * "{itemId}_{ruleIndex}_{ruleNo}"。第三段可解析为数字时作为 ruleIndex，否则作为 ruleNo
	 * （此时 ruleIndex 为 -2）。格式非法返回 null。
	 */
	public static String parseHighLightToKey(String highLightAttr) {
		if (StringUtils.isEmpty(highLightAttr)) {
			return null;
		}
		// The split is on every underscore, so the item id must contain none. "hl_d1_3" gives
		// "d1_3_", "hl_d1_R1" gives "d1_-2_R1", "hl_d1" gives "d1_-2_", and parts after the third
		// are ignored.
		String[] parts = highLightAttr.split("_");
		if (parts.length < 2) {
			return null;
		}
		// parts[0] is the prefix and is not used.
		String itemId = parts[1];
		int ruleIndex = -2;
		String ruleNo = "";
		if (parts.length >= 3) {
			String third = parts[2];
			try {
				// A numeric third part is read as a rule index, so a rule number made only of
				// digits would be taken as an index.
				ruleIndex = Integer.parseInt(third);
			} catch (NumberFormatException e) {
				// 非数字即为 ruleNo，此时 ruleIndex 保持 -2
				ruleNo = third;
			}
		}
		return buildAdjustResultKey(itemId, ruleIndex, ruleNo);
	}

	/**
	 * 决策项的生效通过结果：无调整状态时保持原判定，否则仅 "1" 视为通过。
	 */
	public static boolean effectiveDecisionPass(boolean aiPass, String adjustStatus) {
		// An empty status keeps the original decision, so only a non-empty status overrides it.
		if (StringUtils.isEmpty(adjustStatus)) {
			return aiPass;
		}
		// Unlike resolveControlResultPass, any status other than "1", not only "0", fails here.
		return "1".equals(adjustStatus);
	}

	/**
	 * 按 matchType 构造 controlResult 在 adjustMap 中的查找 key 列表：
	 * - INVOICE：(itemId, -2, ruleNo)；
	 * - LINKUP_BILL：(itemId, matchRuleIndex, "")；
	 * - ATTACHMENT/AIATTACHMENT：matchRuleIndex > -1 时 (itemId, matchRuleIndex, "")，
	 *   否则依次 (itemId, Integer.MAX_VALUE, "") 与 (itemId, matchRuleIndex, "")；
	 * - 其余：决策级 key (itemId, -2, "")。
	 */
	private static List<String> buildControlResultAdjustKeys(String matchType, String itemId,
			IDISchemaResultOpDataConvert.ControlResult cr) {
		// The list holds one or two keys, which resolveControlResultPass tries in list order.
		List<String> keys = new ArrayList<>(2);
		MatchType matchTypeEnum = MatchType.convertFromMatchType(matchType);
		if (matchTypeEnum == MatchType.INVOICE) {
			// A missing rule number yields the decision-level key, for item d1 "d1_-2_".
			String ruleNo = StringUtils.isNotEmpty(cr.ruleNo) ? cr.ruleNo : "";
			keys.add(buildAdjustResultKey(itemId, -2, ruleNo));
		} else if (matchTypeEnum == MatchType.LINKUP_BILL) {
			keys.add(buildAdjustResultKey(itemId, cr.matchRuleIndex, ""));
		} else if (matchTypeEnum == MatchType.ATTACHMENT || matchTypeEnum == MatchType.AIATTACHMENT) {
			if (cr.matchRuleIndex > -1) {
				keys.add(buildAdjustResultKey(itemId, cr.matchRuleIndex, ""));
			} else {
				// For a rule index of -1 or below, a record under Integer.MAX_VALUE is tried
				// first, then one under the index itself.
				keys.add(buildAdjustResultKey(itemId, Integer.MAX_VALUE, ""));
				keys.add(buildAdjustResultKey(itemId, cr.matchRuleIndex, ""));
			}
		} else {
			keys.add(buildAdjustResultKey(itemId, -2, ""));
		}
		return keys;
	}

	/**
	 * 按 matchType 把决策结果解析为控制结果列表：未知类型取 API 决策结果项，
	 * AIATTACHMENT 走附件结果处理，其余走决策结果处理。
	 */
	private static List<IDISchemaResultOpDataConvert.ControlResult> parseControlResults(String matchType,
			DecisionResult result, IDISchemaResultOpDataConvert opConvert) {
		// Derives control results the same way createItemResultFile does, so pass checks and the
		// filed entry rows agree.
		List<IDISchemaResultOpDataConvert.ControlResult> controlResultList = new ArrayList<>(10);
		MatchType matchTypeEnum = MatchType.convertFromMatchType(matchType);
		if (matchTypeEnum == null) {
			if (!CollectionUtils.isEmpty(result.getApiDecisionResultItems())) {
				for (ApiDecisionResultItem resultItem : result.getApiDecisionResultItems()) {
					// For unknown match types only isPass is filled, which is all the pass checks
					// read.
					IDISchemaResultOpDataConvert.ControlResult cr = new IDISchemaResultOpDataConvert.ControlResult();
					cr.isPass = "green".equals(resultItem.getStatus());
					controlResultList.add(cr);
				}
			}
		} else if (matchTypeEnum == MatchType.AIATTACHMENT) {
			controlResultList = opConvert.processAttachmentResult(result);
		} else {
			controlResultList = opConvert.processDecisionResult(result);
		}
		return controlResultList;
	}

	/**
	 * 控制结果叠加调整后是否通过：按 key 顺序命中调整记录时 status 非 "0" 即通过，
	 * 均未命中时以原始 isPass 为准。
	 */
	private static boolean resolveControlResultPass(String matchType, String itemId,
			IDISchemaResultOpDataConvert.ControlResult cr, Map<String, String> adjustStatusMap) {
		// For item d1 with attachment rule index 2 only "d1_2_" is tried; with index -1,
		// "d1_2147483647_" is tried before "d1_-1_".
		for (String key : buildControlResultAdjustKeys(matchType, itemId, cr)) {
			String adjustStatus = adjustStatusMap.get(key);
			// The first key that has a record decides: only "0" fails, and any other status
			// passes.
			if (adjustStatus != null) {
				return !"0".equals(adjustStatus);
			}
		}
		return cr.isPass;
	}

	/**
	 * item 原始结果是否通过（不含人工调整）：能解析出结果与决策项时要求所有控制结果通过，
	 * 否则以 item 状态是否为 green 为准。
	 */
	private static boolean isItemResultPass(DynamicObject itemResultObj, Decision decision, IDISchemaResultOpDataConvert opConvert) {
		String matchType = itemResultObj.getString("matchtype");
		DecisionResult result = IDIJSONUtils.cast(itemResultObj.getString("result_tag"), DecisionResult.class);
		// Only the original outcome counts here; calcAndUpdateAdjustIsPass applies adjustments
		// afterwards.
		if (result != null && decision != null) {
			result.setDecision(decision);
			for (IDISchemaResultOpDataConvert.ControlResult cr : parseControlResults(matchType, result, opConvert)) {
				if (!cr.isPass) {
					return false;
				}
			}
			return true;
		}
		return "green".equals(itemResultObj.getString(KEY_STATUS));
	}

	/**
	 * Builds a new adjustment record, without saving it, from one message. It stamps task and
	 * source and uses the same user and time for creator and modifier.
	 */
	private static DynamicObject createAdjustResult(final Map<String, Object> adjustResult, final long userId,
			final String source, final String taskId) {
		final DynamicObject adjustObj = BusinessDataServiceHelper.newDynamicObject("idi_adjustitemexeresult");
		adjustObj.set(KEY_ITEMRESULTID, adjustResult.get(KEY_ITEMRESULTID));
		final String reason = (String) adjustResult.get("adjustReason");
		// An empty reason or status leaves that column at its default.
		if (StringUtils.isNotEmpty(reason)) {
			adjustObj.set("reason", reason);
		}
		final String passStatus = (String) adjustResult.get("passStatus");
		if (StringUtils.isNotEmpty(passStatus)) {
			adjustObj.set(KEY_STATUS, passStatus);
		}
		final String ruleIndex = (String) adjustResult.get(KEY_RULEINDEX);
		int index;
		// Indices below -2 are stored as -2. A non-numeric string makes parseInt throw.
		if (StringUtils.isNotEmpty(ruleIndex) && (index = Integer.parseInt(ruleIndex)) > -2) {
			adjustObj.set(KEY_RULEINDEX, index);
		} else {
			adjustObj.set(KEY_RULEINDEX, -2);
		}
		final String ruleNo = (String) adjustResult.get(KEY_RULENO);
		if (StringUtils.isNotEmpty(ruleNo)) {
			adjustObj.set(KEY_RULENO, ruleNo);
		}
		// itemId here is the message's decision pk, kept beside itemresultid so task-level
		// recalculation and rebuildAdjustRelation can match by item.
		adjustObj.set(KEY_ITEMID, adjustResult.get("itemId"));
		adjustObj.set(KEY_SOURCE, source);
		adjustObj.set(KEY_TASKID, taskId);
		adjustObj.set("creater_id", userId);
		adjustObj.set("createtime", new Date());
		adjustObj.set("modifier_id", userId);
		adjustObj.set("modifydate", new Date());
		return adjustObj;
	}

    /**
     * Files a SchemaResult the caller has already built, with no adjustments read. The SSC summary
     * comes from the caller's map unless the schema is no-score.
     */
    public static void tempToFile(SchemaResult schemaResult, Schema schema, Map<String, Object> sscResultMap, long workflowTaskId, boolean isSSCTask, boolean isSSCSpecialTask, long sscTaskId) {
        long schemaResultId = schemaResult.getSchemaResultId();
        // Only the header row is read; the result itself is taken from the caller as built.
        DynamicObject schemaResultObj = QueryServiceHelper.queryOne("idi_schemaexeresult", "id,schema,billid,billtype,status,adjustispass,creater,createdate,modifier,modifytime,billno,isomerismbillid,isomerismtaskid",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(schemaResultId))});
        if (schema == null) {
            // Without a schema only the header is archived. The empty SSC map stores ispass "0".
            Map<String, Object> opResultMap = new HashMap<>(0);
            final DynamicObject schemaResultFileObj = createSchemaResultFile(schemaResultObj, workflowTaskId, isSSCTask,
                    isSSCSpecialTask, sscTaskId, false, () -> new HashMap<>(), () -> opResultMap, null);
            SaveServiceHelper.save(new DynamicObject[]{schemaResultFileObj});
            return;
        }

        // Items are loaded in full for createItemResultFile, and no adjustment query is made on
        // this path.
        List<Object> itemResultIdList = QueryServiceHelper.queryPrimaryKeys("idi_itemexeresult", new QFilter[]{new QFilter(KEY_SCHEMARESULTID, "=", Long.valueOf(schemaResultId))}, "", -1);
        DynamicObject[] itemResultObjs = BusinessDataServiceHelper.load(itemResultIdList.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("idi_itemexeresult"));

        // This path builds both the op data and the item files with one converter and without
        // adjustments, so hasAdjust is false.
        final IDISchemaResultOpDataConvert opConvert = new IDISchemaResultOpDataConvert(true);
		// A no-score schema gets an empty SSC map instead of the caller's, so ispass is stored as
		// "0".
		final DynamicObject schemaResultFileObj = createSchemaResultFile(schemaResultObj, workflowTaskId, isSSCTask,
				isSSCSpecialTask, sscTaskId, false, () -> AnalysisMode.NOSCORE.getType().equals(schema.getAnalysisMode()) ? new HashMap<>() : sscResultMap, () -> opConvert.convertObject(schemaResult, schema), null);
		final List<DynamicObject> itemResultFileList = new ArrayList<>(10);
        if (itemResultObjs.length > 0) {
            Map<String, Decision> idToDecisionMap = decisionPKMap(schema);
            for (DynamicObject itemResultObj : itemResultObjs) {
                // The same converter serves the header and the items, and no adjustment grade is
                // passed, so no adjustdeduction is written.
                final DynamicObject itemResultFileObj = createItemResultFile(itemResultObj, idToDecisionMap, opConvert, null);
                itemResultFileList.add(itemResultFileObj);
            }
        }

        // The header is saved first, then the items pointing at its id; a failure rolls back both
        // and rethrows.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{schemaResultFileObj});
                final Object schemaResultFileId = schemaResultFileObj.get("id");
                if (schemaResultFileId == null) {
                    throw new KDException("save schemaResultFileObj error. schemaResultFileId is null");
                }
                if (!itemResultFileList.isEmpty()) {
                    final DynamicObject[] itemResultFileObjs = new DynamicObject[itemResultFileList.size()];
                    int index = 0;

                    for (final DynamicObject itemResultFileObj : itemResultFileList) {
                        itemResultFileObj.set(KEY_SCHEMARESULTFILEID, schemaResultFileId);
                        itemResultFileObjs[index++] = itemResultFileObj;
                    }
                    SaveServiceHelper.save(itemResultFileObjs);
                }
            } catch (final Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

	public static Pair<Boolean, String> tempToFileByIsomerism(String isomerismBillId, String isomerismTaskId) {
		//根据isomerismBillId,isomerismTaskId查询待归档的数据，判断是否归档（schemaresultfile中存在代表已经归档）
		QFilter[] filters = StringUtils.isNotEmpty(isomerismBillId) ?
				new QFilter[]{new QFilter("isomerismbillid", "=", isomerismBillId),
						new QFilter("isomerismtaskid", "=", isomerismTaskId)}
				: new QFilter[]{new QFilter("isomerismtaskid", "=", isomerismTaskId)};
		// An existing archive for the same keys is reported instead of archiving twice.
		boolean isFile = QueryServiceHelper.exists("idi_schemaresultfile", filters);
		if (isFile) {
			return new Pair<>(false, ResManager.loadKDString("数据已归档", "IDISchemaResultFileServiceImpl_0", "data-idi-mservice", new Object[0]));
		}
		// The same filters select the runtime header, so the file and its source match on
		// identical keys.
		DynamicObjectCollection schemaResultObjCols = QueryServiceHelper.query("idi_schemaexeresult",
				"id,schema,billid,billtype,status,adjustispass,creater,createdate,modifier,modifytime,billno,isomerismbillid,isomerismtaskid",
				filters);
		if (kd.bos.util.CollectionUtils.isEmpty(schemaResultObjCols)) {
			return new Pair<>(false, ResManager.loadKDString("待归档数据不存在", "SchemaExeResultHelper_0", "data-idi-core", new Object[0]));
		}
		// Archiving needs exactly one source row; several matches are refused.
		if (schemaResultObjCols.size() > 1) {
			return new Pair<>(false, ResManager.loadKDString("匹配到多条待归档数据", "SchemaExeResultHelper_1", "data-idi-core", new Object[0]));
		}
		DynamicObject schemaResultObj = schemaResultObjCols.get(0);
		long schemaResultId = schemaResultObj.getLong("id");
		// A result without a schema files only a header and reports the new file header's id.
		final long schemaId = schemaResultObj.getLong(KEY_SCHEMA);
		if (schemaId <= 0) {
			Map<String, Object> sscResultMap = new LinkedHashMap<>(1);
			sscResultMap.put("sscResultMap", Boolean.TRUE);
			Map<String, Object> opResultMap = new HashMap<>(0);
			// Isomerism archives never carry workflow or SSC task ids.
			final DynamicObject schemaResultFileObj = createSchemaResultFile(schemaResultObj, 0, false,
					false, 0, false, () -> sscResultMap, () -> opResultMap, null);
			SaveServiceHelper.save(new DynamicObject[]{schemaResultFileObj});
			Object schemaResultFileId = schemaResultFileObj.get("id");
			return new Pair<>(true,String.valueOf(schemaResultFileId));
		}
		DynamicObject schemaObj = QueryServiceHelper.queryOne("idi_schema", "id,number,name,rule_tag",
				new QFilter[]{new QFilter("id", "=", schemaId)});
		// The schema row and its rule JSON are used without a null check, so the schema must still
		// exist.
		Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);
		schema.setNumber(schemaObj.getString("number"));
		schema.setName(schemaObj.getString("name"));
		schema.setId(schemaObj.getLong("id"));
		final List<Object> itemResultIdList = QueryServiceHelper.queryPrimaryKeys("idi_itemexeresult",
				new QFilter[]{new QFilter(KEY_SCHEMARESULTID, "=", Long.valueOf(schemaResultId))}, "", -1);
		final DynamicObject[] itemResultObjs = BusinessDataServiceHelper
				.load(itemResultIdList.toArray(new Object[0]),
						EntityMetadataCache.getDataEntityType("idi_itemexeresult"));
		final DynamicObjectCollection adjustItemResultObjs = QueryServiceHelper.query("idi_adjustitemexeresult",
				"itemresultid,reason,status,ruleindex,ruleno,creater,createtime,itemid,taskid,source",
				new QFilter[]{new QFilter(KEY_ITEMRESULTID, "in", itemResultIdList)});
		final Pair<SchemaResult, Boolean> pair = buildBase(schemaResultObj, schema,
				"idi_itemexeresult", KEY_SCHEMARESULTID,
				"idi_adjustitemexeresult", KEY_ITEMRESULTID,
				itemResultObjs, false);
		final SchemaResult sr = pair.getKey();
		// Isomerism filing always builds the SSC converter with true and every op converter and
		// grade with false.
		IDISchemaResultSSCDataConverter sscDataConverter = new IDISchemaResultSSCDataConverter(true);
		AdjustMergeBillControl adjustMergeBillControl = AdjustMergeBillControl.createAdjustMergeBillControl(adjustItemResultObjs);
		// With no merged bill control built from the adjustments, the plain op converter is used
		// for the header.
		final IDISchemaResultOpDataConvert opConvert = adjustMergeBillControl == null ? new IDISchemaResultOpDataConvert(false) : new IDISchemaResultOpDataConvert(false, adjustMergeBillControl);

		// 构建调整结论配置
		AdjustDecisionGrade adjustDecisionGrade = AdjustDecisionGrade.createAdjustDecisionGrade(sr, Arrays.asList(itemResultObjs), adjustMergeBillControl, false);
		SchemaExecutorLogger.info("adjustDecisionGrade=" + adjustDecisionGrade);

		final DynamicObject schemaResultFileObj = createSchemaResultFile(schemaResultObj, 0, false,
				false, 0, !CollectionUtils.isEmpty(adjustItemResultObjs),
				() -> AnalysisMode.NOSCORE.getType().equals(schema.getAnalysisMode()) ? new HashMap<>() : sscDataConverter.convertObject(sr, schema), () -> opConvert.convertObject(sr, schema), adjustDecisionGrade);
		final Map<DynamicObject, List<DynamicObject>> itemResultFileToAdjustFileMap = new HashMap<>(10);
		if (itemResultObjs.length > 0) {
			final IDISchemaResultOpDataConvert originOpConvert = new IDISchemaResultOpDataConvert(false);
			final Map<String, Decision> idToDecisionMap = decisionPKMap(schema);
			Map<Object, List<DynamicObject>> itemResultIdToAdjustItemResultMap = new HashMap<>(1);
			if (!CollectionUtils.isEmpty(adjustItemResultObjs)) {
				itemResultIdToAdjustItemResultMap = adjustItemResultObjs.stream().collect(Collectors.groupingBy(o1 -> o1.get(KEY_ITEMRESULTID)));
			}

			for (final DynamicObject itemResultObj : itemResultObjs) {
				final Object itemResultId = itemResultObj.get("id");
				final DynamicObject itemResultFileObj = createItemResultFile(itemResultObj, idToDecisionMap, originOpConvert, adjustDecisionGrade);
				final List<DynamicObject> adjustObjs = itemResultIdToAdjustItemResultMap.get(itemResultId);
				if (!CollectionUtils.isEmpty(adjustObjs)) {
					final List<DynamicObject> adjustFileObjs = new ArrayList<>(adjustObjs.size());
					for (final DynamicObject adjustObj : adjustObjs) {
						final DynamicObject adjustFileObj = BusinessDataServiceHelper
								.newDynamicObject("idi_adjustitemresultfile");
						adjustFileObj.set("reason", adjustObj.get("reason"));
						adjustFileObj.set(KEY_STATUS, adjustObj.get(KEY_STATUS));
						adjustFileObj.set(KEY_RULEINDEX, adjustObj.get(KEY_RULEINDEX));
						adjustFileObj.set(KEY_RULENO, adjustObj.get(KEY_RULENO));
						adjustFileObj.set("creater_id", adjustObj.get("creater"));
						adjustFileObj.set("createtime", adjustObj.get("createtime"));
						adjustFileObj.set(KEY_ITEMID, adjustObj.get(KEY_ITEMID));
						adjustFileObj.set(KEY_TASKID, adjustObj.get(KEY_TASKID));
						adjustFileObj.set(KEY_SOURCE, adjustObj.get(KEY_SOURCE));
						adjustFileObjs.add(adjustFileObj);
					}
					itemResultFileToAdjustFileMap.put(itemResultFileObj, adjustFileObjs);
				} else {
					itemResultFileToAdjustFileMap.put(itemResultFileObj, null);
				}
			}
		}
		try (TXHandle tx = TX.required()) {
			try {
				SaveServiceHelper.save(new DynamicObject[]{schemaResultFileObj});
				final Object schemaResultFileId = schemaResultFileObj.get("id");
				if (schemaResultFileId == null) {
					throw new KDException("save schemaResultFileObj error. schemaResultFileId is null");
				}
				if (!itemResultFileToAdjustFileMap.isEmpty()) {
					final Set<DynamicObject> itemResultFileObjSet = itemResultFileToAdjustFileMap.keySet();
					final DynamicObject[] itemResultFileObjs = new DynamicObject[itemResultFileObjSet.size()];
					int index = 0;
					for (final DynamicObject itemResultFileObj : itemResultFileObjSet) {
						itemResultFileObj.set(KEY_SCHEMARESULTFILEID, schemaResultFileId);
						itemResultFileObjs[index++] = itemResultFileObj;
					}
					SaveServiceHelper.save(itemResultFileObjs);
					if (!CollectionUtils.isEmpty(adjustItemResultObjs)) {
						final DynamicObject[] adjustFileObjs = new DynamicObject[adjustItemResultObjs.size()];
						index = 0;
						for (final Map.Entry<DynamicObject, List<DynamicObject>> entry : itemResultFileToAdjustFileMap
								.entrySet()) {
							final DynamicObject itemResultFileObj = entry.getKey();
							final List<DynamicObject> adjustFileObjList = entry.getValue();
							if (CollectionUtils.isEmpty(adjustFileObjList)) {
								continue;
							}
							final Object itemResultFileId = itemResultFileObj.get("id");
							if (itemResultFileId == null) {
								throw new KDException("save itemResultFileObjs error. itemResultFileId is null");
							}
							for (final DynamicObject adjustFileObj : adjustFileObjList) {
								adjustFileObj.set(KEY_ITEMRESULTFILEID, itemResultFileId);
								adjustFileObjs[index++] = adjustFileObj;
							}
						}
						SaveServiceHelper.save(adjustFileObjs);
					}
				}
				return new Pair<>(true, String.valueOf(schemaResultFileId));
			} catch (final Exception ex) {
				tx.markRollback();
				// On failure the pair carries false and the exception message; on success it
				// carries true and the new archive id.
				return new Pair<>(false, ex.getMessage());
			}
		}
	}

	/**
	 * Returns a map holding the full header as "original" and a flat list of control results as
	 * "itemexeresult"; isFile chooses the file tables over the runtime ones.
	 */
	public static Map<String, Object> intactResultByIsomerism(DynamicObject schemaResultRecord, boolean isFile){
		String schemaResultEntity = isFile ? "idi_schemaresultfile" : "idi_schemaexeresult";
		Object pk = schemaResultRecord.get("id");
		// The header is reloaded in full and round-tripped through JSON into a plain map, so the
		// output carries every stored field.
		DynamicObject schemaResult = BusinessDataServiceHelper.loadSingle(pk,  schemaResultEntity);
		String schemaResultStr = SerializationUtils.toJsonString(schemaResult, false);
		Map<String, Object> schemaResultMap = (Map<String, Object>) SerializationUtils.fromJsonString(schemaResultStr, Map.class);
		Map<String, Object> resultMap = new HashMap<>(3);
		List<Map<String, Object>> itemresultMapList = new ArrayList<>(10);
		// Status is read from the record passed in, not from the reloaded header.
		String status = schemaResultRecord.getString(KEY_STATUS);
		// Item details are assembled only for these three statuses and a schema that exists. Any
		// other result returns the header with an empty item list.
		if (("running".equals(status) || "failed".equals(status) || "succeed".equals(status))
				&& QueryServiceHelper.exists("idi_schema", new QFilter[] { new QFilter("id", "=", schemaResultRecord.get(KEY_SCHEMA)) })) {
			final String itemResultEntity = isFile ? "idi_itemresultfile" : "idi_itemexeresult";
			final String adjustEntity = isFile ? "idi_adjustitemresultfile" : "idi_adjustitemexeresult";
			final Object schemaId = schemaResultRecord.get(KEY_SCHEMA);
			final DynamicObject schemaObj = QueryServiceHelper.queryOne("idi_schema", "id,number,name,rule_tag",
					new QFilter[] { new QFilter("id", "=", schemaId) });
			final Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);
			schema.setNumber(schemaObj.getString("number"));
			schema.setName(schemaObj.getString("name"));
			schema.setId(schemaObj.getLong("id"));
			final String schemaResultIdField = isFile ? KEY_SCHEMARESULTFILEID : KEY_SCHEMARESULTID;
			final String itemResultIdField = isFile ? KEY_ITEMRESULTFILEID : KEY_ITEMRESULTID;
			final List<Object> itemObjIdList = QueryServiceHelper.queryPrimaryKeys(itemResultEntity, new QFilter[]{
					new QFilter(schemaResultIdField, "=", pk)
			}, null, -1);
			List<Map<String, Object>> originalItemresultMapList = new ArrayList<>(10);
			if (!CollectionUtils.isEmpty(itemObjIdList)) {
				final DynamicObject[] itemResults = BusinessDataServiceHelper
						.load(itemObjIdList.toArray(new Object[0]),
								EntityMetadataCache.getDataEntityType(itemResultEntity));
				// buildBase is used only for its area and decision structure; the end flag is not
				// read.
				final Pair<SchemaResult, Boolean> pair = buildBase(schemaResultRecord, schema,
						itemResultEntity, schemaResultIdField,
						adjustEntity, itemResultIdField,
						itemResults, false);
				final SchemaResult sr = pair.getKey();
				for (DynamicObject itemResult : itemResults) {
					String decisionResultStr = itemResult.getString("result_tag");
					if (StringUtils.isNotEmpty(decisionResultStr)) {
						DecisionResult dr = IDIJSONUtils.cast(decisionResultStr, DecisionResult.class);
						if (dr != null) {
							// The decision is stripped before the item row is serialized, so the
							// output does not embed the schema rules.
							dr.setDecision(null);
							decisionResultStr = IDIJSONUtils.toJsonString(dr);
							// The stripped JSON is set on the loaded item row before it is
							// serialized, so the map holds the result without its decision.
							itemResult.set("result_tag", decisionResultStr);
						}
					}
					String itemResultStr = SerializationUtils.toJsonString(itemResult, false);
					Map<String, Object> itemResultMap = (Map<String, Object>) SerializationUtils.fromJsonString(itemResultStr, Map.class);
					originalItemresultMapList.add(itemResultMap);
				}
				// The original item maps are nested inside the header map, so "original" carries
				// both header and items.
				schemaResultMap.put("originalitemexeresult", originalItemresultMapList);

				// 整理客户端需要的itemresult
				IDISchemaResultOpDataConvert opDataConvert = new IDISchemaResultOpDataConvert();
				List<AreaResult> areaResultList = sr.getAreaResults();
				if (areaResultList != null) {
					for (AreaResult areaResult : areaResultList) {
						List<DecisionResult> decisionResultList = areaResult.getDecisionResults();
						if (decisionResultList == null) {
							continue;
						}
						for (DecisionResult decisionResult : decisionResultList) {
							if (decisionResult == null) {
								continue;
							}
							List<IDISchemaResultOpDataConvert.ControlResult> controlResultList = opDataConvert.processDecisionResult(decisionResult);
							Decision d = decisionResult.getDecision();
							// a loading placeholder of a running result has no decision
							if (d == null) {
								continue;
							}
							final String matchType = d.getMatchType();
							final MatchType matchTypeEnum = MatchType.convertFromMatchType(matchType);
							if (matchTypeEnum == MatchType.AIATTACHMENT) {
								// For AI attachments the list holds both the decision results and
								// the attachment results.
								controlResultList.addAll(opDataConvert.processAttachmentResult(decisionResult));
							}
							String itemId = d.getPk();
							String name = d.getName();
							for (IDISchemaResultOpDataConvert.ControlResult controlResult : controlResultList) {
								Map<String, Object> itemresultMap = new HashMap<>();
								itemresultMap.put(KEY_ITEMID, itemId);
								itemresultMap.put(KEY_ITEM, name);
								// Each control result becomes one flat row tagged with its
								// decision pk and name.
								itemresultMap.put("controltype", controlResult.controlType);
								itemresultMap.put("pass", controlResult.isPass);
								itemresultMap.put("showtext", controlResult.showTxt);
								itemresultMapList.add(itemresultMap);
							}
						}
					}
				}
			}
		}
		resultMap.put("original", schemaResultMap);
		resultMap.put("itemexeresult", itemresultMapList);
		return resultMap;
	}

	/**
	 * 重新构建调整项与itemresult的关系
	 */
	public static void rebuildAdjustRelation(DynamicObject[] itemResults, String type, String taskId){
		// Repoints a task's adjustments from one source at new item rows by matching item ids.
		// Adjustments whose item id has no new row keep their old link, and null or empty input
		// does nothing.
		if (itemResults == null || itemResults.length <= 0) {
			return;
		}
		// Only id, itemresultid and itemid are loaded, so the update writes back just the new
		// link.
		DynamicObject[] adjustObj = BusinessDataServiceHelper.load(
                "idi_adjustitemexeresult", "id,itemresultid,itemid",
                new QFilter[] { new QFilter(KEY_SOURCE, "=", type), new QFilter(KEY_TASKID, "=", taskId) });
		if (adjustObj != null && adjustObj.length > 0) {
			// When several item rows share an item id, the last one wins.
			Map<String, Long> itemMap = new HashMap<>(itemResults.length);
			for (DynamicObject itemResult : itemResults) {
				// When several item rows share an item id, the last one in the array wins.
				itemMap.put(itemResult.getString(KEY_ITEMID), itemResult.getLong("id"));
			}
			List<DynamicObject> adjsutList = new ArrayList<>(10);
			for (DynamicObject dynamicObject : adjustObj) {
				String itemId = dynamicObject.getString(KEY_ITEMID);
				Long newItemResultId = itemMap.get(itemId);
				if (newItemResultId != null) {
					dynamicObject.set(KEY_ITEMRESULTID, newItemResultId);
					adjsutList.add(dynamicObject);
				}
			}
			if (!adjsutList.isEmpty()) {
				SaveServiceHelper.update(adjsutList.toArray(new DynamicObject[0]));
			}
		}
	}

	/**
	 * 获取调整记录来源
	 */
	public static String getAdjustSource(SchemaContext sc){
		// These source codes match the task lookups: "3" isomerism, "1" SSC, "2" workflow, and
		// empty outside approval.
		if (sc.isApproval()) {
			// An isomerism task id takes precedence over the SSC and workflow tasks.
			if (StringUtils.isNotEmpty(sc.getIsomerismTaskId())) {
				return "3";
			} else {
				return sc.isSSCTask() ? "1" : "2";
			}
		} else {
			return "";
		}
	}

	/**
	 * 获取调整记录任务来源
	 */
	public static String getAdjustTask(SchemaContext sc){
		// Returns the task id that belongs with getAdjustSource, so source and task stay paired on
		// every record.
		if (sc.isApproval()) {
			if (StringUtils.isNotEmpty(sc.getIsomerismTaskId())) {
				return sc.getIsomerismTaskId();
			} else {
				// The SSC flag picks which numeric task id is returned as text.
				return String.valueOf(sc.isSSCTask() ? sc.getSscTaskId() : sc.getWorkflowTaskId());
			}
		} else {
			return "";
		}
	}
	
	public static boolean judgeDecisionIsPass(DecisionResult decisionResult) {
		// The first non-empty result list decides, in this order. With none, the decision's own
		// status is checked against NOT_PASS_STATUS.
		if (kd.bos.util.CollectionUtils.isNotEmpty(decisionResult.getInvoiceImageRuleResults())) {
			// allMatch is true only when every invoice rule passed.
			return decisionResult.getInvoiceImageRuleResults().stream().allMatch(InvoiceImageRuleResult::isPass);
		} else if (kd.bos.util.CollectionUtils.isNotEmpty(decisionResult.getLinkUpBillResults())) {
			return decisionResult.getLinkUpBillResults().stream().allMatch(LinkUpBillResult::isPass);
		} else if (kd.bos.util.CollectionUtils.isNotEmpty(decisionResult.getAttachmentResults())){
			return decisionResult.getAttachmentResults().stream().allMatch(LinkUpBillResult::isPass);
		}else if(kd.bos.util.CollectionUtils.isNotEmpty(decisionResult.getApiDecisionResultItems())){
			return decisionResult.getApiDecisionResultItems().stream().allMatch(res -> !NOT_PASS_STATUS.contains(res.getStatus()));
		}else {
			return !NOT_PASS_STATUS.contains(decisionResult.getStatus());
		}
	}

	/**
	 * 查询调整原因
	 */
	public static String[] queryAdjustReason(String sscTaskId,String source){
		// Each reason is kept paired with its item result id so reasons can be filtered by item
		// existence later.
		List<Pair<Object, String>> reasonList = new ArrayList<>(10);
		Set<Object> itemResultIdSet = new HashSet<>(10);
		// The createtime order is kept in the returned array.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryAdjustReason",
				"idi_adjustitemexeresult", "itemresultid,reason",
				new QFilter[] {
						new QFilter(KEY_TASKID, "=", sscTaskId), new QFilter(KEY_SOURCE, "=", source) }, "createtime");) {
			for (final Row row : dataSet) {
				String reason = row.getString("reason");
				Object itemresultid = row.get(KEY_ITEMRESULTID);
				itemResultIdSet.add(itemresultid);
				reasonList.add(new Pair(itemresultid, reason));
			}
		}
		if (!CollectionUtils.isEmpty(itemResultIdSet)) {
			// Reasons whose item result no longer exists are dropped, as are empty reasons. The
			// rest keep their creation order.
			List<Object> existItemResultIdList = QueryServiceHelper.queryPrimaryKeys("idi_itemexeresult", new QFilter[]{new QFilter("id", "in", itemResultIdSet)}, null, -1);
			// The set is reused to hold only the ids that still exist.
			itemResultIdSet.clear();
			if (!CollectionUtils.isEmpty(existItemResultIdList)) {
				itemResultIdSet.addAll(existItemResultIdList);
				return reasonList.stream().filter(p -> itemResultIdSet.contains(p.getKey()) && StringUtils.isNotEmpty(p.getValue())).map(Pair::getValue).collect(Collectors.toList()).toArray(new String[0]);
			}
		}
		return new String[0];
	}

	public static Map<Long, Pair<SchemaResult, Boolean>> batchBuildOriginalBySSCTask(List<Long> sscTaskIdList) {
		// Loads all headers of the tasks, their schemas and their items in three queries, then
		// builds each result with buildBase.
		DynamicObjectCollection list = QueryServiceHelper.query("SchemaExeResultHelper.batchBuildOriginal",
				"idi_schemaexeresult", "id,schema,pageid,billid,billtype,status,ssctaskid",
				new QFilter[] {
						new QFilter(KEY_SSCTASKID, "in", sscTaskIdList) }, "", -1);
		Map<Long, Pair<SchemaResult, Boolean>> map = new HashMap<>(10);
		if (!CollectionUtils.isEmpty(list)) {
			List<Long> schemaResultIdList = new ArrayList<>(list.size());
			Set<Long> schemaIdSet = new HashSet<>(list.size());
			for (DynamicObject schemaObj : list) {
				schemaResultIdList.add(schemaObj.getLong("id"));
				schemaIdSet.add(schemaObj.getLong(KEY_SCHEMA));
			}
			DynamicObjectCollection schemaObjClos = QueryServiceHelper.query("idi_schema", "id,number,name,rule_tag", new QFilter[]{new QFilter("id", "in", schemaIdSet)});
			Map<Long, Schema> schemaMap = new HashMap<>(10);
			// Schema ids are collected in a set, so each distinct schema's rule JSON is parsed
			// once.
			for (DynamicObject schemaObj : schemaObjClos) {
				Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);
				schema.setNumber(schemaObj.getString("number"));
				schema.setName(schemaObj.getString("name"));
				schema.setId(schemaObj.getLong("id"));
				schemaMap.put(schema.getId(), schema);
			}

			DynamicObjectCollection itemResultCols = QueryServiceHelper.query("idi_itemexeresult", "id,areaid,itemid,result_tag,deduction,status,schemaresultid",
					new QFilter[]{new QFilter(KEY_SCHEMARESULTID, "in", schemaResultIdList)});
			// Item rows are grouped by parent id; a result without items is built from an empty
			// array.
			Map<Long, List<DynamicObject>> itemResultClassifyMap = itemResultCols.stream().collect(Collectors.groupingBy(itemResultObj -> itemResultObj.getLong(KEY_SCHEMARESULTID)));
			// Each header is built from its own group of item rows.
			for (DynamicObject schemaResultObj : list) {
				Long schemaResultId = schemaResultObj.getLong("id");
				Long schemaId = schemaResultObj.getLong(KEY_SCHEMA);
				Long taskId = schemaResultObj.getLong(KEY_SSCTASKID);
				Schema schema = schemaMap.get(schemaId);
				List<DynamicObject> itemResultList = itemResultClassifyMap.get(schemaResultId);
				// Results whose schema cannot be found are left out of the map.
				if (schema == null) {
					continue;
				}
				final Pair<SchemaResult, Boolean> pair = buildBase(schemaResultObj, schema,
						"idi_itemexeresult", KEY_SCHEMARESULTID,
						"idi_adjustitemexeresult", KEY_ITEMRESULTID,
						CollectionUtils.isEmpty(itemResultList) ? new DynamicObject[0] : itemResultList.toArray(new DynamicObject[0]), false);
				// The map is keyed by SSC task id, so with several results on one task the last in
				// query order wins.
				map.put(taskId, pair);
			}
		}
		return map;
	}

	/**
	 * Collects the parsed result of each enabled decision that has a stored result_tag, keyed by
	 * decision pk, whatever the item's status. A header without a schema gives an empty map.
	 */
	public static Map<String, DecisionResult> buildOriginalNeedRunning(final DynamicObject schemaResultTemp) {
		final long schemaId = schemaResultTemp.getLong(KEY_SCHEMA);
		Map<String, DecisionResult> decisionResultMap = new HashMap<>(10);
		if (schemaId <= 0) {
			return decisionResultMap;
		}
		final DynamicObject schemaObj = QueryServiceHelper.queryOne("idi_schema", "id,number,name,rule_tag",
				new QFilter[] { new QFilter("id", "=", schemaId) });
		final Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);
		schema.setNumber(schemaObj.getString("number"));
		schema.setName(schemaObj.getString("name"));
		schema.setId(schemaObj.getLong("id"));
		// The header id is used to find its runtime item rows.
		long schemaResultFileId = schemaResultTemp.getLong("id");
		DynamicObjectCollection itemResult = QueryServiceHelper.query("idi_itemexeresult",
				"id,areaid,itemid,result_tag,deduction,status",
				new QFilter[] { new QFilter(KEY_SCHEMARESULTID, "=", Long.valueOf(schemaResultFileId)) });
		boolean end = true;
		String schemaStatus = schemaResultTemp.getString(KEY_STATUS);
		final Map<String, Map<String, DynamicObject>> itemMap = new HashMap<>(10);
		for (final DynamicObject itemDynamicObject : itemResult) {
			final String areaId = itemDynamicObject.getString("areaid");
			final String itemId = itemDynamicObject.getString(KEY_ITEMID);
			Map<String, DynamicObject> map = itemMap.get(areaId);
			if (CollectionUtils.isEmpty(map)) {
				map = new HashMap<>(5);
				itemMap.put(areaId, map);
			}
			map.put(itemId, itemDynamicObject);
		}
		final SchemaResult sr = new SchemaResult();
		sr.setSchemaResultId(schemaResultFileId);
		sr.setSchema(schema);
		sr.setStatus(schemaStatus);
		end = !"running".equals(schemaStatus);
		BigDecimal score = DecisionResult.HUNDRED;
		final List<Area> areaList = schema.getArea();
		final List<AreaResult> areaResultList = new ArrayList<>(areaList.size());
		sr.setAreaResults(areaResultList);
		for (final Area area : areaList) {
			final AreaResult areaResult = new AreaResult();
			areaResult.setArea(area);
			areaResultList.add(areaResult);
			final List<Decision> decisionList = area.getDecision();
			if (decisionList == null) {
				continue;
			}
			final Map<String, DynamicObject> itemResultMap = itemMap.get(area.getPk());
			if (CollectionUtils.isEmpty(itemResultMap)) {
				if ("running".equals(schemaStatus)) {
					SchemaExecutorLogger.info("modified area when schema running");
					final DecisionResult result = new DecisionResult();
					result.setStatus("loading");
					final String loadMessage = ResManager.loadKDString("检查结果加载中……", "SchemaParallelExecutor_0",
							"data-idi-core", new Object[0]);
					result.setShowText(loadMessage);
					areaResult.addDecisionResult(result);
				}
			} else {
				// Unlike buildBase, running items get no loading placeholder. Every enabled item
				// with a parsable result_tag is returned, keyed by decision pk.
				for (final Decision decision : decisionList) {
					if (decision.isEnabled()) {
						final DynamicObject itemResultFileObj = itemResultMap.get(decision.getPk());
						if (itemResultFileObj == null) {
							SchemaExecutorLogger.info("modified decision when schema running");
						} else {
							final String resultTag = itemResultFileObj.getString("result_tag");
							if (!StringUtils.isEmpty(resultTag)) {
								final DecisionResult result = IDIJSONUtils.cast(resultTag, DecisionResult.class);
								if (result != null) {
									result.setDecision(decision);
									final BigDecimal decisionScoreBig = new BigDecimal(decision.getMark(),
											DecisionResult.DECIMAL4);
									final BigDecimal deduction = decisionScoreBig
											.subtract(itemResultFileObj.getBigDecimal(KEY_DEDUCTION));
									score = score.subtract(deduction);
									areaResult.addDecisionResult(result);
									// A later area holding a decision with the same pk replaces
									// the earlier entry.
									decisionResultMap.put(decision.getPk(), result);
								}
							}
						}
					}
				}
			}
		}
		return decisionResultMap;
	}

	/**
	 * Groups adjustments with source "1" by task id; an empty or null list returns an empty map.
	 */
	public static Map<Long, List<DynamicObject>> queryAdjustMapBySSCTask(Collection<String> sscTaskIdList) {
		Map<Long, List<DynamicObject>> map = new HashMap<>(10);
		if (CollectionUtils.isEmpty(sscTaskIdList)) {
			return map;
		}
		DynamicObjectCollection cols = QueryServiceHelper.query("idi_adjustitemexeresult", "itemid,status,ruleno,ruleindex,taskid",
				new QFilter[]{
						new QFilter(KEY_SOURCE, "=", "1"), new QFilter(KEY_TASKID, "in", sscTaskIdList)});
		if (CollectionUtils.isEmpty(cols)) {
			return map;
		}
		// Task ids are parsed with Long.valueOf, so every stored taskid on these records must be
		// numeric text.
		return cols.stream()
				.collect(Collectors.groupingBy(dynamicObject -> Long.valueOf(dynamicObject.getString(KEY_TASKID))));
	}
}
