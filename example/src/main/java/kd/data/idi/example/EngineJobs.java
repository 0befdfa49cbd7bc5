package kd.data.idi.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.data.Area;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.engine.ExecutorHelper;
import kd.data.idi.engine.KeywordDecisionExecutor;
import kd.data.idi.engine.SchemaPerformanceHelper;
import kd.data.idi.engine.SchemaSearcher;
import kd.data.idi.engine.ScriptEngine;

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
            filters.add(new QFilter("number", "in", Arrays.asList(a)));
            DynamicObjectCollection rows = new SchemaSearcher().findSchema(filters);
            List<Map<String, Object>> shown = new ArrayList<>();
            for (DynamicObject row : rows) {
                Map<String, Object> values = new LinkedHashMap<>(Example.values(row));
                values.remove("rule_tag");
                shown.add(values);
            }
            return shown;
        });
        // keyword <entity> <billId> <schemaNumber>: the keyword decisions of the schema on the bill,
        // each run as the schema executor runs a decision, on a context of the bill
        jobs.put("keyword", a -> {
            Schema schema = null;
            for (Schema found : new SchemaSearcher().findByBillAll(bill(a[0], a[1]))) {
                schema = a[2].equals(found.getNumber()) ? found : schema;
            }
            SchemaContext context = SchemaContext.create();
            context.setSchema(schema);
            context.setEntityType(a[0]);
            context.setBillId(Long.valueOf(a[1]));
            context.setSrcEntityType(EntityMetadataCache.getDataEntityType(a[0]));
            context.setSelfBill(ExecutorHelper.loadObject(Long.valueOf(a[1]), a[0], schema.extractProperties(a[0])));
            context.setNeedHighLight(schema.isHighLight());
            List<DecisionResult> results = new ArrayList<>();
            for (Area area : schema.getArea()) {
                for (Decision decision : area.getDecision()) {
                    results.add(SchemaPerformanceHelper.executeDecision(new KeywordDecisionExecutor(), context, decision,
                            new HashMap<>(), area));
                }
            }
            ScriptEngine.getEngine().clear();
            return results;
        });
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
