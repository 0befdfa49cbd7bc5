/*
 * Checks the invoices recognised from the current bill's images against the configured rules.
 * After the start condition passes, it loads the bill's invoice records and creates one image
 * result per invoice, keyed by id. The rules then run in configuration order, and each returns the
 * ids that fail it. Every image result gets a pass or fail entry for that rule. The rule as a
 * whole fails when any id failed, deducting its configured percent. The per-image results and
 * per-rule summaries, with the accumulated deduction, form the decision result.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.InvoiceConfig;
import kd.data.idi.data.InvoiceImageResult;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.InvoiceRule;
import kd.data.idi.data.SchemaContext;

/**
 * 票据检查：检查单据影像中的发票是否重复（A003：同一发票代码和号码另有记录）、是否连号（A011：本单同一发票代码下号码相连）
 */
public class InvoiceExecutor implements DecisionExecutor {

    /**
     * 单据影像中识别的发票
     */
    private static final String INVOICE_ENTITY = "bill_invoice";

    /**
     * Columns shared by the bill's invoice query, the duplicate query and toRow.
     */
    private static final String INVOICE_FIELDS = "id,imagepage,imageno,invoicecode,invoiceno,serialno";

    private static final String RULE_DUPLICATE = "A003";

    private static final String RULE_CONTINUOUS = "A011";

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        InvoiceConfig config = decision.getInvoiceConfig();
        if (config == null) {
            return null;
        }
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        DeductionGrade deductionGrade = new DeductionGrade(context);
        if (!DecisionStartCondition.canStart(config.getStartCondition(), billObj, new HashSet<>(10)).getKey()) {
            return DecisionStartCondition.notStarted(decision, deductionGrade);
        }
        // Invoices belong to the bill through its entity name and primary key, ordered by id.
        DynamicObjectCollection invoices = QueryServiceHelper.query(INVOICE_ENTITY, INVOICE_FIELDS, new QFilter[]{
                new QFilter("billtype", "=", billObj.getDynamicObjectType().getName()),
                new QFilter("billid", "=", billObj.getPkValue())}, "id");
        // A linked map keeps image results in the id order of the query.
        Map<Long, InvoiceImageResult> imageResultMap = new LinkedHashMap<>(invoices.size());
        for (DynamicObject invoice : invoices) {
            InvoiceImageResult imageResult = new InvoiceImageResult();
            imageResult.setImagePage(invoice.getString("imagepage"));
            imageResult.setImageNo(invoice.getString("imageno"));
            imageResult.setInvoiceNo(invoice.getString("invoiceno"));
            imageResult.setSerialNo(invoice.getString("serialno"));
            imageResult.setRuleResults(new ArrayList<>(2));
            imageResultMap.put(invoice.getLong("id"), imageResult);
        }
        List<InvoiceImageRuleResult> ruleResults = new ArrayList<>(2);
        for (InvoiceRule rule : config.getRules()) {
            Set<Long> failedIds;
            if (RULE_DUPLICATE.equals(rule.getRuleNo())) {
                failedIds = checkDuplicated(invoices, imageResultMap);
            } else if (RULE_CONTINUOUS.equals(rule.getRuleNo())) {
                failedIds = checkContinuous(invoices, imageResultMap);
            } else {
                // Any rule number other than the two supported ones aborts the whole decision with
                // a business exception.
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的票据检查规则：%s", "InvoiceExecutor_0",
                        "data-idi-core"), rule.getRuleNo()));
            }
            // Each rule adds exactly one entry to every image result, so entry positions line up
            // with the rule order.
            for (Map.Entry<Long, InvoiceImageResult> entry : imageResultMap.entrySet()) {
                entry.getValue().getRuleResults().add(createRuleResult(rule, !failedIds.contains(entry.getKey())));
            }
            InvoiceImageRuleResult ruleResult = createRuleResult(rule, failedIds.isEmpty());
            // A passing rule still calls deduct with 0, so the value becomes 0 rather than null
            // once any rule ran, and it stays null only with no rules; for example, percents 20
            // and 30 where only the second rule fails give 0 + 30 = 30.
            int percent = failedIds.isEmpty() ? 0 : rule.getDeductionGradePercent();
            deductionGrade.deduct(percent);
            ruleResult.setDeductPercent(new BigDecimal(percent));
            ruleResults.add(ruleResult);
        }
        DecisionResult result = new DecisionResult();
        result.setDecision(decision);
        result.setInvoiceImageResults(new ArrayList<>(imageResultMap.values()));
        result.setInvoiceImageRuleResults(ruleResults);
        result.setDeductPercent(deductionGrade.getValue());
        return result;
    }

    private InvoiceImageRuleResult createRuleResult(InvoiceRule rule, boolean pass) {
        InvoiceImageRuleResult ruleResult = new InvoiceImageRuleResult();
        ruleResult.setRuleNo(rule.getRuleNo());
        ruleResult.setPass(pass);
        ruleResult.setStatus(pass ? "green" : "alarming");
        ruleResult.setText(pass ? rule.getPassText() : rule.getFailText());
        return ruleResult;
    }

    /**
     * 重复发票：同一发票代码和号码的其他记录（其他单据或本单的另一张影像），每条为[影像页码, 影像编号, 发票号码, 流水号]
     *
     * @return 重复的发票id
     */
    private Set<Long> checkDuplicated(DynamicObjectCollection invoices, Map<Long, InvoiceImageResult> imageResultMap) {
        Set<Long> failedIds = new HashSet<>(4);
        for (DynamicObject invoice : invoices) {
            // One query per invoice finds records with the same code and number but a different
            // id, in any bill.
            DynamicObjectCollection duplicates = QueryServiceHelper.query(INVOICE_ENTITY, INVOICE_FIELDS, new QFilter[]{
                    new QFilter("invoicecode", "=", invoice.getString("invoicecode")),
                    new QFilter("invoiceno", "=", invoice.getString("invoiceno")),
                    new QFilter("id", "!=", invoice.getLong("id"))}, "id");
            // An invoice without such records neither fails nor gets a duplicated list.
            if (duplicates.isEmpty()) {
                continue;
            }
            List<List<String>> duplicatedList = new ArrayList<>(duplicates.size());
            for (DynamicObject duplicate : duplicates) {
                duplicatedList.add(toRow(duplicate));
            }
            imageResultMap.get(invoice.getLong("id")).setDuplicatedList(duplicatedList);
            failedIds.add(invoice.getLong("id"));
        }
        return failedIds;
    }

    /**
     * 连号发票：本单同一发票代码下号码相连的发票，每张发票记下所在连号段的全部发票，key为发票id
     *
     * @return 连号的发票id
     */
    private Set<Long> checkContinuous(DynamicObjectCollection invoices, Map<Long, InvoiceImageResult> imageResultMap) {
        // 发票代码 -> 号码 -> 发票
        Map<String, TreeMap<BigInteger, DynamicObject>> codeMap = new HashMap<>(4);
        for (DynamicObject invoice : invoices) {
            String invoiceNo = invoice.getString("invoiceno");
            // Only all-digit numbers take part, so other invoices are never marked continuous; a
            // null code is grouped under the empty code.
            if (invoiceNo != null && invoiceNo.matches("\\d+")) {
                String code = invoice.getString("invoicecode");
                // Numeric keys make each TreeMap iterate numbers by value, for example 9 before
                // 10, which string order would reverse.
                codeMap.computeIfAbsent(code == null ? "" : code, k -> new TreeMap<>()).put(new BigInteger(invoiceNo), invoice);
            }
        }
        Set<Long> failedIds = new HashSet<>(4);
        for (TreeMap<BigInteger, DynamicObject> numberMap : codeMap.values()) {
            List<DynamicObject> run = new ArrayList<>(4);
            BigInteger last = null;
            // Walks each code's numbers in ascending order and closes the current run at every
            // gap; for example, numbers 100, 101, 102 and 105 mark [100, 101, 102] and leave [105]
            // alone.
            for (Map.Entry<BigInteger, DynamicObject> entry : numberMap.entrySet()) {
                if (last != null && !entry.getKey().equals(last.add(BigInteger.ONE))) {
                    markContinuous(run, failedIds, imageResultMap);
                    run = new ArrayList<>(4);
                }
                run.add(entry.getValue());
                last = entry.getKey();
            }
            // The last run of each code is closed after the loop, since no later gap ends it.
            markContinuous(run, failedIds, imageResultMap);
        }
        return failedIds;
    }

    private void markContinuous(List<DynamicObject> run, Set<Long> failedIds, Map<Long, InvoiceImageResult> imageResultMap) {
        // A lone invoice is not a run of consecutive numbers.
        if (run.size() < 2) {
            return;
        }
        // 每张发票一份，结果序列化为JSON时不出现引用
        for (DynamicObject member : run) {
            Map<Long, List<String>> continuousListMap = new LinkedHashMap<>(run.size());
            for (DynamicObject invoice : run) {
                continuousListMap.put(invoice.getLong("id"), toRow(invoice));
            }
            imageResultMap.get(member.getLong("id")).setContinuousListMap(continuousListMap);
            failedIds.add(member.getLong("id"));
        }
    }

    /**
     * Row layout shared by the duplicate lists and the continuous lists.
     */
    private List<String> toRow(DynamicObject invoice) {
        List<String> row = new ArrayList<>(4);
        row.add(invoice.getString("imagepage"));
        row.add(invoice.getString("imageno"));
        row.add(invoice.getString("invoiceno"));
        row.add(invoice.getString("serialno"));
        return row;
    }
}
