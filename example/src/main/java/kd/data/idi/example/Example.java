/*
 * Command-line entry point: loads a JSON data file into MemoryStore, builds a request context from
 * its "$context" object, and runs one or more named jobs from the JOBS table. Each job is a
 * function from its string arguments to a result. The static block adds the small jobs here and
 * lets the other Jobs classes add theirs. The whole store is snapshotted around every job, so
 * after the result is printed as JSON the saved, updated and deleted records are listed.
 */
package kd.data.idi.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.schedule.CleanApiExeRecordTask;
import kd.data.idi.util.APIExeRecordHelper;
import kd.data.idi.util.LicenseChecker;
import kd.data.idi.util.SystemParamHelper;

/**
 * The start: plays the host's part. It loads the data file into the stand-in host, sets the
 * request context ("$context" of the data file), runs the named job through the product's
 * classes, and prints what the job returned and the records it changed.
 *
 * Usage: java -jar example/target/example.jar &lt;data.json&gt; &lt;job&gt; [args]
 */
public class Example {

    /**
     * Job name to job; insertion order is kept, so the usage message lists jobs in the order they
     * were registered, and a later put under the same name replaces the earlier job.
     */
    private static final Map<String, Function<String[], Object>> JOBS = new LinkedHashMap<>();

    static {
        JOBS.put("clean-api-records", a -> {
            // the scheduler creates the task and runs it with the current context and its parameters
            new CleanApiExeRecordTask().execute(RequestContext.get(), new HashMap<>());
            return null;
        });
        JOBS.put("api-record", a -> {
            // Arguments: a name, a JSON value, an optional text and an optional second JSON value;
            // absent ones are passed as null.
            APIExeRecordHelper.create(a[0], JSON.parse(a[1]), a.length > 2 ? a[2] : null, a.length > 3 ? JSON.parse(a[3]) : null);
            return null;
        });
        JOBS.put("license", a -> {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("checkLicense", LicenseChecker.checkLicense());
            // With no argument the FGPTAS check gets null, not an empty string.
            result.put("checkFgptasLicense", LicenseChecker.checkFgptasLicense(a.length > 0 ? a[0] : null));
            return result;
        });
        JOBS.put("param", a -> {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("getString", ParamFactory.getString(a[0]));
            result.put("getParam", ParamFactory.getParam(a[0]));
            return result;
        });
        JOBS.put("params", a -> {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("getTimeOut", ParamFactory.getTimeOut());
            result.put("getReadTimeOut", ParamFactory.getReadTimeOut());
            result.put("getNumbAll", ParamFactory.getNumbAll());
            result.put("getNumbClassification", ParamFactory.getNumbClassification());
            result.put("getUseInvoiceCloud", ParamFactory.getUseInvoiceCloud());
            result.put("getGPTAllAttachmentFieldAtNull", ParamFactory.getGPTAllAttachmentFieldAtNull());
            result.put("getParallelVersion", ParamFactory.getParallelVersion());
            result.put("isLineBreak", ParamFactory.isLineBreak());
            result.put("getAttachmentConnectTimeout", ParamFactory.getAttachmentConnectTimeout());
            result.put("batchGetKeywordTimeOut", ParamFactory.batchGetKeywordTimeOut());
            result.put("batchGetSimilarTimeOut", ParamFactory.batchGetSimilarTimeOut());
            return result;
        });
        JOBS.put("sysparam", a -> SystemParamHelper.getParam(a[0]));
        JOBS.put("reason-required", a -> SystemParamHelper.isReasonRequired(Boolean.parseBoolean(a[0])));
        JOBS.put("appsecret", a -> SystemParamHelper.getAccessTokenAppSecret());
        JOBS.put("cross-tenant-check", a -> SystemParamHelper.getCheckCrossTenantParam());
        // The other job classes register after the jobs above, so a name they reuse replaces the
        // one defined here.
        ResultJobs.register(JOBS);
        ServiceJobs.register(JOBS);
        HelperJobs.register(JOBS);
        WorkflowJobs.register(JOBS);
        AttachmentJobs.register(JOBS);
        EngineJobs.register(JOBS);
    }

