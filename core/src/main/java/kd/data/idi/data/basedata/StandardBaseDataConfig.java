/*
 * Stores a base-data reference and resolves it to the current id: loadBaseData calls each config's
 * loadId, which builds a filter and hands it to queryId. Subclasses override loadId to change the
 * filter.
 */
package kd.data.idi.data.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 基础资料引用配置：保存id和编码，使用时按编码取当前环境的id
 */
public class StandardBaseDataConfig {

    /**
     * 基础资料id
     */
    private Long id;

    /**
     * 基础资料编码
     */
    private String number;

    public StandardBaseDataConfig() {
    }

    public StandardBaseDataConfig(Object id, String number) {
        // Any id object is converted through its string form, so Long 5 or "5" both become 5L; a
        // non-numeric string throws NumberFormatException.
        this.id = id == null ? null : Long.valueOf(id.toString());
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * 按配置加载基础资料的当前id，按配置顺序返回，已删除的基础资料不在结果中
     *
     * @param entityName 基础资料实体
     * @param configs 配置
     * @return 查到的id
     */
    public static Object[] loadBaseData(String entityName, StandardBaseDataConfig[] configs) {
        // A null array gives an empty result; null entries and unmatched configs are skipped, so
        // the result may be shorter than configs.
        List<Object> idList = new ArrayList<>(configs == null ? 0 : configs.length);
        if (configs != null) {
            for (StandardBaseDataConfig config : configs) {
                Object id = config == null ? null : config.loadId(entityName);
                if (id != null) {
                    idList.add(id);
                }
            }
        }
        return idList.toArray();
    }

    /**
     * 有编码时按编码查询，否则按id查询
     */
    protected Object loadId(String entityName) {
        QFilter filter;
        // The number wins over the id: a config saved as id 100 with number X is looked up by
        // number X.
        if (StringUtils.isNotEmpty(number)) {
            filter = new QFilter("number", "=", number);
        } else if (id != null) {
            filter = new QFilter("id", "=", id);
        } else {
            return null;
        }
        return queryId(entityName, filter);
    }

    protected Object queryId(String entityName, QFilter filter) {
        // At most one key is fetched; with no match the method returns null.
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[]{filter}, null, 1);
        return CollectionUtils.isEmpty(idList) ? null : idList.get(0);
    }
}
