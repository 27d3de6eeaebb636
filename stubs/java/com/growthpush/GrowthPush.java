/*
 * Stand-in for GrowthPush (com.growthpush), a push and tracking service no Maven registry serves.
 * Nothing is sent to the service: registration, tags and events are written to its logger. It
 * keeps the receive handler the app sets, so a push can be handed to it.
 */
package com.growthpush;

import android.content.Context;

import com.growthbeat.Logger;
import com.growthpush.handler.BaseReceiveHandler;
import com.growthpush.model.Environment;

public class GrowthPush {

    private static final GrowthPush INSTANCE = new GrowthPush();

    private final Logger logger = new Logger("GrowthPush");
    private volatile BaseReceiveHandler receiveHandler;

    private GrowthPush() {
    }

    public static GrowthPush getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, String applicationId, String credentialId, Environment environment) {
        logger.info("initialize: application " + applicationId + ", " + environment);
    }

    public void requestRegistrationId(String senderId) {
        logger.info("requestRegistrationId: sender " + senderId);
    }

    public void registerClient(String registrationId) {
        logger.info("registerClient: " + registrationId);
    }

    public void setTag(String name) {
        setTag(name, null);
    }

    public void setTag(String name, String value) {
        logger.info("setTag: " + name + "=" + value);
    }

    public void trackEvent(String name) {
        logger.info("trackEvent: " + name);
    }

    public Logger getLogger() {
        return logger;
    }

    public void setReceiveHandler(BaseReceiveHandler receiveHandler) {
        this.receiveHandler = receiveHandler;
    }

    public BaseReceiveHandler getReceiveHandler() {
        return receiveHandler;
    }
}