    public static void main(String[] args) throws Exception {
        // Needs the data file and a known first job name; otherwise prints usage with the
        // registered names and exits with status 2.
        if (args.length < 2 || !JOBS.containsKey(args[1])) {
            System.err.println("usage: java -jar example.jar <data.json> <job> [args] [-- <job> [args]]...; jobs: " + JOBS.keySet());
            System.exit(2);
        }
        // The file is read as UTF-8, loaded into the store whole, and parsed again for its
        // "$context".
        String data = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        MemoryStore.load(data);
        RequestContext rc = RequestContext.create(true);
        JSONObject context = JSON.parseObject(data).getJSONObject("$context");
        // Without "$context", none of the user, org, account or tenant values are set on the new
        // context.
        if (context != null) {
            rc.setUserId(context.getString("userId"));
            rc.setUserName(context.getString("userName"));
            rc.setOrgId(context.getLongValue("orgId"));
            rc.setAccountId(context.getString("accountId"));
            rc.setTenantId(context.getString("tenantId"));
        }
        // jobs separated by "--" run one after the other on the same store
        for (int start = 1, end; start < args.length; start = end + 1) {
            end = start;
            while (end < args.length && !"--".equals(args[end])) {
                end++;
            }
            // The snapshot is taken right before each job, so changes are reported per job, not
            // summed over the whole run.
            Map<String, Map<Object, String>> before = snapshot();
            Object result = JOBS.get(args[start]).apply(Arrays.copyOfRange(args, start + 1, end));
            // DynamicObject results are turned into value maps first, and dates print in date
            // format.
            System.out.println("result: " + JSON.toJSONString(show(result), SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteDateUseDateFormat));
            printChanges(before, snapshot());
        }
    }

    /** Records are shown by their values. */
    private static Object show(Object result) {
        if (result instanceof DynamicObject) {
            return values((DynamicObject) result);
        }
        return result;
    }

    /** A record's values, its entry rows as lists of values. */
    static Map<String, Object> values(DynamicObject obj) {
        // TreeMap sorts the fields by name, so printed records and snapshot strings keep a stable
        // order; entry collections become lists, recursively, while referenced records stay as
        // they are.
        Map<String, Object> values = new TreeMap<>(obj.getValues());
        values.replaceAll((name, value) -> value instanceof DynamicObjectCollection
                ? ((DynamicObjectCollection) value).stream().map(Example::values).collect(Collectors.toList()) : value);
        return values;
    }

    private static Map<String, Map<Object, String>> snapshot() {
        Map<String, Map<Object, String>> all = new TreeMap<>();
        // Each record is kept as its JSON text keyed by primary key, so a change is found by
        // comparing strings.
        for (String entity : MemoryStore.entities()) {
            Map<Object, String> records = new LinkedHashMap<>();
            for (DynamicObject obj : MemoryStore.all(entity)) {
                records.put(obj.getPkValue(), JSON.toJSONString(values(obj), SerializerFeature.WriteDateUseDateFormat));
            }
            all.put(entity, records);
        }
        return all;
    }

    private static void printChanges(Map<String, Map<Object, String>> before, Map<String, Map<Object, String>> after) {
        for (String entity : after.keySet()) {
            // An entity new in the store is compared against an empty map, so all its records
            // print as saved.
            Map<Object, String> old = before.getOrDefault(entity, new HashMap<>());
            Map<Object, String> now = after.get(entity);
            old.forEach((id, record) -> {
                // Keys that vanished are deleted, new keys are saved, and keys present in both
                // with different JSON are updated.
                if (!now.containsKey(id)) {
                    System.out.println("deleted " + entity + " " + record);
                }
            });
            now.forEach((id, record) -> {
                if (!record.equals(old.get(id))) {
                    System.out.println((old.containsKey(id) ? "updated " : "saved ") + entity + " " + record);
                }
            });
        }
    }
}
