/*
 * Turns posted status bar notifications into notification cards, keeping only those that pass
 * every rule. The rule list is rebuilt by resetRules and holds a single rule that drops
 * notifications from the android package. The methods share the instance lock, so the rules are
 * not cleared while a filter pass runs.
 */
package com.library.controlcenter.service.notificationlist;

import android.content.Context;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;

class NotificationFilter {

    private final ArrayList<NotificationRule> rules = new ArrayList<NotificationRule>();

    abstract static class NotificationRule {

        abstract boolean matches(StatusBarNotification statusBarNotification);
    }

    static class PackageExcludeRule extends NotificationRule {

        private final String packageName;

        PackageExcludeRule(String packageName) {
            this.packageName = packageName;
        }

        /**
         * True means keep: only notifications from other packages pass.
         */
        @Override boolean matches(StatusBarNotification statusBarNotification) {
            return !statusBarNotification.getPackageName().equals(packageName);
        }
    }

    private boolean notifying;

    NotificationFilter(Context context) {
        resetRules(context);
    }

    synchronized void resetRules(Context context) {
        rules.clear();
        rules.add(new PackageExcludeRule("android"));
    }

    synchronized ArrayList<CardItem> filterNotifications(Context context, StatusBarNotification... notifications) {
        final ArrayList<CardItem> currentNotifications = new ArrayList<>();
        // A null array yields an empty list rather than null.
        if (notifications == null) {
            return currentNotifications;
        }
        notifying = true;
        for (StatusBarNotification notification : notifications) {
            if (matchesAllRules(notification)) {
                // Cards are created with ongoingPublic false.
                currentNotifications.add(new NotificationCard(notification));
            }
        }
        notifying = false;
        return currentNotifications;
    }

    /**
     * An empty rule list lets every notification pass.
     */
    synchronized boolean matchesAllRules(StatusBarNotification statusBarNotification) {
        for (NotificationRule rule : rules) {
            if (!rule.matches(statusBarNotification)) {
                return false;
            }
        }
        return true;
    }

}
