package kz.tormebex.utils;

/**
 * What SmartLocationManager tells its host when a location permission is missing.
 */
public interface PermissionManagerInterface {
    void onPermissionDenied(String permission);
}
