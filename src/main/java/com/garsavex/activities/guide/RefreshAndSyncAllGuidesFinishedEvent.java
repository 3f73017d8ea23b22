package com.garsavex.activities.guide;

/**
 * Posted when the guide list has been refreshed from the server and synced.
 */
public class RefreshAndSyncAllGuidesFinishedEvent {
}
