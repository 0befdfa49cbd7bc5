/*
 * Builds the auto-approve settings for one configuration record, falling back to a built-in
 * default when the record is missing. For a found record, each non-empty JSON tag column becomes
 * one scene item, tagged with the scene that matches its column. Items are appended in a fixed
 * order: reject, then to-people, then consent.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.approve.AuditApproveItem;
import kd.data.idi.data.approve.AutoApproveConfig;
import kd.data.idi.data.approve.ConditionSetting;
import kd.data.idi.data.approve.SceneEnum;

public class AutoApproveConfigHelper {
    /**
     * Only the "_tag" columns are parsed. The plain column names serve only as keys for
     * SceneEnum.convertByField, so a record can yield anywhere from zero to three items, and an
     * empty tag just drops that scene.
     */
    public static AutoApproveConfig processConfig(long extPropertyId) {
        DynamicObject approveConfig = QueryServiceHelper.queryOne("idi_autoapprove_config", "approveusershow,isparticipant,reject_config,reject_config_tag,topeople_config,topeople_config_tag,consent_config,consent_config_tag", new QFilter[]{new QFilter("id", "=", extPropertyId)});
        if (approveConfig == null) {
            return getDefaultAutoApproveConfig();
        }
        AutoApproveConfig autoApproveConfig = new AutoApproveConfig();
        autoApproveConfig.setParticipant(approveConfig.getBoolean("isparticipant"));
        autoApproveConfig.setApproveUserShow(approveConfig.getString("approveusershow"));
        List<AuditApproveItem> approveItems = new ArrayList<>(5);
        autoApproveConfig.setSceneItems(approveItems);
        String rejectConfig = approveConfig.getString("reject_config_tag");
        if (StringUtils.isNotEmpty(rejectConfig)) {
            // The JSON is cast straight into AuditApproveItem, and the scene type is set
            // afterwards, so a scene type carried in the JSON is replaced.
            AuditApproveItem rejectItem = IDIJSONUtils.cast(rejectConfig, AuditApproveItem.class);
            rejectItem.setSceneType(SceneEnum.convertByField("reject_config"));
            approveItems.add(rejectItem);
        }
        String toPeopleConfig = approveConfig.getString("topeople_config_tag");
        if (StringUtils.isNotEmpty(toPeopleConfig)) {
            AuditApproveItem toPeopleItem = IDIJSONUtils.cast(toPeopleConfig, AuditApproveItem.class);
            toPeopleItem.setSceneType(SceneEnum.convertByField("topeople_config"));
            approveItems.add(toPeopleItem);
        }
        String consentConfig = approveConfig.getString("consent_config_tag");
        if (StringUtils.isNotEmpty(consentConfig)) {
            AuditApproveItem consentItem = IDIJSONUtils.cast(consentConfig, AuditApproveItem.class);
            consentItem.setSceneType(SceneEnum.convertByField("consent_config"));
            approveItems.add(consentItem);
        }
        return autoApproveConfig;
    }

    /**
     * The default enables all three scenes in the same order processConfig uses. Reject fires when
     * the result contains "hasstrictnopass", to-people fires on the listed retry, exception,
     * failure or license results, and consent fires on "other".
     */
    private static AutoApproveConfig getDefaultAutoApproveConfig() {
        AutoApproveConfig autoApproveConfig = new AutoApproveConfig();
        autoApproveConfig.setParticipant(false);
        autoApproveConfig.setApproveUserShow(ResManager.loadKDString("自动智审", "AutoApproveConfigHelper_0", "data-idi-core"));
        List<AuditApproveItem> approveItems = new ArrayList<>(5);
        AuditApproveItem rejectItem = new AuditApproveItem();
        rejectItem.setSceneType(SceneEnum.REJECT);
        rejectItem.setDecisionValue("Reject");
        rejectItem.setDecisionItem("");
        rejectItem.setEnable(true);
        rejectItem.setOpinion(ResManager.getLocaleString("自动审批不通过", "AutoApproveConfigHelper_1", "data-idi-core"));
        ConditionSetting rejectCondition = new ConditionSetting();
        rejectCondition.setContainsResult(Collections.singletonList("hasstrictnopass"));
        rejectItem.setCondition(rejectCondition);
        AuditApproveItem toPeopleItem = new AuditApproveItem();
        // The to-people item has empty decision values and no opinion, unlike the reject and
        // consent items, which carry a decision value and a localized opinion.
        toPeopleItem.setSceneType(SceneEnum.TOPEOPLE);
        toPeopleItem.setEnable(true);
        toPeopleItem.setDecisionItem("");
        toPeopleItem.setDecisionValue("");
        ConditionSetting toPeopleCondition = new ConditionSetting();
        toPeopleCondition.setContainsResult(Arrays.asList("preauditretrylimited", "hastipsnopass", "hasnocontrolnopass", "hasexception", "failed", "nolicense"));
        toPeopleItem.setCondition(toPeopleCondition);
        AuditApproveItem consentItem = new AuditApproveItem();
        consentItem.setSceneType(SceneEnum.CONSENT);
        consentItem.setDecisionValue("Consent");
        consentItem.setDecisionItem("");
        consentItem.setEnable(true);
        consentItem.setOpinion(ResManager.getLocaleString("自动审批通过", "AutoApproveConfigHelper_2", "data-idi-core"));
        ConditionSetting consentCondition = new ConditionSetting();
        consentCondition.setContainsResult(Collections.singletonList("other"));
        consentItem.setCondition(consentCondition);
        approveItems.add(rejectItem);
        approveItems.add(toPeopleItem);
        approveItems.add(consentItem);
        autoApproveConfig.setSceneItems(approveItems);
        return autoApproveConfig;
    }
}
