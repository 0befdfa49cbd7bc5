/*
 * Holds what one attachment yielded under one template: the template, the file name, the
 * recognized values keyed by field code, and whether the large model took part.
 */
package kd.data.idi.engine.attachment;

import java.util.Map;

/**
 * 附件识别成功的结果：一个附件按一个模板识别出的字段值
 */
public class AIRecognizerSuccessInfo {

    private AITemplate template;

    private String fileName;

    //识别结果：字段编码 -> 值，表格字段的值为行的列表
    private Map<String, Object> dataDetailMap;

    //大模型是否参与
    private boolean aiParticipation;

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

    public Map<String, Object> getDataDetailMap() {
        return dataDetailMap;
    }

    /**
     * The map is stored as given, not copied, so later changes made by the caller stay visible.
     */
    public void setDataDetailMap(Map<String, Object> dataDetailMap) {
        this.dataDetailMap = dataDetailMap;
    }

    public boolean isAiParticipation() {
        return aiParticipation;
    }

    public void setAiParticipation(boolean aiParticipation) {
        this.aiParticipation = aiParticipation;
    }
}
