// Stand-in for Firebase Authentication (see FirebaseAuth). No SMS can be sent here: the code that
// would be sent is written to the log instead ("SMS to <phone>: <code>"), and onCodeSent follows.
// Like the real service it has an SMS quota: past SMS_QUOTA codes for one phone it answers
// FirebaseTooManyRequestsException.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Simulates phone verification within the process: verifyPhoneNumber stores a random six-digit
 * code under a new verification id, and phoneFor later checks a credential against that stored
 * pair.
 */
public class PhoneAuthProvider {
    private static final PhoneAuthProvider instance = new PhoneAuthProvider();
    private static final Map<String, String[]> sent = new HashMap<>();
    private static final Map<String, Integer> sentTo = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static final int SMS_QUOTA = 3;

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    /**
     * The auth argument is ignored, and the one shared provider is returned.
     */
    public static PhoneAuthProvider getInstance(FirebaseAuth auth) {
        return instance;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        if (verificationId == null || smsCode == null)
            throw new IllegalArgumentException("Cannot create PhoneAuthCredential without verificationId and smsCode");
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** The phone a credential signs in as, or null when its code is not the one sent for its id. */
    static String phoneFor(PhoneAuthCredential credential) {
        String[] phoneAndCode = sent.get(credential.verificationId);
        return phoneAndCode != null && phoneAndCode[1].equals(credential.getSmsCode()) ? phoneAndCode[0] : null;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    /**
     * Unlike Firebase, the timeout, activity and resend token are ignored, and
     * onVerificationCompleted is never called, so there is no instant or auto-retrieved
     * verification.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        Handler main = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+\\d{11,15}")) {
            main.post(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect.")));
            return;
        }
        if (sentTo.merge(phoneNumber, 1, Integer::sum) > SMS_QUOTA) {
            main.post(() -> callbacks.onVerificationFailed(new FirebaseTooManyRequestsException(
                    "We have blocked all requests from this device due to unusual activity.")));
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1000000));
        sent.put(verificationId, new String[]{phoneNumber, code});
        Log.i("PhoneAuthProvider", "SMS to " + phoneNumber + ": " + code);
        main.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
