/*
 * Builds a document-flow display for the current bill, shown as a line of nodes. It first checks
 * the configured start condition. It then walks the link table twice from the current bill, once
 * upstream and once downstream, to collect the related bills of each entity type. Next it goes
 * through the configured nodes in their configured order. For each node it loads the matching
 * bills and turns each one into a node that carries a status and a field card. The result is
 * always green and sets no deduction. No state lives between calls, and every call repeats the
 * link queries.
 */
package kd.data.idi.engine;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.BillFlowConfig;
import kd.data.idi.data.BillFlowConfigItem;
import kd.data.idi.data.BillFlowResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.LineCard;
import kd.data.idi.data.NodeLineStatusEnum;
import kd.data.idi.data.NodeStatusEnum;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.TableLineNode;

/**
 * 上下游关键单据节点：沿单据关联关系找出本单的上游和下游单据，按配置的节点顺序展示，
 * 上游为已完成（PAST），本单为当前（NOW），下游为其后（FUTURE），不扣分
 */
public class BillFlowExecutor implements DecisionExecutor {

    /**
     * 单据关联关系表：源单 → 目标单
     */
    private static final String BILL_LINK = "bos_billlink";

    /**
     * Returns null when there is no flow configuration. Returns the "not started" result when the
     * start condition fails. Otherwise returns a green result whose flow lists the upstream,
     * current and downstream bills.
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        BillFlowConfig config = decision.getBillFlowConfig();
        if (config == null) {
            // A null result means no deduction for this decision item, as the executor contract
            // states.
            return null;
        }
        // Not null only when a start condition exists and is not met; in that case the
        // empty-status, zero-deduction result is returned unchanged.
        DecisionResult result = DecisionStartCondition.notStartResult(context, decision, config.getStartCondition());
        if (result != null) {
            return result;
        }
        DynamicObject bill = ExecutorHelper.getSelfBill(context);
        String entityNumber = bill.getDynamicObjectType().getName();
        // The two traversals are independent, and each one runs one link query for every bill it
        // reaches.
        Map<String, List<Object>> upBills = linkedBills(entityNumber, bill.getPkValue(), true);
        Map<String, List<Object>> downBills = linkedBills(entityNumber, bill.getPkValue(), false);
        List<TableLineNode> nodeList = new ArrayList<>();
        if (config.getNodes() != null) {
            // Nodes come out in configured order, and bills whose entity type has no configured
            // node are never shown. Example: nodes [A, B, C], the current bill is of type B,
            // upstream finds A#1, downstream finds C#5 and C#6. The result is A#1 PAST, then B
            // NOW, then C#5 and C#6 FUTURE. An entity listed in two items is emitted twice.
            for (BillFlowConfigItem item : config.getNodes()) {
                String nodeEntity = item.getEntityNumber();
                for (Object billId : upBills.getOrDefault(nodeEntity, Collections.emptyList())) {
                    addNode(nodeList, item, billId, NodeStatusEnum.PAST, NodeLineStatusEnum.COMPLETE);
                }
                // Same-type upstream bills are added before the current bill, and same-type
                // downstream bills after it.
                if (nodeEntity.equals(entityNumber)) {
                    addNode(nodeList, item, bill.getPkValue(), NodeStatusEnum.NOW, NodeLineStatusEnum.PLAN);
                }
                for (Object billId : downBills.getOrDefault(nodeEntity, Collections.emptyList())) {
                    addNode(nodeList, item, billId, NodeStatusEnum.FUTURE, NodeLineStatusEnum.PLAN);
                }
            }
        }
        BillFlowResult billFlowResult = new BillFlowResult();
        billFlowResult.setNodeList(nodeList);
        result = new DecisionResult();
        result.setDecision(decision);
        // Always green: this decision item only displays the flow and never fails.
        result.setStatus("green");
        result.setShowText(decision.getName());
        result.setBillFlowResult(billFlowResult);
        return result;
    }

    /**
     * 沿关联关系逐层查找上游（或下游）单据，按层次先近后远
     *
     * @return 单据类型 → 单据主键
     */
    private Map<String, List<Object>> linkedBills(String entityNumber, Object billId, boolean upstream) {
        String from = upstream ? "target" : "source";
        String to = upstream ? "source" : "target";
        Map<String, List<Object>> bills = new LinkedHashMap<>(4);
        Set<String> visited = new HashSet<>(8);
        // The visited key is entity plus '#' plus id. Seeding it with the current bill stops a
        // link cycle from adding the current bill as its own upstream or downstream bill, and
        // stops any bill from being queued twice.
        visited.add(entityNumber + '#' + billId);
        Deque<Object[]> queue = new ArrayDeque<>();
        queue.add(new Object[]{entityNumber, billId});
        while (!queue.isEmpty()) {
            Object[] current = queue.poll();
            // Example, upstream from (X, 1): the filter is targetentity = X and targetbillid = 1,
            // and each row gives a sourceentity and sourcebillid to record and explore next.
            QFilter filter = new QFilter(from + "entity", "=", current[0]).and(from + "billid", "=", current[1]);
            for (DynamicObject link : QueryServiceHelper.query(BILL_LINK, to + "entity," + to + "billid",
                    new QFilter[]{filter})) {
                String linkEntity = link.getString(to + "entity");
                Object linkBillId = link.get(to + "billid");
                // A bill reached by several paths is recorded only on its first visit, at its
                // shortest link distance.
                if (visited.add(linkEntity + '#' + linkBillId)) {
                    bills.computeIfAbsent(linkEntity, k -> new ArrayList<>(2)).add(linkBillId);
                    queue.add(new Object[]{linkEntity, linkBillId});
                }
            }
        }
        return bills;
    }

