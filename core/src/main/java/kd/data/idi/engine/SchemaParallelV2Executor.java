/*
 * Runs an inspection schema against one bill and splits its decision items into two groups:
 * attachment checks, which are handed to a task manager as background tasks, and all other checks,
 * which run inline on the calling thread. Both entry points clear earlier results and reserve a
 * schema result id, and they save an exception-status record if the run throws. The inherited task
 * counter, a shared item-result array and a one-count latch tie the two sides together. The main
 * thread saves the schema row and item rows, then releases the latch, and the last background task
 * to finish waits on that latch before updating every attachment row and the schema status.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AnalysisMode;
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
 * Extends the parallel executor with a variant where only attachment and AI attachment decisions
 * run in the background; taskCount comes from the parent and holds how many of those tasks are
 * still outstanding.
 */
public class SchemaParallelV2Executor extends SchemaParallelExecutor {
	/**
	 * 按方案执行检查
	 * @param schema 方案对象
	 * @param entityType 单据标识
	 * @param billId 单据ID
	 * @param pageId 页面ID
	 * @param isBackstage 是否后台任务执行
	 */
	@Override
	public SchemaResult execute(Schema schema, String entityType, Long billId, String pageId, boolean isBackstage) {
		// 清除记录
		SchemaExeResultHelper.deleteRecord(String.valueOf(billId), entityType, schema.getId());

		// The id is reserved before execution so the exception branch can save its record under
		// the same id that is returned to the caller.
		long schemaExeResultId = DB.genLongId("idi_schemaexeresult");
		SchemaResult schemaResult;
		SchemaParallelContext schemaContext = buildContext(schema, entityType, billId, pageId, isBackstage);
		try {
			schemaContext.setSchemaResultId(schemaExeResultId);
			SchemaExecutorLogger.info("schema is " + IDIJSONUtils.toJsonString(schema));
			// This entry point passes an empty map, so no item row is built with an earlier result
			// to compare against.
			schemaResult = executeSchema(schema, schemaContext, new HashMap<>(0));
		} catch (Exception e) {
			SchemaExecutorLogger.error(e);
			schemaResult = new SchemaResult();
			schemaResult.setStatus(IDICoreConstant.SCHEMARESULT_STATUS_EXCEPTION);
			// The fallback record gets null isomerism ids, a zero workflow and shared-service task
			// id and the ordinary flag, the same values createSchemaExeResult uses for a
			// non-approval run.
			DynamicObject schemaResultObj = SchemaExeResultHelper.createSchemaResultObj(schema.getId(), billId,
					ExecutorHelper.getBillNoOrNumber(schemaContext.getSelfBill()), entityType, pageId, null, null, 0L, true, 0L);
			schemaResultObj.set("id", schemaExeResultId);
			schemaResultObj.set("status", IDICoreConstant.SCHEMARESULT_STATUS_EXCEPTION);
			SaveServiceHelper.save(new DynamicObject[]{schemaResultObj});
		}
		// Set on both the success and the exception path, so the caller can look up the stored
		// record either way.
		schemaResult.setSchemaResultId(schemaExeResultId);

		return schemaResult;
	}


