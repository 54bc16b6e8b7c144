/*
 * Shows a list of people fetched from the backend for a login key: the referred users by default,
 * or the sponsor when the type is "sponsor". A new view shows a progress bar, sends a POST request
 * and, on reply, hides the progress. It then parses the users into a new ReferralAdapter and shows
 * their total. Request and parse failures go to Crashlytics and the debug log, and the progress
 * bar is still hidden on a request error. The column-count argument decides between a list and a
 * grid.
 */
package app.eltalin.pro.referral;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.R;
import app.eltalin.pro.inc.AppUtils;
import app.eltalin.pro.inc.RequestManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of referred users.
 */
public class ReferralListFragment extends Fragment {


    private String loginKey;
    private String type;
    /**
     * Defaults to 1 when no arguments are set; when arguments exist but lack the key, getInt gives
     * 0.
     */
    private int columnCount = 1;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    private TextView totalView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ReferralListFragment() {
    }

    @SuppressWarnings("unused")
    public static ReferralListFragment newInstance(String LoginKey, String type, int columnCount) {
        ReferralListFragment fragment = new ReferralListFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        args.putString("loginKey", LoginKey);
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
            loginKey = getArguments().getString("loginKey");
            type = getArguments().getString("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_directteam_list, container, false);

        Context context = view.getContext();
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.list);
        // A count of 1 or less, including 0, gives a vertical list. A count such as 3 gives a grid
        // of three columns.
        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }

        totalView = view.findViewById(R.id.total);

        // The progress state is set before the request goes out, so the list stays hidden until a
        // response or error arrives.
        showProgress(true);
        // The request starts with each new view, once the views that showProgress and
        // showReferrals use are set, so a view recreated from the back stack loads again.
        loadReferrals();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    private void loadReferrals() {
        String url = "https://app-backend.example/ajax/referrals_new.php?__nonce=YOUR_NONCE&loginKey=" + loginKey;
        // The type must not be null, because switching on a null String throws
        // NullPointerException. Any value other than "sponsor" keeps the referrals URL.
        switch (type) {
            case "sponsor":
                url = "https://app-backend.example/ajax/sponsor.php?__nonce=YOUR_NONCE&loginKey=" + loginKey;
                break;
        }
        // The map stays empty, so the POST body is empty and the login key reaches the server only
        // in the query string.
        Map<String, String> params = new HashMap<>();

        // the login key is left out of the log
        Log.d("REFERRAL_FRAGMENT", url.substring(0, url.indexOf("&loginKey=")));

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("REFERRAL_FRAGMENT", response);

                        // Progress is hidden before parsing, so the list area reappears even if
                        // parsing then fails.
                        showProgress(false);
                        showReferrals(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Request errors are reported to Crashlytics; the list and total stay as
                        // they were.
                        Crashlytics.logException(error);

                        Log.d("REFERRAL_FRAGMENT", "error", error);
                        showProgress(false);
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Content-Type is set explicitly to form encoding to match the form body from
                // getParams.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };


        RequestManager.getInstance(getContext()).addToRequestQueue(postRequest);

    }

    /**
     * Only status 200 changes the screen. Every entry must have all five fields, and a missing one
     * throws before the adapter is set, so nothing from that response is shown. For example, four
     * valid entries give total "4" and four rows in a fresh adapter.
     */
    private void showReferrals(String response) {
        ArrayList<ReferralAdapter.ReferralUser> people = new ArrayList<>();
        int count = 0;
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("status") == 200) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String displayName = object.getString("display_name");
                    String username = object.getString("username");
                    String phone = object.getString("phone");
                    String whatsapp = object.getString("whatsapp");
                    String cleanUsername = object.getString("username_clean");
                    ReferralAdapter.ReferralUser user = new ReferralAdapter.ReferralUser(displayName, username, phone, whatsapp);
                    user.setCleanUsername(cleanUsername);

                    people.add(user);
                    ++count;

                }
                // count always equals people.size(); the number is turned into text by
                // concatenating it with an empty string.
                totalView.setText(count + "");
                ReferralAdapter referralAdapter = new ReferralAdapter(getContext(), people);
                recyclerView.setAdapter(referralAdapter);

                Log.d("REFERRAL_FRAGMENT", "count=" + 0);


            }
        } catch (JSONException e) {
            Crashlytics.logException(e);

            Log.d("REFERRAL_FRAGMENT", e.toString());
        }
    }


    /**
     * Returns early when AppUtils.isActivityFinishing reports true for the context. Otherwise it
     * cross-fades the list and the progress bar over the system short animation time. Each
     * visibility is set at once and again when its fade ends. Any exception is printed and
     * swallowed.
     */
    private void showProgress(final boolean show) {
        try {
            if (AppUtils.isActivityFinishing(getContext())) return;
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // config_shortAnimTime is a framework resource, so the fade length follows the
                // platform default.
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
                recyclerView.animate().setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                progressBar.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                // The ViewPropertyAnimator APIs are not available, so simply show
                // and hide the relevant UI components.
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
