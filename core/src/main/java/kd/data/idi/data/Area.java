/*
 * Groups decision items under a titled area of a scheme. AreaResult pairs an Area with the results
 * of its decisions.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * 方案区域，包含一组决策项
 */
public class Area {

    /**
     * 区域标识，也用作卡片id和高亮key前缀，不能包含"_"
     */
    private String pk;

    /**
     * 区域标题
     */
    private String title;

    /**
     * 区域启动条件，为空时总是启动
     */
    private IDICondition startCondition;

    /**
     * 决策项列表
     */
    private List<Decision> decision;

    public String getPk() {
        return pk;
    }

    /**
     * The setter stores the value unchecked, so keeping "_" out of pk is up to whoever builds the
     * scheme.
     */
    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public List<Decision> getDecision() {
        return decision;
    }

    public void setDecision(List<Decision> decision) {
        this.decision = decision;
    }
}
