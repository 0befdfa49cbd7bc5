package kd.bos.servicehelper;

import fgptas.FgptasServices;
import kd.bos.exception.KDBizException;

/**
 * Stand-in of the platform's dispatch of a call to another application's service. The only
 * application here is the attachment-recognition app fgptas ({@link FgptasServices}); a call to any
 * other fails as an unavailable service does.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        if ("fgptas".equals(appId)) {
            return FgptasServices.invoke(serviceName, methodName, paras);
        }
        throw new KDBizException(String.format("Service %s.%s of app %s/%s is not available.", serviceName, methodName, cloudId, appId));
    }
}
