package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import fgptas.FgptasServices;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's dispatch of a call to another application's service. Calls to the
 * attachment-recognition app fgptas go to {@link FgptasServices}. Any other service is looked up in the
 * service registry (bos_bizservice records: cloud, app, service name and the class that implements it):
 * the public method of that name with as many parameters is called, on a new instance unless it is
 * static. A service not registered fails as an unavailable service does.
 */
public class DispatchServiceHelper {

    private static final String REGISTRY = "bos_bizservice";

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        if ("fgptas".equals(appId)) {
            return FgptasServices.invoke(serviceName, methodName, paras);
        }
        List<Object> pks = MemoryStore.select(REGISTRY, new QFilter[]{new QFilter("cloudid", "=", cloudId),
                new QFilter("appid", "=", appId), new QFilter("servicename", "=", serviceName)});
        if (!pks.isEmpty()) {
            Object[] args = paras == null ? new Object[0] : paras;
            try {
                Class<?> serviceClass = Class.forName(MemoryStore.find(REGISTRY, pks.get(0)).getString("serviceclass"));
                for (Method method : serviceClass.getMethods()) {
                    if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                        Object service = Modifier.isStatic(method.getModifiers()) ? null : serviceClass.getConstructor().newInstance();
                        return method.invoke(service, args);
                    }
                }
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(String.valueOf(e.getCause()));
            } catch (ReflectiveOperationException e) {
                throw new KDBizException(e.toString());
            }
        }
        throw new KDBizException(String.format("Service %s.%s of app %s/%s is not available.", serviceName, methodName, cloudId, appId));
    }
}
