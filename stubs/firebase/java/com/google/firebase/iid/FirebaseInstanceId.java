// Stand-in for com.google.firebase:firebase-iid, whose token comes from Google's servers, which
// can't be reached here. It makes this install's push token once and keeps it for the process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String id = UUID.randomUUID().toString();
    private final String token = id + ":push";

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            public String getId() {
                return id;
            }

            public String getToken() {
                return token;
            }
        });
    }
}
