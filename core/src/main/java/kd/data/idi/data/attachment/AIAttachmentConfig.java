/*
 * Extends the attachment settings with options for AI checks: a template array, a rule-base switch
 * with its rule repositories, an existence flag, and large-model risk tips kept both as a list and
 * as an org-scoped base-data config. The class only stores these values. Its extractProperties
 * override hands the work straight to AttachmentConfig.
 */
package kd.data.idi.data.attachment;

import java.util.List;
import java.util.Set;

import kd.data.idi.data.basedata.CreateOrgBaseDataConfig;
import kd.data.idi.data.basedata.StandardBaseDataConfig;

public class AIAttachmentConfig extends AttachmentConfig {

    /**
     * Null until set; the array is stored and returned by reference, not copied.
     */
    private StandardBaseDataConfig[] fgptasTemplate;

    //是否接入规则库
    private boolean enableRuleBase;

    /**
     * Read alongside enableRuleBase; nothing in this class checks one against the other.
     */
    private List<RuleRepo> ruleRepoList;

    private boolean aiCheckExist;

    /**
     * List form of the risk tips, kept apart from gptRiskTip, which has a different type.
     */
    private List<GptRiskTip> gptRiskTipList;

    //大模型风险提示配置
    private CreateOrgBaseDataConfig gptRiskTip;

    public StandardBaseDataConfig[] getFgptasTemplate() {
        return fgptasTemplate;
    }

    public void setFgptasTemplate(StandardBaseDataConfig[] fgptasTemplate) {
        this.fgptasTemplate = fgptasTemplate;
    }

    public boolean isEnableRuleBase() {
        return enableRuleBase;
    }

    public void setEnableRuleBase(boolean enableRuleBase) {
        this.enableRuleBase = enableRuleBase;
    }

    public List<RuleRepo> getRuleRepoList() {
        return ruleRepoList;
    }

    public void setRuleRepoList(List<RuleRepo> ruleRepoList) {
        this.ruleRepoList = ruleRepoList;
    }

    public List<GptRiskTip> getGptRiskTipList() {
        return gptRiskTipList;
    }

    public void setGptRiskTipList(List<GptRiskTip> gptRiskTipList) {
        this.gptRiskTipList = gptRiskTipList;
    }

    public CreateOrgBaseDataConfig getGptRiskTip() {
        return gptRiskTip;
    }

    public void setGptRiskTip(CreateOrgBaseDataConfig gptRiskTip) {
        this.gptRiskTip = gptRiskTip;
    }

    public boolean isAiCheckExist() {
        return aiCheckExist;
    }

    public void setAiCheckExist(boolean aiCheckExist) {
        this.aiCheckExist = aiCheckExist;
    }

    /**
     * Passes both arguments unchanged to AttachmentConfig, so none of the AI fields declared in
     * this class add entries to varSet.
     */
    @Override
    public void extractProperties(Set<String> varSet, String billType) {
        super.extractProperties(varSet,billType);
    }
}
