/*
 * Carries one tracking point: driver and city ids, a coordinate array, a timestamp as text and an
 * integer speed.
 */
package kz.tormebex.models;

public class TrackingData {
    public TrackingData(String driverId, String cityId, double[] coordinates, String dateTime, int speed) {
        this.driverId = driverId;
        this.cityId = cityId;
        this.dateTime = dateTime;
        this.coordinates = coordinates;
        this.speed = speed;
    }
    public String driverId, cityId, dateTime;
    public double[] coordinates;
    public int speed;
}
