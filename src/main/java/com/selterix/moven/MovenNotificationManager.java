package com.selterix.moven;

import java.util.Stack;

/**
 * Handles incoming notifications so they are later retrieved by Moven SDK upon its request for pending notifications.
 */
public class MovenNotificationManager {

    /**
     * Singleton instance
     */
    private static volatile MovenNotificationManager _instance = new MovenNotificationManager();
    /**
     * Static, so pending notifications live as long as the process. The last one added is the
     * first one returned.
     */
    private static Stack<String> pendingNotifications = new Stack<String>();

    /**
     * Hide default constructor
     */
    private MovenNotificationManager() {
    }

    /**
     * Returns the singleton instance
     *
     * @return Instance of MovenNotificationManager
     */
    public static MovenNotificationManager getInstance() {
        return _instance;
    }

    /**
     * Adds new notification to Stack of pending notifications
     *
     * @param notification JSON string representing one Moven pending notification
     */
    public void addPendingNotification(String notification) {
        // Stored as given, with no parsing or duplicate check, so a repeated notification is
        // returned twice.
        pendingNotifications.push(notification);
    }

    /**
     * Checks pending notifications stack whether it contains at least one notification
     *
     * @return True if pending notification(s) exist, otherwise False
     */
    public boolean notificationsExist() {
        return !pendingNotifications.empty();
    }

    /**
     * Retrieves the most recently added notification from Stack of pending notifications
     *
     * @return Pending notification as JSON string, or an empty string when none exist
     */
    public String getPendingNotification() {
        // Removes what it returns. An empty stack gives "" instead of throwing
        // EmptyStackException.
        return notificationsExist() ? pendingNotifications.pop() : "";
    }
}
