package kd.bos.ext.data.idi.model;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in of the platform's highlight model: what a bill form highlights for an audit result.
 * A field of the bill head, of an entry's rows or of a sub-entry's rows under one entry row, or an
 * attachment panel (all panels when no key is given).
 */
public class BaseHighLight implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The bill, entry or sub-entry the field belongs to. */
    private String entityKey;

    /** The field, or the attachment panel. */
    private String fieldKey;

    private boolean attachment;

    /** The highlighted rows (0-based) of an entry or sub-entry; null for all rows. */
    private List<Integer> rowIndexes;

    /** The entry row (0-based) of the highlighted sub-entry rows, -1 otherwise. */
    private int parentRowIndex = -1;

    /** The rule of the decision whose result the highlight belongs to; null when it has no rules. */
    private Integer ruleIndex;

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public boolean isAttachment() {
        return attachment;
    }

    public void setAttachment(boolean attachment) {
        this.attachment = attachment;
    }

    public List<Integer> getRowIndexes() {
        return rowIndexes;
    }

    public void setRowIndexes(List<Integer> rowIndexes) {
        this.rowIndexes = rowIndexes;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }

    public void setParentRowIndex(int parentRowIndex) {
        this.parentRowIndex = parentRowIndex;
    }

    public Integer getRuleIndex() {
        return ruleIndex;
    }

    public void setRuleIndex(Integer ruleIndex) {
        this.ruleIndex = ruleIndex;
    }
}
