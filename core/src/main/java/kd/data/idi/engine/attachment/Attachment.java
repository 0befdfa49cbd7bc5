/*
 * Describes one bill attachment to be downloaded and recognized: its id, download URL, extension,
 * name, size, optional local path, owning attachment panel and connect timeout. The full
 * constructor fixes every value, and only the id and the file name can be changed afterwards.
 */
package kd.data.idi.engine.attachment;

/**
 * 单据附件
 */
public class Attachment {

    //附件标识
    private String attrId;

    //下载地址
    private String url;

    //扩展名
    private String type;

    private String fileName;

    //大小（字节），未知时为 -1
    private long size;

    //本地路径，解密下载时为空
    private String filePath;

    //附件面板标识
    private String attachmentPanelName;

    //下载连接超时（毫秒）
    private int timeout;

    /**
     * The empty constructor leaves size at 0, not at the -1 used for an unknown size. It also
     * leaves timeout at 0 and every string null.
     */
    public Attachment() {
    }

    public Attachment(String attrId, String url, String type, String fileName, long size, String filePath,
            String attachmentPanelName, int timeout) {
        this.attrId = attrId;
        this.url = url;
        this.type = type;
        this.fileName = fileName;
        this.size = size;
        this.filePath = filePath;
        this.attachmentPanelName = attachmentPanelName;
        this.timeout = timeout;
    }

    public String getAttrId() {
        return attrId;
    }

    public void setAttrId(String attrId) {
        this.attrId = attrId;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getSize() {
        return size;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getAttachmentPanelName() {
        return attachmentPanelName;
    }

    public int getTimeout() {
        return timeout;
    }
}
