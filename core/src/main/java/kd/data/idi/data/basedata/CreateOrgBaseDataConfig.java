/*
 * Narrows the number lookup of StandardBaseDataConfig to one creating organization.
 */
package kd.data.idi.data.basedata;

import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 按创建组织隔离的基础资料引用配置：编码在创建组织内唯一，
 * 加载时使用StandardBaseDataConfig.loadBaseData
 */
public class CreateOrgBaseDataConfig extends StandardBaseDataConfig {

    /**
     * 创建组织编码
     */
    private String createOrgNumber;

    public String getCreateOrgNumber() {
        return createOrgNumber;
    }

    public void setCreateOrgNumber(String createOrgNumber) {
        this.createOrgNumber = createOrgNumber;
    }

    /**
     * 有编码时按编码及创建组织查询，否则按id查询
     */
    @Override
    protected Object loadId(String entityName) {
        // If either number is empty the parent lookup runs: with number A01 but no organization it
        // queries number A01 in every organization, and with no number it falls back to the id.
        if (StringUtils.isEmpty(getNumber()) || StringUtils.isEmpty(createOrgNumber)) {
            return super.loadId(entityName);
        }
        QFilter filter = new QFilter("number", "=", getNumber()).and("createorg.number", "=", createOrgNumber);
        return queryId(entityName, filter);
    }
}
