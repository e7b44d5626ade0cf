/*
 * Read-only holder for a user id, a driver id and an error message; nothing here assigns them.
 */
package kz.tormebex.models;

public class AccountData {
    private String UserId;

    public String getUserId() {
        return UserId;
    }

    private String DriverId;

    public String getDriverId() {
        return DriverId;
    }

    private String ErrorMessage;

    public String getErrorMessage() {
        return ErrorMessage;
    }
}
