/*
 * Holds a rating value, a comment and two ids in public fields set by the constructor.
 */
package kz.tormebex.models;

public class RatingModel {

    public float Rate;
    public String Comment, CustomId, DriverId;


    /**
     * The custom_id and driver_id parameters fill CustomId and DriverId.
     */
    public RatingModel (float rate, String comment, String custom_id, String driver_id){
        this.Rate = rate;
        this.Comment = comment;
        this.CustomId = custom_id;
        this.DriverId = driver_id;
    }

}
