/*
 * Wraps one FirebaseId string, set by the constructor and returned unchanged by the getter.
 */
package kz.tormebex.models;

public class UserToken {

    String  FirebaseId;

    public UserToken(String firebaseId){
        this.FirebaseId = firebaseId;
    }

    public String getFirebaseId() {
        return FirebaseId;
    }
}
