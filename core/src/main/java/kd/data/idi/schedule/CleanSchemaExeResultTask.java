/*
 * Scheduled task that takes the current time, gets the start of its month from IDIDateUtils and
 * passes that date to SchemaExeResultHelper.deleteRecord. The request context and parameter map
 * are not used.
 */
package kd.data.idi.schedule;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.data.idi.util.IDIDateUtils;
import kd.data.idi.util.SchemaExeResultHelper;

public class CleanSchemaExeResultTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Date today = new Date();
        Date startDate = IDIDateUtils.getTheMonthStartTime(today);
        // 删除本月开始之前的记录
        SchemaExeResultHelper.deleteRecord(startDate);
    }
}