	/**
	 * 根据参数完整执行方案
	 * @param executeParam 执行参数对象
	 */
	@Override
	public SchemaResult execute(ExecuteParam executeParam) {
		// 1.获取schame对象
		Schema schema = executeParam.getSchema();

		// 2. 加载上下文数据
		SchemaParallelContext schemaContext = buildContext(executeParam);

		// Earlier decision results must be read before the delete below removes them; they are
		// handed to each item row as its previous result, keyed by decision pk.
		Map<String, DecisionResult> oldDataMap = queryOldData(schema.getId(), schemaContext);

		// 3.删除老数据
		deleteExecuteResult(schema.getId(), schemaContext);

		// 4. 执行方案
		long schemaExeResultId = DB.genLongId("idi_schemaexeresult");
		SchemaResult schemaResult;
		try {
			schemaContext.setSchemaResultId(schemaExeResultId);
			SchemaExecutorLogger.info("schema is " + IDIJSONUtils.toJsonString(schema));
			schemaResult = executeSchema(schema, schemaContext, oldDataMap);

		} catch (Exception e) {
			SchemaExecutorLogger.error(e);
			schemaResult = new SchemaResult();
			schemaResult.setStatus(IDICoreConstant.SCHEMARESULT_STATUS_EXCEPTION);
			// Unlike the other entry point, this fallback goes through createSchemaExeResult, so
			// approval runs keep their workflow and shared-service task ids.
			DynamicObject schemaResultObj = (DynamicObject)createSchemaExeResult(schema.getId(), schemaContext);
			schemaResultObj.set("id", schemaExeResultId);
			schemaResultObj.set("status", IDICoreConstant.SCHEMARESULT_STATUS_EXCEPTION);
			SaveServiceHelper.save(new DynamicObject[]{schemaResultObj});
		}
		schemaResult.setSchemaResultId(schemaExeResultId);

		return schemaResult;
	}

