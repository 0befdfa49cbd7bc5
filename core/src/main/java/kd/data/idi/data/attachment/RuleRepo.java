/*
 * Links an attachment check to a rule library base-data record, with an explanatory tip and a
 * deduction percent.
 */
package kd.data.idi.data.attachment;

import kd.bos.dataentity.entity.LocaleString;
import kd.data.idi.data.basedata.StandardBaseDataConfig;

/**
 * 规则库配置
 */
public class RuleRepo {

    //规则库
    private StandardBaseDataConfig ruleRepo;

    //规则库说明
    private LocaleString ruleRepoTip;

    //扣分百分比
    private int percent;

    /**
     * The library is kept as a StandardBaseDataConfig, so its current id is resolved by number at
     * load time instead of being trusted as stored.
     */
    public StandardBaseDataConfig getRuleRepo() {
        return ruleRepo;
    }

    public void setRuleRepo(StandardBaseDataConfig ruleRepo) {
        this.ruleRepo = ruleRepo;
    }

    public LocaleString getRuleRepoTip() {
        return ruleRepoTip;
    }

    public void setRuleRepoTip(LocaleString ruleRepoTip) {
        this.ruleRepoTip = ruleRepoTip;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
