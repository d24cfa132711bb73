package app.transfer;

/**
 * How this device opens its hotspot. From Android 8 apps may only open a local-only hotspot
 * (HotspotManager.HotspotStarter); before that the AP is configured and enabled by reflection.
 */
public class HotspotConfig {
}
