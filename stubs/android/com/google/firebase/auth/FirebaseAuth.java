/*
 * Stand-in for Firebase Auth (com.google.firebase.auth, a sign-in service that is not served):
 * signs in with a phone credential when its code is the one PhoneAuthProvider issued for that
 * verification id, else fails with FirebaseAuthInvalidCredentialsException.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        // Codes here never expire, unlike Firebase's.
        String issued = PhoneAuthProvider.issuedCodes.get(credential.verificationId);
        if (issued != null && issued.equals(credential.getSmsCode())) {
            return Tasks.forResult(new AuthResult() { });
        }
        return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The verification code is invalid."));
    }
}
