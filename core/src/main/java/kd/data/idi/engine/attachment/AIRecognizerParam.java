/*
 * Extends the engine query settings with per-bill recognition inputs. The attachments, bill
 * number, organization, user and timeout are given at construction, and the bill id is set
 * afterwards.
 */
package kd.data.idi.engine.attachment;

import java.util.List;

import kd.data.idi.data.attachment.CheckMethodEnum;

/**
 * 智能识别引擎的识别参数
 */
public class AIRecognizerParam extends AIParam {

    //以下为其他检查方式的识别参数，FGPTAS引擎不使用，由FGPTAS按单据预处理附件
    private List<Attachment> attachments;

    private String billNo;

    private String orgNumber;

    private String userNumber;

    private Integer timeout;

    //单据内码
    private Object billId;

    /**
     * The first nine arguments go straight to AIParam in the same order. Swapping two of the
     * string arguments still compiles but mixes up the credentials.
     */
    public AIRecognizerParam(CheckMethodEnum checkMethod, String serviceUrl, String appId, String appKey,
            String appSecret, String accessToken, String tenantNumber, String accountNumber, String entityType,
            List<Attachment> attachments, String billNo, String orgNumber, String userNumber, Integer timeout) {
        super(checkMethod, serviceUrl, appId, appKey, appSecret, accessToken, tenantNumber, accountNumber, entityType);
        this.attachments = attachments;
        this.billNo = billNo;
        this.orgNumber = orgNumber;
        this.userNumber = userNumber;
        this.timeout = timeout;
    }

    public Object getBillId() {
        return billId;
    }

    /**
     * billId is not a constructor argument, so it stays null unless it is set here.
     */
    public void setBillId(Object billId) {
        this.billId = billId;
    }
}
