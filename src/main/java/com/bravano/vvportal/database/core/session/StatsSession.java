package com.bravano.vvportal.database.core.session;

/**
 * One export of statistics: the server folder that its records are sent to.
 */
public class StatsSession {
    // Ends with "/"; each upload adds its file name.
    public final String uploadUrl;

    /**
     * Stored as given; nothing here adds or checks the trailing slash.
     */
    public StatsSession(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }
}
