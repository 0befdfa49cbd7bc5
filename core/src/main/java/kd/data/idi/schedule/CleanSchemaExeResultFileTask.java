/*
 * Scheduled task that takes the current time, gets the start of its year from IDIDateUtils and
 * passes that date to SchemaExeResultHelper.deleteFiledRecord. The request context and parameter
 * map are not used.
 */
package kd.data.idi.schedule;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.data.idi.util.IDIDateUtils;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * 清理本年度开始之前的结果文件记录
 */
public class CleanSchemaExeResultFileTask extends AbstractTask {
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		Date today = new Date();
		Date startDate = IDIDateUtils.getTheYearStartTime(today);
		// 删除本年度开始之前的记录
		SchemaExeResultHelper.deleteFiledRecord(startDate);
	}

}
