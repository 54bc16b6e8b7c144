/*
 * Stand-in for Firebase Auth's sign-in result (see FirebaseAuth); the app reads nothing from it.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
