/*
 * Maps a check method to its attachment recognition service. Only FGPTAS is supported, and each
 * call gets a new instance.
 */
package kd.data.idi.engine.attachment;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.data.idi.data.attachment.CheckMethodEnum;

/**
 * 按检查方式取附件识别引擎
 */
public class AttachmentServiceFactory {

    public static IAttachmentService getServiceInstance(CheckMethodEnum checkMethod) {
        if (CheckMethodEnum.FGPTAS == checkMethod) {
            return new GPTAttachmentServiceImpl();
        }
        // Any other method, null included, raises a business exception that names it.
        throw new KDBizException(ResManager.loadKDString("不支持的附件检查方式：%s", "AttachmentServiceFactory_0",
                "data-idi-core", checkMethod));
    }
}
