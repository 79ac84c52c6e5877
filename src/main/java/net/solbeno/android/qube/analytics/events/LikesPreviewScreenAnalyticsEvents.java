/*
 * Declares no members, so it supplies no events and no behaviour.
 */
package net.solbeno.android.qube.analytics.events;

public class LikesPreviewScreenAnalyticsEvents {
}
