/*
 * Holds one push message for the code that handles it; the constructor copies the data map, and a
 * null map becomes an empty one.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging (stubs/): a delivered push message.
 */
public class RemoteMessage {
    private final String messageId;
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String messageId, String from, Map<String, String> data, Notification notification) {
        this.messageId = messageId;
        this.from = from;
        this.data = data == null ? Collections.emptyMap() : new HashMap<>(data);
        this.notification = notification;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
