/*
 * Scheduled task that removes old API call records by calling APIExeRecordHelper.deleteRecord,
 * which sets the cutoff; the request context and parameter map are not used.
 */
package kd.data.idi.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.data.idi.util.APIExeRecordHelper;

/**
 * 清理API调用记录，保留一周的记录
 */
public class CleanApiExeRecordTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 删除一周前的记录
        APIExeRecordHelper.deleteRecord();
    }
}
