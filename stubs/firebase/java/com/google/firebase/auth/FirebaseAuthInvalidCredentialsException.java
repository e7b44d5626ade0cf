// Stand-in for Firebase Authentication (see FirebaseAuth): a wrong verification id or code.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String code, String message) {
        super(message);
    }
}
