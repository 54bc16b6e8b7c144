/*
 * Runs a two-step phone check on one screen: the user enters a number, Firebase phone auth sends
 * an SMS code, and the typed or auto-retrieved code signs the user in. A successful sign-in then
 * posts the verified number to the backend. showOtpStep swaps the phone and code panels:
 * sendVerificationCode moves forward and a verification failure moves back. The verification
 * callbacks store the verification id and resend token that verifyOtpCode and later resends depend
 * on, so a code can only be checked after onCodeSent has run. A successful profile post saves the
 * number locally and opens either the sponsor screen or the main screen.
 */
package app.eltalin.pro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.chaos.view.PinView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.hbb20.CountryCodePicker;
import app.eltalin.pro.inc.LoginManager;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.UserDataPrefs;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PhoneVerification extends AppCompatActivity {

    /**
     * The picker is bound to phoneNumberField, so it supplies the full number used for validation,
     * for the Firebase request and for the profile post.
     */
    CountryCodePicker countryCodePicker;
    PinView otpView;
    TextView verifyPhoneNumberText;
    TextView resendCodeButton, codeTextInfo;
    TextView messageText;

    LoginManager sessionHelper;
    UserDataPrefs userPrefs;

    LinearLayout phoneContainer, otpContainer;
    EditText phoneNumberField;

    // Firebase section
    private FirebaseAuth auth;
    /**
     * Set false on every countdown tick and true only when the countdown finishes. onResendClicked
     * ignores taps while it is false, and it starts false, so a resend tap before any code has
     * been sent does nothing.
     */
    private boolean resendAllowed = false;
    /**
     * Null until the first onCodeSent. Once set, sendVerificationCode passes it so that Firebase
     * handles the next request as a resend.
     */
    PhoneAuthProvider.ForceResendingToken resendToken;
    /**
     * Set by onCodeSent. While it is null, verifyOtpCode returns without building a credential.
     */
    String verificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_verification);

        auth = FirebaseAuth.getInstance();
        sessionHelper = new LoginManager(this);
        userPrefs = new UserDataPrefs(this);

        phoneContainer = findViewById(R.id.phoneContainer);
        otpContainer = findViewById(R.id.otpContainer);

        TextView welcomeText = findViewById(R.id.welcomeText);
        welcomeText.setText("Welcome " + userPrefs.getName());

        otpView = findViewById(R.id.otp);
        otpView.setAnimationEnable(true);
        otpView.setLineColor(getResources().getColor(R.color.colorPrimary));

        countryCodePicker = findViewById(R.id.ccp);
        phoneNumberField = findViewById(R.id.phoneNumber);

        // Registering the field lets the picker join the selected country code with the typed
        // digits. Auto formatting is off, so the field keeps the raw digits, and the stored phone
        // is then loaded into the picker as a prefill.
        countryCodePicker.registerCarrierNumberEditText(phoneNumberField);
        countryCodePicker.setNumberAutoFormattingEnabled(false);
        countryCodePicker.setFullNumber(userPrefs.getPhone());

        // Define Listeners.
        phoneNumberField.setOnEditorActionListener((v, actionId, event) -> onPhoneEditorAction(v, actionId, event));
        // Unlike the phone listener, this one returns false even after submitting the code, so the
        // event is not consumed.
        otpView.setOnEditorActionListener((v, actionId, event) -> onOtpEditorAction(v, actionId, event));

        messageText = findViewById(R.id.message);
        resendCodeButton = findViewById(R.id.resendCodeButton);
        codeTextInfo = findViewById(R.id.codeTextInfo);
        verifyPhoneNumberText = findViewById(R.id.verifyPhoneNumberText);

        MaterialCardView materialCardView = findViewById(R.id.verifyPhoneNumber);

        materialCardView.setOnClickListener(view -> onVerifyClicked(view));

        MaterialCardView submitPhone = findViewById(R.id.submitPhoneNumber);

        // The submit card and the keyboard actions on the phone field both lead to
        // sendVerificationCode.
        submitPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerificationCode();
            }
        });

        // Terms of service text
        TextView sponsorText = findViewById(R.id.sponsor_tos);
        // The verify button's label string fills the format argument of the terms text.
        sponsorText.setText(getString(R.string.fui_sms_terms_of_service, getString(R.string.fui_verify_phone_number)));

        resendCodeButton.setOnClickListener(view -> onResendClicked(view));

        // Starts on the phone step: the phone panel fades in from zero alpha and the code panel
        // stays hidden.
        showOtpStep(false);

        playIntroAnimation();

    }

    /**
     * Phone number field editor action listener.
     */
    private boolean onPhoneEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any of four IME actions, or a hardware Enter key-down, submits the number and consumes
        // the event. An Enter key-up falls through and returns false, so one key press sends only
        // once.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_SEND
                || (event != null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            sendVerificationCode();
            return true;
        }

        return false;
    }

    /**
     * Otp editor action listener.
     */
    private boolean onOtpEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the DONE action or an Enter key-down submits. Other actions pass through untouched.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            verifyOtpCode(otpView.getText().toString());
        }

        return false;
    }

    /**
     * Verify button listener.
     */
    private void onVerifyClicked(View view) {
        // Follows the same path as the keyboard action: an empty code or a missing verification id
        // makes verifyOtpCode return without a request.
        verifyOtpCode(otpView.getText().toString());
    }

    /**
     * Resend button listener.
     */
    private void onResendClicked(View view) {

        // Taps during the countdown are ignored without feedback. After it finishes,
        // sendVerificationCode runs with the stored resendToken.
        if (resendAllowed)
            sendVerificationCode();
    }

    /**
     * Slides the logo in from 1000 px to the right to its laid-out position over 500 ms. Over 1000
     * ms it moves the lower color of the container's vertical gradient from GradientPrimaryDark to
     * GradientPrimary, while the top color stays GradientPrimaryDark.
     */
    public void playIntroAnimation() {
        ImageView imageView = findViewById(R.id.logo);
        imageView.setTranslationX(1000);

        ObjectAnimator animator = ObjectAnimator.ofFloat(imageView, "translationX", 0);
        animator.setDuration(500);
        animator.start();

        final ScrollView scrollView = findViewById(R.id.container);
        /** Animating the Scrollview background **/
        final ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                getResources().getColor(R.color.GradientPrimaryDark),
                getResources().getColor(R.color.GradientPrimary));

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                try {

                    // A new drawable is built each frame: the top color is fixed and the bottom
                    // takes the evaluator's interpolated ARGB value, so the first frame is one
                    // flat color.
                    GradientDrawable gradientDrawable = new GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{getResources().getColor(R.color.GradientPrimaryDark), (Integer) valueAnimator.getAnimatedValue()});
                    gradientDrawable.setCornerRadius(0f);
                    scrollView.setBackground(gradientDrawable);

                } catch (Exception e) {
                    e.printStackTrace();
                    // If building or setting the background throws, the animation is canceled so
                    // the same failure does not repeat on every later frame.
                    valueAnimator.cancel();
                }

            }
        });
        valueAnimator.setDuration(1000);
        valueAnimator.start();
    }

    /**
     * Errors are shown in colorError and other messages in colorPrimary. An empty string with
     * false clears the line, as sendVerificationCode does before each attempt.
     */
    private void showMessage(String message, boolean error) {
        messageText.setText(message);
        if (error) {
            messageText.setTextColor(getResources().getColor(R.color.colorError));
        } else {
            messageText.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Posts the verified full number and ISO country code, authenticated by the login key in the
     * query string. The stored phone is updated only in the success callback. An error response
     * replaces the processing message with the server error.
     */
    private void sendProfileRequest() {

        showMessage(getString(R.string.prompt_processing), false);

        // The session's login key goes in the query string, while the phone and country go as POST
        // form fields through getParams.
        String url = "https://app-backend.example/ajax/profile.php?__nonce=YOUR_NONCE&loginKey=" + sessionHelper.getLoginKey();

        final Map<String, String> params = new HashMap<>();
        // Sends the full number with a leading plus, for example "+15550100" for code 1 and digits
        // 5550100, together with the picker's country name code.
        params.put("phone", countryCodePicker.getFullNumberWithPlus());
        params.put("country", countryCodePicker.getSelectedCountryNameCode());

        Log.d("PhoneVerification_log", params.toString());

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d("PhoneVerification_log", response);

                        // The number is saved from the picker when the response arrives. The body
                        // is only logged, not inspected, so any response Volley delivers as
                        // success counts as success.
                        userPrefs.setPhone(countryCodePicker.getFullNumberWithPlus());

                        Intent i;

                        // An empty or missing sponsor sends the user to UpdateSponsor first, and
                        // finish() removes this screen from the back stack either way.
                        if (TextUtils.isEmpty(userPrefs.getSponsor())) {
                            i = new Intent(PhoneVerification.this, UpdateSponsor.class);
                        } else {
                            i = new Intent(PhoneVerification.this, MainActivity.class);
                        }

                        startActivity(i);
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only the message changes, so the screen stays on the code step.
                        showMessage(getString(R.string.error_server), true);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        // Adding request to request queue
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    private void verifyOtpCode(String code) {
        // Clears the error color left by a previous wrong code before each attempt.
        otpView.setLineColor(getResources().getColor(R.color.colorPrimary));

        // A null verificationId means no code has been sent, so a typed code cannot be checked.
        // The button shows the verifying label while the sign-in runs.
        if (verificationId != null && !TextUtils.isEmpty(code)) {
            setVerifyButtonLabel(false);
            signInWithCredential(PhoneAuthProvider.getCredential(verificationId, code));
        }
    }

    private void signInWithCredential(PhoneAuthCredential credential) {
        auth.signInWithCredential(credential).addOnCompleteListener(this,
                new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> i) {

                        // Both branches restore the idle button label. On success, control passes
                        // to the backend post. On failure, the PIN view and the message show the
                        // incorrect-code text, and verificationId is kept so another code can be
                        // tried.
                        if (i.isSuccessful()) {
                            setVerifyButtonLabel(true);

                            sendProfileRequest();
                        } else {

                            setVerifyButtonLabel(true);
                            otpView.setError(getString(R.string.fui_incorrect_code_dialog_body));
                            otpView.setLineColor(getResources().getColor(R.color.colorError));
                            showMessage(getString(R.string.fui_incorrect_code_dialog_body), true);
                        }
                    }
                });
    }

    /**
     * true shows the idle verify label and false shows the in-progress label.
     */
    private void setVerifyButtonLabel(boolean label) {
        if (label) {
            verifyPhoneNumberText.setText(getString(R.string.fui_verify_phone_number));
        } else {
            verifyPhoneNumberText.setText(getString(R.string.fui_verifying));
        }
    }

    /**
     * sendVerificationCode registers these callbacks together with this activity, and they drive
     * the code step.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
            Log.d("PhoneVerification_log", "onVerificationCompleted:" + credential);

            // When the code was retrieved automatically it is put into the PIN view and sent
            // through the same path as manual entry. Without a code (instant verification) the
            // credential itself signs in.
            String code = credential.getSmsCode();
            if (code != null) {
                otpView.setText(code);
                verifyOtpCode(code);
            } else {
                signInWithCredential(credential);
            }
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            Log.w("PhoneVerification_log", "onVerificationFailed", e);

            // A failure returns to the phone step. The server error is shown first, and is then
            // replaced by the session-expired or quota message when the exception is of that type.
            showOtpStep(false);

            showMessage(getString(R.string.error_server), true);
            e.printStackTrace();

            if (e instanceof FirebaseAuthInvalidCredentialsException) {
                showMessage(getString(R.string.fui_error_session_expired), true);
            } else if (e instanceof FirebaseTooManyRequestsException) {
                showMessage(getString(R.string.fui_error_quota_exceeded), true);
            }
        }

        @Override
        public void onCodeSent(String verId, PhoneAuthProvider.ForceResendingToken token) {
            Log.d("PhoneVerification_log", "onCodeSent:" + verId);
            Log.d("PhoneVerification_log", "Phone Number: " + countryCodePicker.getFullNumberWithPlus());

            // Storing the id enables verifyOtpCode, and the token is reused by the next
            // sendVerificationCode.
            verificationId = verId;
            resendToken = token;

            // Start 60 seconds resend timer.
            startResendCountdown();
        }
    };

    /**
     * Called from onCodeSent. It shows the resend button, which sendVerificationCode hid, and
     * starts the countdown that gates onResendClicked.
     */
    void startResendCountdown() {
        // reset the otp field.
        otpView.setLineColor(getResources().getColor(R.color.colorPrimary));

        // Make Resend Button Visible.
        resendCodeButton.setVisibility(View.VISIBLE);

        // Runs 60000 ms in total with a tick every 1000 ms. The label shows whole seconds left
        // because integer division drops the fraction, so 45500 ms shows 45.
        new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                resendAllowed = false;
                resendCodeButton.setText(getString(R.string.fui_resend_code_in, millisUntilFinished / 1000));
                resendCodeButton.setTextColor(getResources().getColor(R.color.colorDark));
            }

            public void onFinish() {
                // This is the only place resend is enabled. The error color marks the button as
                // active again.
                resendAllowed = true;
                resendCodeButton.setTextColor(getResources().getColor(R.color.colorError));
                resendCodeButton.setText(getString(R.string.fui_resend_code));
            }

        }.start();
    }

    /**
     * Clears the old message, then either marks the phone field as invalid or asks Firebase for a
     * code and moves to the code step.
     */
    void sendVerificationCode() {
        showMessage("", false);

        // The picker checks its selected country together with the field's digits, and an invalid
        // number never reaches Firebase.
        if (countryCodePicker.isValidFullNumber()) {
            codeTextInfo.setText(getString(R.string.fui_enter_confirmation_code, countryCodePicker.getFullNumberWithPlus()));

            // Stays hidden until onCodeSent starts the countdown and shows it again.
            resendCodeButton.setVisibility(View.GONE);

            // Without a token this is a first request. With one, Firebase is asked to resend to
            // the number. The 60-second timeout matches the length of the resend countdown.
            if (resendToken == null) {

                PhoneAuthProvider.getInstance().verifyPhoneNumber(
                        countryCodePicker.getFullNumberWithPlus(),
                        60,
                        TimeUnit.SECONDS,
                        this,
                        verificationCallbacks);

            } else {

                PhoneAuthProvider.getInstance().verifyPhoneNumber(
                        countryCodePicker.getFullNumberWithPlus(),
                        60,
                        TimeUnit.SECONDS,
                        this,
                        verificationCallbacks,
                        resendToken);
            }

            // The code panel appears at once, before Firebase answers. onVerificationFailed
            // switches back to the phone panel.
            showOtpStep(true);

        } else {
            phoneNumberField.setError(getString(R.string.fui_invalid_phone_number));
        }
    }

    /**
     * Both panels are first set to alpha 0 and GONE, then only the target panel is made visible
     * and faded in over 500 ms. The other panel's fade starts at alpha 0 and its end listener sets
     * GONE again. Setting a null listener on the shown panel drops any GONE-setting listener left
     * from an earlier call.
     */
    void showOtpStep(boolean show) {
        otpContainer.setAlpha(0.0f);
        phoneContainer.setAlpha(0.0f);

        otpContainer.setVisibility(View.GONE);
        phoneContainer.setVisibility(View.GONE);

        if (show) {
            otpContainer.setVisibility(View.VISIBLE);
            otpContainer.animate().alpha(1.0f).setDuration(500).setListener(null);

            phoneContainer.animate()
                    .alpha(0.0f)
                    .setDuration(500)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            phoneContainer.setVisibility(View.GONE);
                        }
                    });
        } else {
            phoneContainer.setVisibility(View.VISIBLE);
            phoneContainer.animate().alpha(1.0f).setDuration(500).setListener(null);

            otpContainer.animate()
                    .alpha(0.0f)
                    .setDuration(500)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            otpContainer.setVisibility(View.GONE);
                        }
                    });
        }
    }
}
