/*
 * Holds UserId, DriverId and ErrorMessage strings with getters only. No constructor or setter here
 * writes them.
 */
package kz.tormebex.models;

public class UserReturnData {

    private String UserId,DriverId,ErrorMessage;

    public String getUserId() {
        return UserId;
    }

    public String getDriverId() {
        return DriverId;
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }
}
