package kd.bos.ext.bd.metrics;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in of the platform's business-metrics service: it records each metric it is given in the log.
 */
public class BizMetricsServiceHelper {

    private static final Log LOG = LogFactory.getLog(BizMetricsServiceHelper.class);

    public static void record(String appName, String formName, String metricNumber, Date time, Map<String, String> labels,
            long value) {
        LOG.info("metric {}.{}.{} at {} {}: {}", appName, formName, metricNumber, time, labels, value);
    }
}
