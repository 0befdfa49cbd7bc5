/*
 * Clears the in-memory store, refills it from a classpath resource read as UTF-8 text, and sets
 * fixed user, org and account ids on a new request context, so every test starts from the same
 * data.
 */
package kd.data.idi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.context.RequestContext;
import kd.bos.orm.MemoryStore;

/**
 * Boots the stand-in host on a data file of the test resources, as the example does.
 */
public class StandIn {

    public static void boot(String dataFile) {
        MemoryStore.clear();
        try (InputStream in = StandIn.class.getClassLoader().getResourceAsStream(dataFile)) {
            MemoryStore.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        RequestContext rc = RequestContext.create(true);
        rc.setUserId("1001");
        rc.setOrgId(100000L);
        rc.setAccountId("test");
    }
}
