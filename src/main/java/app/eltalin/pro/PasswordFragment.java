package app.eltalin.pro;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.eltalin.pro.inc.AppUtils;
import app.eltalin.pro.inc.RequestManager;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to send a password reset link to the typed email, and shows its answer.
 */
public class PasswordFragment extends Fragment {
    private OnFragmentInteractionListener listener;
    private TextInputEditText emailInput;
    private TextView messageText;

    public PasswordFragment() { }

    public static PasswordFragment newInstance() {
        return new PasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password, container, false);
        emailInput = view.findViewById(R.id.email);
        messageText = view.findViewById(R.id.message);
        view.findViewById(R.id.reset_button).setOnClickListener(v -> requestReset());
        view.findViewById(R.id.loginLink).setOnClickListener(v -> listener.openUrl(Uri.parse("https://rewards.example/login.php")));
        return view;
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

    private void requestReset() {
        String email = emailInput.getText().toString();
        if (!AppUtils.isEmail(email)) {
            emailInput.setError(getString(email.isEmpty() ? R.string.error_field_required : R.string.error_invalid_email));
            return;
        }
        final Map<String, String> params = new HashMap<>();
        params.put("email", email);
        RequestManager.getInstance(getContext()).addToRequestQueue(new StringRequest(Request.Method.POST, "https://rewards.example/ajax/login.php?action=password&__nonce=YOUR_API_NONCE", response -> {
            try {
                JSONObject jObj = new JSONObject(response);
                if (jObj.getInt("status") == 200) {
                    messageText.setText(jObj.getString("msg"));
                } else {
                    JSONArray errors = jObj.getJSONArray("err");
                    messageText.setText(errors.getString(0));
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        }, error -> messageText.setText(R.string.error_no_internet_connection)) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
    }

    public interface OnFragmentInteractionListener {
        void openUrl(Uri uri);
    }
}
