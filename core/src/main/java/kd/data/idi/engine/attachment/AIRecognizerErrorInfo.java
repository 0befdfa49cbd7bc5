/*
 * Describes one attachment that could not be recognized: its template and file, whether the large
 * model took part, and a failure code with a free-text description. Getters and setters only;
 * unset values stay null or false.
 */
package kd.data.idi.engine.attachment;

/**
 * 附件识别失败的结果
 */
public class AIRecognizerErrorInfo {

    /**
     * Together with fileName this identifies the failed attachment and template pair; either one
     * stays null if it is never set.
     */
    private AITemplate template;

    private String fileName;

    //大模型是否参与
    private boolean aiParticipation;

    //失败原因：notResolved 未解析，requestFaill 请求失败，nullresult 无结果
    private String errorCode;

    private String description;

    public AITemplate getTemplate() {
        return template;
    }

    public void setTemplate(AITemplate template) {
        this.template = template;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isAiParticipation() {
        return aiParticipation;
    }

    public void setAiParticipation(boolean aiParticipation) {
        this.aiParticipation = aiParticipation;
    }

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
}