    /**
     * 加入一个单据节点：标题为节点标题或单据类型名称，说明为单据编号，卡片为配置字段的名称和值；单据已不存在时不加入
     */
    private void addNode(List<TableLineNode> nodeList, BillFlowConfigItem item, Object billId, NodeStatusEnum status,
            NodeLineStatusEnum lineStatus) {
        String entityNumber = item.getEntityNumber();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // A null field list gives a node whose card has no rows; the node is still added.
        List<String> fields = item.getFields() == null ? Collections.emptyList() : item.getFields();
        Set<String> props = new HashSet<>(fields);
        // The bill number or code field is loaded along with the configured fields, because it
        // fills the node's title description.
        String billNoField = ExecutorHelper.getBillNoOrNumberField(entityType);
        if (StringUtils.isNotEmpty(billNoField)) {
            props.add(billNoField);
        }
        DynamicObject nodeBill = ExecutorHelper.loadObject(billId, entityNumber, props);
        if (nodeBill == null) {
            return;
        }
        List<HoverContent> leftText = new ArrayList<>(fields.size());
        List<List<HoverContent>> rightText = new ArrayList<>(fields.size());
        for (String field : fields) {
            ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(nodeBill, field, true);
            Object text = ExecutorHelper.tryToString(nodeBill, nodeBill, valueAndName.getValue(),
                    valueAndName.getEntityProperty());
            leftText.add(HoverContent.createText(valueAndName.getName()));
            // Null values are shown as empty text, so each card row always has one value cell.
            rightText.add(Collections.singletonList(HoverContent.createText(text == null ? "" : text.toString())));
        }
        LineCard lineCard = new LineCard();
        lineCard.setLeftText(leftText);
        lineCard.setRightText(rightText);
        TableLineNode node = new TableLineNode();
        node.setStatus(status);
        node.setLineStatus(lineStatus);
        // A blank configured title falls back to the localized display name of the entity type.
        node.setTitle(StringUtils.isEmpty(item.getTitle()) ? entityType.getDisplayName().getLocaleValue() : item.getTitle());
        node.setTitleDescrpt(Collections.singletonList(HoverContent.createText(ExecutorHelper.getBillNoOrNumber(nodeBill))));
        node.setCardList(Collections.singletonList(lineCard));
        nodeList.add(node);
    }
}
