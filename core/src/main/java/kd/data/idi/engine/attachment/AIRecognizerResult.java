/*
 * Collects the outcome of one recognition run. It holds an error code and description for the run
 * as a whole, plus lists of per-attachment successes and failures that are built up one item at a
 * time.
 */
package kd.data.idi.engine.attachment;

import java.util.ArrayList;
import java.util.List;

/**
 * 附件识别结果：SUCCESS 时按附件给出成功与失败的明细，FAILED 时 description 为不能执行的原因
 */
public class AIRecognizerResult {

    private String errorCode;

    private String description;

    private List<AIRecognizerSuccessInfo> detailDatas;

    private List<AIRecognizerErrorInfo> errorInfos;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns null, not an empty list, when no success has been added; getErrorInfos behaves the
     * same way.
     */
    public List<AIRecognizerSuccessInfo> getDetailDatas() {
        return detailDatas;
    }

    public List<AIRecognizerErrorInfo> getErrorInfos() {
        return errorInfos;
    }

    /**
     * The list is created on the first add, so a result with no details carries no list at all.
     */
    public void addSuccessInfo(AIRecognizerSuccessInfo successInfo) {
        if (detailDatas == null) {
            detailDatas = new ArrayList<>(10);
        }
        detailDatas.add(successInfo);
    }

    public void addErrorInfo(AIRecognizerErrorInfo errorInfo) {
        if (errorInfos == null) {
            errorInfos = new ArrayList<>(10);
        }
        errorInfos.add(errorInfo);
    }
}
