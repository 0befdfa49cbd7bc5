/*
 * Starts an OutsideServer, publishes its base URL in a system property, and repoints every stored
 * idi_api_config url at it, so service calls during a test reach that server. stop shuts the
 * server and clears the property; the rewritten rows stay until StandIn.boot clears the store.
 */
package kd.data.idi;

import java.net.URI;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import outside.OutsideServer;

/**
 * Starts the stand-in outside server on a free port and points the settings at it, as the example does.
 */
public class Outside {

    public static final String AI_HOST = "ai.repeated_expense_service.url";

    public static OutsideServer start() {
        OutsideServer server = OutsideServer.start();
        System.setProperty(AI_HOST, server.getBaseUrl());
        DynamicObject[] configs = BusinessDataServiceHelper.load("idi_api_config", "url", null);
        for (DynamicObject config : configs) {
            // Only the stored path is kept: a url whose path is /v1/query becomes the base URL
            // followed by /v1/query, and any query string is dropped.
            config.set("url", server.getBaseUrl() + URI.create(config.getString("url")).getPath());
        }
        SaveServiceHelper.save(configs);
        return server;
    }

    public static void stop(OutsideServer server) {
        server.stop();
        System.clearProperty(AI_HOST);
    }
}
