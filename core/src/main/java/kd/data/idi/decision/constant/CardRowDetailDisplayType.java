/*
 * Numeric codes for how a card row's detail is displayed; each constant holds a fixed int returned
 * by getType.
 */
package kd.data.idi.decision.constant;

public enum CardRowDetailDisplayType {
    /**
     * hover
     */
    HOVER(0),

    /**
     * 一级折叠
     */
    FOLD(1),

    /**
     * 表格
     */
    TABLE(2),

    AIATTACHMENT_FOLD(3);


    private int type;

    CardRowDetailDisplayType(int type){
        this.type=type;
    }

    public int getType(){
        return this.type;
    }
}
