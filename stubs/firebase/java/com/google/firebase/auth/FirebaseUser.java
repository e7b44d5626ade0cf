// Stand-in for Firebase Authentication (see FirebaseAuth): a user signed in by phone.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
    private final String phoneNumber;
    private final String uid = UUID.randomUUID().toString();

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** The id token names the user's phone, which is what the backend stand-in reads of it. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult("phone:" + phoneNumber + ":" + uid));
    }
}