	/**
	 * 执行方案检查内容
	 * @param schema
	 */
	@Override
	public SchemaResult executeSchema(Schema schema, SchemaParallelContext schemaContext, Map<String, DecisionResult> oldDataMap) {
		SchemaExecutorLogger.info("SchemaParallelV2Executor");
		List<Area> areaList = schema.getArea();
		RequestContext rc = RequestContext.get();
		// 1. 确定LC模板相关字段 and 设置lc.field = [*]字段
		Map<Long, Set<String>> lcTemplateFieldMap = schema.achieveLcTemplateField(schemaContext.getEntityType());
		// Stored on the context before any decision runs, because the background tasks receive
		// this same context object.
		schemaContext.setLcTemplateFieldMap(lcTemplateFieldMap);

		// 2.确定执行的决策项数量,为后面的多线程并行计算做准备
		DynamicObjectType type = EntityMetadataCache.getDataEntityType("idi_itemexeresult");
		// Areas whose start condition does not match are skipped by position in all three passes
		// below, so the index must advance for every area, skipped or not.
		Set<Integer> matchAreaIndexSet = matchAreaStartCondition(areaList, schemaContext.getEntityType(), schemaContext.getSelfBill());
		int areaIndex = -1;
		for (Area area : areaList) {
			areaIndex++;
			if (!matchAreaIndexSet.contains(areaIndex)) {
				continue;
			}
			List<Decision> decisionList = area.getDecision();
			if (decisionList == null) {
				continue;
			}
			for (Decision decision : decisionList) {
				String matchType = decision.getMatchType();
				// This count must match the tasks built in the second pass: an enabled plain
				// attachment decision always counts, an AI attachment decision only when the
				// context asks for AI attachments. It sizes the shared itemResults array, and each
				// finished task decrements it.
				if (decision.isEnabled() && (schemaContext.isNeedAiAttachment()
						&& MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)
						|| MatchType.ATTACHMENT.getType().equalsIgnoreCase(matchType))) {
					taskCount.incrementAndGet();
				}
			}
		}
		// Collects every item row, attachment rows included, in creation order; the final save
		// persists all of them.
		List<DynamicObject> syncItemResultList = new ArrayList<>(2);
		List<AreaResult> areaResultList = new ArrayList<>(areaList.size());
		// 前期准备 计算回查任务总量（异步+限制文件），下面生成任务，立刻执行
		List<DecisionExecutorV2Task> taskList = new ArrayList<>(taskCount.get());
		// Shared with every background task; each task reads and writes only the slot given by its
		// own taskIndex.
		DynamicObject[] itemResults = new DynamicObject[taskCount.get()];
		int taskIndex = 0;
		boolean schemaHasExeDecision = false;
		areaIndex = -1;
		// Counted down once by the main thread after it has saved the schema and item rows, so the
		// last background task does not update rows before they are stored.
		CountDownLatch countDownLatch = new CountDownLatch(1);
		// 总量计算完毕，开始拼装任务
		Map<Area, AreaResult> areaResultMap = new HashMap<>(areaList.size());
		for (Area area : areaList) {
			areaIndex++;
			if (!matchAreaIndexSet.contains(areaIndex)) {
				continue;
			}
			AreaResult areaResult = new AreaResult();
			areaResult.setArea(area);
			areaResultList.add(areaResult);
			areaResultMap.put(area,areaResult);
			// 只为附件类决策项生成异步任务
			List<Decision> decisionList = area.getDecision();
			if (decisionList == null) {
				continue;
			}
			boolean hasAsynExeDecision = false;
			for (Decision decision : decisionList) {
				if (!decision.isEnabled()) {
					SchemaExecutorLogger.info(String.format(
							ResManager.loadKDString("决策项%s已禁用!", "SchemaExecutor_0", "data-idi-core", new Object[0]),
							decision.getName()));
					continue;
				}
				String matchType = decision.getMatchType();
				if (!schemaContext.isNeedAiAttachment() && MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
					SchemaExecutorLogger.info(String.format(
							ResManager.loadKDString("决策项“%s”为AI附件审核，不需要执行。", "SchemaExecutor_3",
									"data-idi-core", new Object[0]),
							decision.getName()));
					continue;
				}
				if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)
						|| MatchType.ATTACHMENT.getType().equalsIgnoreCase(matchType)) {
					DecisionExecutor decisionExecutor = findDecisionExecutor(matchType);
					// Attachment rows are created here without an id; their ids are assigned in
					// one batch once the number of tasks is known.
					DynamicObject itemResult = SchemaExeResultHelper.createItemResultObj(type,
							schemaContext.getSchemaResultId(), area.getPk(), area.getTitle(), decision);
					syncItemResultList.add(itemResult);
					itemResults[taskIndex] = itemResult;
					// The task takes the next free slot, so slots 0 up to the task count minus one
					// are filled in creation order.
					DecisionExecutorV2Task task = new DecisionExecutorV2Task(schemaContext, decision, decisionExecutor,taskIndex, itemResults, countDownLatch, oldDataMap.get(decision.getPk()));
					taskIndex++;
					taskList.add(task);
					hasAsynExeDecision = true;
					schemaHasExeDecision = true;
				}
			}
			// Each area with background work gets one placeholder result shown as loading until
			// the results are in.
			if (hasAsynExeDecision) {
				DecisionResult result = new DecisionResult();
				result.setStatus("loading");
				String loadMessage = ResManager.loadKDString("检查结果加载中……", "SchemaParallelExecutor_0", "data-idi-core", new Object[0]);
				result.setShowText(loadMessage);
				areaResult.addDecisionResult(result);
			}
		}
		// 分配结果ID并提交异步任务
		if (CollectionUtils.isNotEmpty(taskList)) {
			// Generates one id per task. Each id is set on the row in that task's slot before the
			// task is submitted, so the saved row and the later update refer to the same id.
			long[] attachmentItemResultId = DBServiceHelper.genLongIds("idi_itemresultfile", taskList.size());
			int index = 0;
			for (DecisionExecutorV2Task task : taskList) {
				itemResults[task.getTaskIndex()].set("id", attachmentItemResultId[index ++]);
				// Tasks start running at this point, while the inline decisions below are still
				// being evaluated; the caller's request context is passed along with each task.
				IDITaskManager.executeDecision(task, rc);
			}
		}
		// 执行同步任务
		BigDecimal score = DecisionResult.HUNDRED;
		boolean schemaExeHasException = false;
		areaIndex = -1;
		for (Area area : areaList) {
			areaIndex++;
			if (!matchAreaIndexSet.contains(areaIndex)) {
				continue;
			}

			// Every matched area was registered in the second pass, so the existing result is
			// reused and inline results join any loading placeholder there.
			AreaResult areaResult = areaResultMap.get(area);
			if (areaResult == null) {
				areaResult = new AreaResult();
				areaResult.setArea(area);
				areaResultList.add(areaResult);
				areaResultMap.put(area,areaResult);
			}
			List<Decision> decisionList = area.getDecision();
			if (decisionList == null) {
				continue;
			}
			for (Decision decision : decisionList) {
				if (!decision.isEnabled()) {
					SchemaExecutorLogger.info(String.format(
							ResManager.loadKDString("决策项%s已禁用!", "SchemaExecutor_0", "data-idi-core", new Object[0]),
							decision.getName()));
					continue;
				}
				String matchType = decision.getMatchType();
				// Only decisions that are not attachment types run inline here; disabled ones were
				// already skipped above.
				if (!(MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)
						|| MatchType.ATTACHMENT.getType().equalsIgnoreCase(matchType))) {
					schemaHasExeDecision = true;
					DynamicObject itemResult = SchemaExeResultHelper.createItemResultObj(type,
							schemaContext.getSchemaResultId(), area.getPk(), area.getTitle(), decision);
					syncItemResultList.add(itemResult);

					DecisionExecutor decisionExecutor = this.findDecisionExecutor(matchType);
					try {
						// 调用决策项检查
						long t1 = System.currentTimeMillis();
						DecisionResult result = decisionExecutor.execute(schemaContext, decision);
						SchemaExecutorLogger.info(String.format(ResManager.loadKDString("执行%s耗时%dms",
								"SchemaExecutor_1", "data-idi-core", new Object[0]), decisionExecutor.toString(), System.currentTimeMillis() - t1));
						// 将查询到的数据加入数据集
						areaResult.addDecisionResult(result);

						// Without a deduct percent, the decision keeps its full mark and the
						// running total is unchanged.
						BigDecimal decisionScore = new BigDecimal(decision.getMark());
						// AI的deductPercent为空，检查结果为提示，不扣分
						if (result != null && result.getDeductPercent() != null) {
							decisionScore = calculate(decision.getMark(), result.getDeductPercent());
							// The deduction is the mark minus the earned score: if calculate gives
							// 7 for a mark of 10, the total drops by 3, for example from 100 to
							// 97.
							BigDecimal deduction = new BigDecimal(decision.getMark()).subtract(decisionScore);
							score = score.subtract(deduction);
						}
						SchemaExeResultHelper.updateItemResultObjStatus(itemResult, "succeed", result, decisionScore, null, oldDataMap.get(decision.getPk()));


					} catch (Exception ex) {
						SchemaExecutorLogger.error(ex);
						schemaExeHasException = true;
						DecisionResult result = new DecisionResult();
						result.setStatus("none");
						result.setDecision(decision);

						String matchTypeMessage = decision.getName() + ":";
						if (ex instanceof KDBizException) {
							matchTypeMessage += ex.getMessage();
						} else {
							String errorMsg = ResManager.loadKDString("数据加载异常，请联系管理员",
									"SchemaExecutor_2", "data-idi-core", new Object[0]);
							matchTypeMessage += errorMsg;
						}
						result.setShowText(matchTypeMessage);
						result.setDeductPercent(new BigDecimal(100)); // 100%扣分
						// A failed decision costs its whole mark, and its item row records a score
						// of zero.
						score = score.subtract(new BigDecimal(decision.getMark()));
						areaResult.addDecisionResult(result);
						SchemaExeResultHelper.updateItemResultObjStatus(itemResult, "failed", result, BigDecimal.ZERO, ex, oldDataMap.get(decision.getPk()));
					}
				}
			}
		}

		SchemaResult schemaResult = new SchemaResult();
		// 保存前端展示数据
		schemaResult.setAreaResults(areaResultList);

		// 没有执行任何决策项时直接保存方案结果
		if (!schemaHasExeDecision) {
			DynamicObject schemaResultObj = (DynamicObject)createSchemaExeResult(schema.getId(), schemaContext);
			schemaResultObj.set("id", schemaContext.getSchemaResultId());
			schemaResultObj.set("status", IDICoreConstant.SCHEMARESULT_STATUS_SUCCEED);
			SaveServiceHelper.save(new DynamicObject[] {schemaResultObj});
			schemaResult.setScore(AnalysisMode.SCORE.getType().equals(schema.getAnalysisMode()) ? 100 : -1);
			schemaResult.setEnd(true);
			return schemaResult;
		}

		// The list also holds the attachment rows, which already have ids, so only the difference
		// is generated: 5 rows with 2 tasks need 3 ids.
		long[] notAttachmentItemResultId = DBServiceHelper.genLongIds("idi_itemresultfile", syncItemResultList.size() - taskList.size());

		if (CollectionUtils.isNotEmpty(taskList)) {
			// A score of -2 with running status tells the caller that the results are still
			// loading.
			schemaResult.setScore(-2);
			schemaResult.setStatus(IDICoreConstant.SCHEMARESULT_STATUS_RUNNING);
			// 如果有异步项目
			DynamicObject schemaResultObj = (DynamicObject)createSchemaExeResult(schema.getId(), schemaContext);
			schemaResultObj.set("id", schemaContext.getSchemaResultId());
			schemaResultObj.set("status", IDICoreConstant.SCHEMARESULT_STATUS_RUNNING);
			try (TXHandle tx = TX.required()) {
				try {
					SaveServiceHelper.save(new DynamicObject[]{schemaResultObj});
					DynamicObject[] syncItemResults = syncItemResultList.toArray(new DynamicObject[0]);
					int index = 0;
					for (DynamicObject syncItemResult : syncItemResults) {
						// Attachment rows got their ids before submission; only rows still without
						// a positive id take the next generated one.
						if (syncItemResult.getLong("id") <= 0) {
							syncItemResult.set("id", notAttachmentItemResultId[index ++]);
						}
					}
					SaveServiceHelper.save(syncItemResults);
					if (schemaContext.isApproval()) {
						SchemaExeResultHelper.rebuildAdjustRelation(syncItemResults,
								SchemaExeResultHelper.getAdjustSource(schemaContext),
								SchemaExeResultHelper.getAdjustTask(schemaContext));
					}
				} catch (Exception ex) {
					// A failed save is rolled back and logged without rethrowing, so the latch
					// below is still released.
					tx.markRollback();
					SchemaExecutorLogger.error(ex);
				}
			}
			// Released after the transaction has closed, whether it committed or rolled back, so
			// the last background task can go on with its update.
			countDownLatch.countDown();
		} else {
			if (AnalysisMode.SCORE.getType().equals(schema.getAnalysisMode())) {
				// 获取总分
				score = score.setScale(0, RoundingMode.HALF_UP);
				schemaResult.setScore(score.intValue());
			} else {
				schemaResult.setScore(-1);
			}
			DynamicObject schemaResultObj = (DynamicObject)createSchemaExeResult(schema.getId(), schemaContext);
			schemaResultObj.set("id", schemaContext.getSchemaResultId());
			schemaResultObj.set("status", IDICoreConstant.SCHEMARESULT_STATUS_SUCCEED); // 设置方案执行结果为已执行
			try (TXHandle tx = TX.required()) {
				try {
					SaveServiceHelper.save(new DynamicObject[]{schemaResultObj});
					DynamicObject[] syncItemResults = syncItemResultList.toArray(new DynamicObject[0]);
					int index = 0;
					for (DynamicObject syncItemResult : syncItemResults) {
						if (syncItemResult.getLong("id") <= 0) {
							syncItemResult.set("id", notAttachmentItemResultId[index ++]);
						}
					}
					SaveServiceHelper.save(syncItemResults);
					if (schemaContext.isApproval()) {
						SchemaExeResultHelper.rebuildAdjustRelation(syncItemResults,
								SchemaExeResultHelper.getAdjustSource(schemaContext),
								SchemaExeResultHelper.getAdjustTask(schemaContext));
					}
					// Done only on this all-inline path; when there are background tasks, the last
					// task settles the schema status instead.
					SchemaExeResultHelper.recalcAdjustIsPassAfterExecute(schemaContext.getSchemaResultId());
				} catch (Exception ex) {
					tx.markRollback();
					SchemaExecutorLogger.error(ex);
				}
			}
			// End is set only when every result is final; the background-task path leaves it
			// unset.
			schemaResult.setEnd(true);
		}
		return schemaResult;
	}

	@Override
	protected Object createSchemaExeResult(Long schemaId, SchemaContext schemaContext) {
		String billNoOrNumber = ExecutorHelper.getBillNoOrNumber(schemaContext.getSelfBill());
		boolean isApproval = schemaContext.isApproval();
		// Approval runs carry isomerism, workflow and shared-service task ids; other runs get
		// nulls, zeros and the ordinary flag.
		String isomerismBillId = isApproval ? schemaContext.getIsomerismBillId() : null;
		String isomerismTaskId = isApproval ? schemaContext.getIsomerismTaskId() : null;
		long workflowTaskId = isApproval ? schemaContext.getWorkflowTaskId(): 0L;
		long sscTaskId = isApproval ? schemaContext.getSscTaskId() : 0L;
		// Ordinary is true for every non-approval run, and for an approval run whenever the task
		// is not a special shared-service task.
		boolean ordinary = isApproval ? !schemaContext.isSSCSpecialTask(): true;
		return SchemaExeResultHelper.createSchemaResultObj(schemaId,
				schemaContext.getBillId(), billNoOrNumber, schemaContext.getEntityType(), schemaContext.getPageId(),
				isomerismBillId, isomerismTaskId, workflowTaskId, ordinary, sscTaskId);
	}


	/**
	 * One background attachment decision: it runs the executor and writes its item row into its
	 * own slot of the shared array. If it is the last task to finish, it also persists all slots.
	 */
	private class DecisionExecutorV2Task implements Runnable {
		private SchemaParallelContext schemaContext;
		private Decision decision;
		private DecisionExecutor decisionExecutor;
		private int taskIndex;
		private DynamicObject[] itemResults;
		private CountDownLatch countDownLatch;
		/**
		 * The decision's earlier result, or null when none was found, passed on to the item-row
		 * update.
		 */
		private DecisionResult oldResult;


		public DecisionExecutorV2Task(SchemaParallelContext schemaContext, Decision decision,
									  DecisionExecutor decisionExecutor, int taskIndex, DynamicObject[] itemResults, CountDownLatch countDownLatch, DecisionResult oldResult) {
			this.schemaContext = schemaContext;
			this.decision = decision;
			this.decisionExecutor = decisionExecutor;
			this.taskIndex = taskIndex;
			this.itemResults = itemResults;
			this.countDownLatch = countDownLatch;
			this.oldResult = oldResult;
		}

		@Override
		public void run() {
			SchemaContext.create(this.schemaContext);
			// The row built by the main thread; the slot is later overwritten with whatever the
			// status update returns.
			DynamicObject itemResult = itemResults[this.taskIndex];
			String matchType = this.decision.getMatchType();
			try {
				long t1 = System.currentTimeMillis();
				SchemaExecutorLogger.info("[DATA-IDI] SchemaParallelExecutor run start!");
				SchemaExecutorLogger.info(String.format("[DATA-IDI] SchemaParallelExecutor mainThread traceId：%s!", schemaContext.getTraceId()));
				DecisionResult result = decisionExecutor.execute(schemaContext, decision);
				SchemaExecutorLogger.info("[DATA-IDI] SchemaParallelExecutor run end!");
				SchemaExecutorLogger.info(String.format(ResManager.loadKDString("执行%s耗时%dms",
						"SchemaExecutor_1", "data-idi-core", new Object[0]), decisionExecutor.toString(), System.currentTimeMillis() - t1));

				// A null result or a null deduct percent keeps the full mark.
				BigDecimal score = new BigDecimal(this.decision.getMark());
				if (result != null) {
					if (result.getDeductPercent() != null) {
						score = calculate(this.decision.getMark(), result.getDeductPercent());
					}
					// The decision is detached from the result before the result is stored on the
					// item row.
					result.setDecision(null);
				}
				itemResults[this.taskIndex] = SchemaExeResultHelper.updateItemResultObjStatusCopy(itemResult, "succeed", result, score, null, oldResult);
			} catch (Exception ex) {
				SchemaExecutorLogger.info("[DATA-IDI] SchemaParallelExecutor run error!");
				SchemaExecutorLogger.error(ex);
				DecisionResult result = new DecisionResult();
				result.setStatus("none");

				String matchTypeMessage = this.decision.getName() + ":";
				// The order of these checks matters. An AI tip message is shown as it is. Any
				// other failure of an AI attachment decision gets a generic AI error text.
				// Business exception messages are shown only after those two checks.
				if (ex instanceof AITipException) {
					matchTypeMessage += ex.getMessage();
				} else if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
					String errorMsg = ResManager.loadKDString("AI检查异常",
							"SchemaExecutor_4", "data-idi-core", new Object[0]);
					matchTypeMessage += errorMsg;
				} else if (ex instanceof KDBizException) {
					matchTypeMessage += ex.getMessage();
				} else {
					String errorMsg = ResManager.loadKDString("数据加载异常，请联系管理员",
							"SchemaExecutor_2", "data-idi-core", new Object[0]);
					matchTypeMessage += errorMsg;
				}
				result.setShowText(matchTypeMessage);
				result.setDeductPercent(new BigDecimal(100)); // 100%扣分
				itemResults[this.taskIndex]  = SchemaExeResultHelper.updateItemResultObjStatusCopy(itemResult, "failed", result, BigDecimal.ZERO, ex, oldResult);
			} finally {
				// Runs on success and on failure alike, so the counter reaches zero once all
				// counted tasks have ended.
				int count = taskCount.decrementAndGet();
				if (itemResults[this.taskIndex].get("status").equals("running") || StringUtils.isEmpty(itemResults[this.taskIndex].getString("status"))) {
					SchemaExecutorLogger.info("itemid=" + decision.getPk() + ". error status");
				}
				// 最后一个完成的任务等待主线程保存后统一更新结果
				if (count == 0) {
					ScriptEngine.getEngine().clear();
					CacheManager.del("lc", schemaContext.getTraceId());
					if (countDownLatch != null) {
						try {
							// Waits up to 30 minutes for the main thread to save the rows; after a
							// timeout or an interruption it still goes on to the update.
							countDownLatch.await(30, TimeUnit.MINUTES);
						} catch (InterruptedException e) {
							SchemaExecutorLogger.error("[DATA-]main thread timeout");
							SchemaExecutorLogger.error(e);
						}
					}
					boolean saved = false;
					try (TXHandle tx = TX.required()) {
						try {
							// Updates all attachment rows in one transaction, including rows
							// written by tasks that finished earlier, then lets the helper set the
							// schema status from those item rows.
							SaveServiceHelper.update(itemResults);
							SchemaExeResultHelper.updateSchemaStatusItemExitFailed(schemaContext.getSchemaResultId());
							saved = true;
						} catch (Exception ex) {
							SchemaExecutorLogger.error(ex);
							tx.markRollback();
						}
					}
					// after a rollback the run is marked exception instead of staying running
					if (!saved) {
						SchemaExeResultHelper.updateStatus(schemaContext.getSchemaResultId(), IDICoreConstant.SCHEMARESULT_STATUS_EXCEPTION);
					}
				} else if (count < 0) {
					SchemaExecutorLogger.error("count repeat decrement");
				}
			}

		}

		/**
		 * Used by the main thread to pick which itemResults slot receives the next generated id
		 * before the task is submitted.
		 */
		public int getTaskIndex() {
			return this.taskIndex;
		}

	}

}
