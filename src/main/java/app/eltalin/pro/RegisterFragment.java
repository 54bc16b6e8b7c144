package app.eltalin.pro;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.eltalin.pro.inc.AppUtils;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.WelcomePrefs;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up form. The sponsor comes from the "sponsor" argument (a referral link) or from the one
 * stored in WelcomePrefs. A successful sign-up hands the credentials to the host, which logs in.
 */
public class RegisterFragment extends Fragment {
    private OnFragmentInteractionListener listener;
    private TextInputEditText nameInput, emailInput, passwordInput, sponsorInput;
    private View progressView;
    private View formView;

    public RegisterFragment() { }

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        nameInput = view.findViewById(R.id.name);
        emailInput = view.findViewById(R.id.email);
        passwordInput = view.findViewById(R.id.password);
        sponsorInput = view.findViewById(R.id.sponsor);
        formView = view.findViewById(R.id.form);
        progressView = view.findViewById(R.id.progress);
        view.findViewById(R.id.register_button).setOnClickListener(v -> attemptRegister());
        view.findViewById(R.id.loginLink).setOnClickListener(v -> listener.openUrl(Uri.parse("https://rewards.example/login.php")));
        return view;
    }

    /** Fills the sponsor after the restored view state, which would otherwise write over it. */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        String sponsor = getArguments() != null ? getArguments().getString("sponsor") : null;
        sponsorInput.setText(TextUtils.isEmpty(sponsor) ? new WelcomePrefs(getContext()).getSponsor() : sponsor);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void attemptRegister() {
        String name = nameInput.getText().toString();
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();
        View focusView = null;
        if (!AppUtils.hasMinLength(password)) {
            passwordInput.setError(getString(TextUtils.isEmpty(password) ? R.string.error_field_required : R.string.error_invalid_password));
            focusView = passwordInput;
        }
        if (!AppUtils.isEmail(email)) {
            emailInput.setError(getString(TextUtils.isEmpty(email) ? R.string.error_field_required : R.string.error_invalid_email));
            focusView = emailInput;
        }
        if (TextUtils.isEmpty(name)) {
            nameInput.setError(getString(R.string.error_field_required));
            focusView = nameInput;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }
        showProgress(true);
        final Map<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("email", email);
        params.put("password", password);
        params.put("sponsor", sponsorInput.getText().toString());
        params.put("trackId", new WelcomePrefs(getContext()).getTrackId());
        params.put("deviceId", Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        RequestManager.getInstance(getContext()).addToRequestQueue(new StringRequest(Request.Method.POST, "https://rewards.example/ajax/login.php?action=register&__nonce=YOUR_API_NONCE", response -> {
            showProgress(false);
            try {
                JSONObject jObj = new JSONObject(response);
                if (jObj.getInt("status") == 200) {
                    if (listener != null) {
                        listener.onRegistered(email, password);
                    }
                } else {
                    JSONArray errors = jObj.getJSONArray("err");
                    StringBuilder text = new StringBuilder();
                    for (int i = 0; i < errors.length(); i++) {
                        text.append(i == 0 ? "" : "\n").append(errors.getString(i));
                    }
                    showError(text.toString());
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        }, error -> {
            showProgress(false);
            Crashlytics.logException(error);
            showError(getString(R.string.error_no_internet_connection));
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
    }

    private void showProgress(boolean show) {
        if (AppUtils.isActivityFinishing(getContext())) {
            return;
        }
        formView.setVisibility(show ? View.GONE : View.VISIBLE);
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showError(String error) {
        if (AppUtils.isActivityFinishing(getContext())) {
            return;
        }
        Snackbar snackbar = Snackbar.make(emailInput, error, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorError));
        snackbar.show();
    }

    public interface OnFragmentInteractionListener {
        void onRegistered(String email, String password);

        void openUrl(Uri uri);
    }
}
