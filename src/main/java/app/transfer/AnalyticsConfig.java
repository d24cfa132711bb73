/*
 * Mutable settings holder with public fields; analytics are on by default.
 */
package app.transfer;

public class AnalyticsConfig {
    public boolean enabled = true;
    public String trackingId = "UA-00000000-0";

    public String category;
    public String screenName;
    public String appName;
    public int level;

    public boolean debug;
}
