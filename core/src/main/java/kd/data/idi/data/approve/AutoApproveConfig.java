/*
 * Groups the auto-approval settings: the list of AuditApproveItem scene rules, a display value for
 * the approving user, a participant flag and an audit task parameter.
 */
package kd.data.idi.data.approve;

import java.io.Serializable;
import java.util.List;

import kd.data.idi.data.mserviceparam.AuditTaskParam;

public class AutoApproveConfig implements Serializable {


    /**
     * Null until setSceneItems is called; the list is stored by reference.
     */
    private List<AuditApproveItem> sceneItems;

    private String approveUserShow;
    //转人工审核时是否发送参与人
    private boolean participant = false;

    public List<AuditApproveItem> getSceneItems() {
        return sceneItems;
    }

    public void setSceneItems(List<AuditApproveItem> sceneItems) {
        this.sceneItems = sceneItems;
    }

    /**
     * Defaults to false, so only an explicit setParticipant(true) turns it on.
     */
    public boolean isParticipant() {
        return participant;
    }

    public void setParticipant(boolean participant) {
        this.participant = participant;
    }


    public String getApproveUserShow() {
        return approveUserShow;
    }

    public void setApproveUserShow(String approveUserShow) {
        this.approveUserShow = approveUserShow;
    }

    /**
     * Null until setAuditTaskParam is called.
     */
    private AuditTaskParam auditTaskParam;

    public AuditTaskParam getAuditTaskParam() {
        return auditTaskParam;
    }

    public void setAuditTaskParam(AuditTaskParam auditTaskParam) {
        this.auditTaskParam = auditTaskParam;
    }
}
