/*
 * Signs a user in from an email and password form and, on success, stores the returned profile and
 * passes the dashboard address to the host activity. Credentials come either from fragment
 * arguments or from the saved email. When both arguments are present, a login starts automatically
 * once the view exists. attemptLogin validates the fields, swaps the form for a progress view and
 * calls performLogin. Its POST response either saves the login key and profile fields and
 * navigates, or shows each server error. The host must implement OnFragmentInteractionListener,
 * which onAttach enforces and onDetach clears.
 */
package app.eltalin.pro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.eltalin.pro.inc.AppUtils;
import app.eltalin.pro.inc.LoginManager;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.UserDataPrefs;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
    private static final String[] sampleCredentials = {"foo@example.com:hello", "bar@example.com:world"};
    RequestQueue requestQueue;
    private final String logTag = "LOGIN_FRAGMENT_DEBUG";
    /**
     * Set in onAttach and set back to null in onDetach, so it is null whenever the fragment is
     * detached.
     */
    private OnFragmentInteractionListener listener;
    private TextInputEditText emailInput, passwordInput;
    private View progressView;
    private View formView;
    /**
     * Filled from the arguments in onCreate; without arguments only the email is read and the
     * password stays null.
     */
    private String initialEmail;
    private String initialPassword;

    public LoginFragment() { }

    /**
     * Stores the credentials under the argument keys that onCreate reads back; passing both
     * non-empty makes onCreateView start a login straight away.
     */
    public static LoginFragment newInstance(String email, String password) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("param1", email);
        args.putString("param2", password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.initialEmail = getArguments().getString("param1");
            this.initialPassword = getArguments().getString("param2");
        } else {
            // Without arguments the password stays null, so the automatic login in onCreateView
            // does not run.
            UserDataPrefs userDataPrefs = new UserDataPrefs(getContext());
            this.initialEmail = userDataPrefs.getEmail();
        }
        this.requestQueue = Volley.newRequestQueue(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // On KitKat and later, layout changes made in the container before the next frame are
        // animated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition(container);
        }
        this.emailInput = view.findViewById(R.id.email);
        this.passwordInput = view.findViewById(R.id.password);
        // Only the done action and the enter key trigger a login attempt; every other action is
        // passed on.
        this.passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id != EditorInfo.IME_ACTION_DONE && id != EditorInfo.IME_NULL) {
                    return false;
                }
                LoginFragment.this.attemptLogin();
                return true;
            }
        });
        view.findViewById(R.id.email_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginFragment.this.attemptLogin();
            }
        });
        this.formView = view.findViewById(R.id.email_login_form);
        this.progressView = view.findViewById(R.id.login_progress);
        view.findViewById(R.id.resetPasswordButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginFragment.this.listener.openUrl(Uri.parse("https://rewards.example/login.php?action=password"));
            }
        });
        // Both values must be non-empty. The fields are filled first because attemptLogin reads
        // its input from them, not from the stored strings.
        if (!TextUtils.isEmpty(this.initialEmail) && !TextUtils.isEmpty(this.initialPassword)) {
            this.emailInput.setText(this.initialEmail);
            this.passwordInput.setText(this.initialPassword);
            attemptLogin();
        }
        animateIntro(view);
        return view;
    }

    /**
     * Slides the logo in from 1000 pixels to the right over 500 ms. Over 1000 ms it also moves the
     * bottom colour of a top-to-bottom gradient from the dark to the primary colour while the top
     * stays dark. Each frame builds a new GradientDrawable; if that fails, the colour animation is
     * cancelled.
     */
    public void animateIntro(View view) {
        ImageView title = view.findViewById(R.id.logo);
        title.setTranslationX(1000f);
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(title, "translationX", 0f);
        objectAnimator.setDuration(500);
        objectAnimator.start();
        final ScrollView container = view.findViewById(R.id.container);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.GradientPrimaryDark),
                getResources().getColor(R.color.GradientPrimary));
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                try {
                    GradientDrawable backgroundGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{getResources().getColor(R.color.GradientPrimaryDark), (int) animator.getAnimatedValue()});
                    backgroundGradient.setCornerRadius(0f);
                    container.setBackground(backgroundGradient);
                } catch (Exception e) {
                    e.printStackTrace();
                    colorAnimation.cancel();
                }
            }
        });
        colorAnimation.setDuration(1000);
        colorAnimation.start();
    }

    /**
     * A response that arrives after detaching finds the listener null and does not navigate.
     */
    private void navigateToDashboard() {
        if (this.listener != null) {
            this.listener.openUrl(Uri.parse("https://rewards.example/dashboard/"));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host cannot open URLs, instead of later inside a click
        // handler.
        if (context instanceof OnFragmentInteractionListener) {
            this.listener = (OnFragmentInteractionListener) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Errors are cleared first, so a field that is now valid loses its old message. Because the
     * email checks run after the password check, the email field gets focus when both fail.
     */
    private void attemptLogin() {
        this.emailInput.setError(null);
        this.passwordInput.setError(null);
        String email = this.emailInput.getText().toString();
        String password = this.passwordInput.getText().toString();
        boolean cancel = false;
        View focusView = null;
        // An empty password passes this check; only a non-empty one that AppUtils.hasMinLength
        // rejects is flagged.
        if (!(TextUtils.isEmpty(password) || AppUtils.hasMinLength(password))) {
            this.passwordInput.setError(getString(R.string.error_invalid_password));
            focusView = this.passwordInput;
            cancel = true;
        }
        if (TextUtils.isEmpty(email)) {
            this.emailInput.setError(getString(R.string.error_field_required));
            focusView = this.emailInput;
            cancel = true;
        } else if (!AppUtils.isEmail(email) && email.length() < 5) {
            this.emailInput.setError(getString(R.string.error_invalid_email));
            focusView = this.emailInput;
            cancel = true;
        }
        // focusView is non-null here, because every branch that sets cancel also sets it.
        if (cancel) {
            focusView.requestFocus();
        } else {
            showProgress(true);
            performLogin(email, password);
        }
    }

    /**
     * Cross-fades the form and the progress view over the platform short animation time, setting
     * visibility before the fade and again in each end listener. Does nothing when AppUtils
     * reports the activity finishing. Any exception is printed and ignored, since this also runs
     * from network callbacks.
     */
    private void showProgress(final boolean show) {
        try {
            if (AppUtils.isActivityFinishing(getContext())) {
                return;
            }
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            this.formView.setVisibility(show ? View.GONE : View.VISIBLE);
            this.formView.animate().setDuration(shortAnimTime).alpha(show ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    LoginFragment.this.formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            this.progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            this.progressView.animate().setDuration(shortAnimTime).alpha(show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    LoginFragment.this.progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a long Snackbar on the error colour, anchored to the password field, and moves focus
     * back to that field.
     */
    private void showError(String error) {
        Snackbar snackbar = Snackbar.make(this.passwordInput, error, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(this.passwordInput.getContext(), R.color.colorError));
        snackbar.show();
        this.passwordInput.requestFocus();
    }

    public void performLogin(final String email, final String password) {
        // The device's ANDROID_ID is sent with the credentials as deviceId.
        final String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // getCurrentFocus can return null when no view has focus; the resulting exception is
        // caught, so hiding the keyboard never stops the login.
        try {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Map<String, String> params = new HashMap<>();
        params.put("username", email);
        params.put("password", password);
        params.put("deviceId", androidId);
        // Only the parameter names are logged, not their values.
        Log.d("LOGIN_D", params.keySet().toString());
        // Sends the form as a urlencoded POST through the shared RequestManager queue; getParams
        // and getHeaders below supply the body and its content type.
        RequestManager.getInstance(getContext()).getRequestQueue().add(new StringRequest(Request.Method.POST, "https://rewards-portal.example/ajax/login.php?__nonce=NONCE_PLACEHOLDER", response -> {
            try {
                // Progress is hidden before parsing, so it goes away whether the answer is a
                // success, an error list or unreadable.
                showProgress(false);
                JSONObject jObj = new JSONObject(response);
                // Any status other than 200 is a failure, and each string in the err array is
                // passed to showError in order.
                if (jObj.getInt("status") != 200) {
                    JSONArray errors = jObj.getJSONArray("err");
                    for (int i = 0; i < errors.length(); i++) {
                        String error = errors.getString(i);

                        showError(error);
                    }
                } else {
                    // The login key is saved first. Every later getString throws JSONException if
                    // its field is missing; fields before that point are already stored, the
                    // dashboard is not opened and the server error is shown.
                    new LoginManager(getContext()).login(email, jObj.getString("key"));
                    UserDataPrefs userDataPrefs = new UserDataPrefs(getContext());
                    userDataPrefs.setUsername(jObj.getString("username"));
                    userDataPrefs.setReferralUrl(jObj.getString("referralUrl"));
                    userDataPrefs.setName(jObj.getString("name"));
                    userDataPrefs.setEmail(jObj.getString("email"));
                    userDataPrefs.setPaytm(jObj.getString("paytm"));
                    userDataPrefs.setIfsc(jObj.getString("ifsc"));
                    userDataPrefs.setBank(jObj.getString("bank"));
                    userDataPrefs.setBranch(jObj.getString("branch"));
                    userDataPrefs.setAccountNo(jObj.getString("account"));
                    userDataPrefs.setPayee(jObj.getString("payee"));
                    userDataPrefs.setPan(jObj.getString("pan"));
                    userDataPrefs.setAadhaar(jObj.getString("aadhaar"));
                    userDataPrefs.setGender(jObj.getString("gender"));
                    userDataPrefs.setProfession(jObj.getString("profession"));
                    userDataPrefs.setCountry(jObj.getString("country"));
                    userDataPrefs.setPhone(jObj.getString("phone"));
                    userDataPrefs.setSponsor(jObj.getString("sponsor"));
                    userDataPrefs.setSponsorBonus(jObj.getString("sponsor_bonus"));
                    userDataPrefs.setAvatar(jObj.getString("avatar"));
                    userDataPrefs.setDob(jObj.getString("dob"));

                    navigateToDashboard();
                }
            } catch (JSONException e2) {
                Crashlytics.logException(e2);
                showError(this.passwordInput.getResources().getString(R.string.error_server));
            } catch (NullPointerException ignore) {
            }
        }, error -> {
            // Network and HTTP failures end here: progress is hidden, the error is logged to
            // Crashlytics and a fixed message is shown.
            showProgress(false);
            Crashlytics.logException(error);
            Log.d("LOGIN_D", "error", error);
            showError("Unable to Connect to Server.");
        }) {
            // Returns the map built above, which Volley encodes as the form body.
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        });
    }

    /**
     * Implemented by the host activity; openUrl receives both the password reset address and the
     * dashboard address.
     */
    public interface OnFragmentInteractionListener {
        void openUrl(Uri uri);
    }
}
