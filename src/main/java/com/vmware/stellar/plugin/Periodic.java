package com.vmware.stellar.plugin;

import com.google.gson.JsonObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Base of the plugins that the host runs on a schedule. A plugin posts its messages to a queue,
 * from which the host takes them.
 */
public abstract class Periodic {

    private final BlockingQueue<JsonObject> moMessageQueue = new LinkedBlockingQueue<>();

    /**
     * Puts a message in the queue for the host.
     *
     * @param message
     *            - the message to post
     */
    protected void postMessage(JsonObject message) {
        moMessageQueue.add(message);
    }

    /**
     * @return the queue of posted messages, oldest first
     */
    public BlockingQueue<JsonObject> getMessageQueue() {
        return moMessageQueue;
    }
}
