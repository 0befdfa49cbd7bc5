/*
 * Registers the schema jobs: matching and finding schemas for a bill, and running a schema on a
 * bill directly or through the parallel executor. Bills are loaded by entity name and numeric id,
 * and schema lists become "id number name" lines. Both run jobs build the same ExecuteParam inside
 * ServiceJobs.withServer. The background job then polls the stored run until it leaves the running
 * status.
 */
package kd.data.idi.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.mserviceparam.ExecuteParam;
import kd.data.idi.engine.SchemaExecutor;
import kd.data.idi.engine.SchemaParallelExecutorFactory;
import kd.data.idi.engine.SchemaSearcher;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * The engine's jobs (example/data/engine.json holds data for them): what the bill forms and the
 * schema executor call.
 */
class EngineJobs {

    static void register(Map<String, Function<String[], Object>> jobs) {
        // the bill form asks for its schema: licence checked first
        jobs.put("schema-match", a -> new SchemaSearcher().match(bill(a[0], a[1])));
        jobs.put("schema-match-all", a -> numbers(new SchemaSearcher().matchAll(bill(a[0], a[1]))));
        jobs.put("schema-find-by-bill", a -> numbers(new SchemaSearcher().findByBillAll(bill(a[0], a[1]))));
        jobs.put("schema-find", a -> {
            List<QFilter> filters = new ArrayList<>();
            // Every argument is a schema number, all matched by one "in" filter.
            filters.add(new QFilter("number", "in", Arrays.asList(a)));
            DynamicObjectCollection rows = new SchemaSearcher().findSchema(filters);
            List<Map<String, Object>> shown = new ArrayList<>();
            for (DynamicObject row : rows) {
                Map<String, Object> values = new LinkedHashMap<>(Example.values(row));
                // The rule_tag value is left out of each printed row.
                values.remove("rule_tag");
                shown.add(values);
            }
            return shown;
        });
        // run <entity> <billId> <schemaNumber> [needAiAttachment]: the schema run on the bill and stored, as a bill form runs it
        jobs.put("run", a -> ServiceJobs.withServer(true, server -> new SchemaExecutor().execute(executeParam(a))));
        // run-background <entity> <billId> <schemaNumber> [needAiAttachment]: the same in the background (parameter parallelVersion
        // v2 or not); the form then reads the stored run until it has finished
        jobs.put("run-background", a -> ServiceJobs.withServer(true, server -> {
            SchemaResult started = SchemaParallelExecutorFactory.getSchemaParallelExecutor().execute(executeParam(a));
            DynamicObject run = SchemaExeResultHelper.querySchemaResultById(started.getSchemaResultId());
            // Polls every 100 ms for at most 300 rounds, about 30 seconds; a run still running
            // after that is printed as it stands.
            for (int i = 0; i < 300 && "running".equals(run.getString("status")); i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt is set again on the thread, and polling goes on to the next
                    // query.
                    Thread.currentThread().interrupt();
                }
                run = SchemaExeResultHelper.querySchemaResultById(started.getSchemaResultId());
            }
            // buildOriginal returns a Pair, and only its key is printed.
            return SchemaExeResultHelper.buildOriginal(run).getKey();
        }));
    }

    private static ExecuteParam executeParam(String[] a) {
        DynamicObject bill = bill(a[0], a[1]);
        Schema schema = null;
        // Among all schemas found for the bill, the one with the given number is kept; if several
        // match the last wins, and if none does the schema stays null.
        for (Schema found : new SchemaSearcher().findByBillAll(bill)) {
            schema = a[2].equals(found.getNumber()) ? found : schema;
        }
        boolean needAiAttachment = a.length > 3 && Boolean.parseBoolean(a[3]);
        // Positional: schema, entity name, bill id and loaded bill, then an empty string and flags
        // left false, null or 0, except needAiAttachment from the optional fourth argument.
        return new ExecuteParam(schema, a[0], Long.valueOf(a[1]), bill, "", false, needAiAttachment, false, null, null, null,
                false, 0L, false, false, 0L);
    }

    private static DynamicObject bill(String entity, String id) {
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(id), entity);
    }

    private static List<String> numbers(List<Schema> schemas) {
        List<String> numbers = new ArrayList<>();
        for (Schema schema : schemas) {
            numbers.add(schema.getId() + " " + schema.getNumber() + " " + schema.getName());
        }
        return numbers;
    }
}
