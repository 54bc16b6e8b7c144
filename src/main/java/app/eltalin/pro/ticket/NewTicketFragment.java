/*
 * Collects a ticket title and message, checks that both are filled, and posts them as form fields
 * through RequestManager's Volley queue, passing the result to the host activity through
 * NewTicketListener. formParams is shared state: setUserName adds a "user" entry and marks a
 * submission as pending, onCreateView sends that pending submission once the views exist, and
 * attemptSubmit clears the map before submitTicket fills in title and message. Volley reads the
 * same map through getParams when it builds the request body. While a request runs, the inputs and
 * the create button are locked and the progress bar shows; both response paths undo this.
 */
package app.eltalin.pro.ticket;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.eltalin.pro.R;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.UserDataPrefs;
import app.eltalin.pro.inc.database.EltaLinDatabase;
import app.eltalin.pro.ticket.model.TicketContact;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link NewTicketFragment.NewTicketListener} interface
 * to handle interaction events.
 * Use the {@link NewTicketFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NewTicketFragment extends Fragment {

    private EditText messageInput;
    private EditText titleInput;
    /**
     * Set in onAttach and cleared in onDetach; the response callbacks check it for null before
     * reporting.
     */
    private NewTicketListener listener;
    private MaterialButton createButton;

    private ProgressBar progressBar;
    private String loginKey;
    /**
     * getParams returns this map instance itself, so whatever it holds when Volley builds the body
     * is what gets posted.
     */
    private final HashMap<String, String> formParams = new HashMap<>();
    /**
     * Set by setUserName and cleared at the start of submitTicket, so onCreateView sends a pending
     * submission at most once.
     */
    private boolean submitPending = false;


    public static NewTicketFragment newInstance(String loginKey) {
        NewTicketFragment fragment = new NewTicketFragment();
        Bundle args = new Bundle();
        args.putString("loginKey", loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            loginKey = getArguments().getString("loginKey");
        }

        // onAttach runs before onCreate and throws unless the host implements NewTicketListener,
        // so listener is set by this point.
        listener.setTitle(getResources().getString(R.string.action_new_ticket));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_new_ticket, container, false);
        titleInput = view.findViewById(R.id.title);
        messageInput = view.findViewById(R.id.message);
        createButton = view.findViewById(R.id.createTicket);
        progressBar = view.findViewById(R.id.progress);

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSubmit();
            }
        });


        setLoading(false);

        // The views are only bound at this point, so a submission requested through setUserName
        // earlier waits until here.
        if (submitPending) {
            submitTicket();
        }

        return view;
    }

    /**
     * Only the progress bar changes here; locking the inputs and the button is done by the submit
     * and response code.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NewTicketListener) {
            listener = (NewTicketListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void submitTicket() {

        setLoading(true);
        // Clearing the flag first keeps a later onCreateView from sending the same request again.
        submitPending = false;
        // Inputs are locked while the request is in flight and unlocked in both response paths,
        // for touch too.
        titleInput.setFocusable(false);
        messageInput.setFocusable(false);


        String title = titleInput.getText().toString();
        String message = messageInput.getText().toString();

        final TicketContact contact = new TicketContact();
        contact.setTitle(title);
        UserDataPrefs userDataPrefs = new UserDataPrefs(getContext());

        // The stored username with every "HC" removed becomes the ticket's user id.
        contact.setUserId(userDataPrefs.getUsername().replace("HC", ""));
        // Milliseconds divided by 1000 with integer division, so 5,500 ms becomes 5 seconds.
        final long tsLong = System.currentTimeMillis() / 1000;
        contact.setCreatedAt(String.valueOf(tsLong));

        // These puts come after attemptSubmit's clear, so a button submission carries only title
        // and message, while a pending submission keeps its "user" entry.
        formParams.put("title", title);
        formParams.put("message", message);


        String AJAX_URL = "https://support-api.example/ajax/ticket.php?action=create&__nonce=YOUR_NONCE_HERE&loginKey=" + loginKey;
        final RequestManager requestManager = RequestManager.getInstance(getContext());

        // getParams is overridden below so that this POST sends formParams as its form body.
        StringRequest postRequest = new StringRequest(Request.Method.POST, AJAX_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setLoading(false);
                        titleInput.setFocusableInTouchMode(true);
                        messageInput.setFocusableInTouchMode(true);

                        Log.d("NEW_TICKET_FRAGMENT", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getInt throws if "status" is missing or not a number; the catch
                            // below only logs it.
                            final int status = jsonObject.getInt("status");

                            if (listener == null) {
                                // The screen was left while the request ran.
                            } else if (status == 200) {
                                Log.d("My Firebase", "New Ticked Created:" + response);

                                // The "data" field is handed to the host as the new ticket's id.
                                listener.onTicketCreated(jsonObject.getString("data"));

                            } else {
                                // Each entry of "err" reaches onError separately, so two errors
                                // give two calls; a missing "err" array throws and is only logged.
                                JSONArray errors = jsonObject.getJSONArray("err");
                                for (int i = 0; i < errors.length(); i++) {
                                    listener.onError(errors.getString(i));
                                }
                            }


                        } catch (Exception e) {
                            Log.d("NEW_TICKET_FRAGMENT", "error", e);
                            e.printStackTrace();
                        }
                        // These run after the try and catch, so the button comes back on success,
                        // on server-reported errors and on unreadable responses alike.
                        createButton.setFocusable(true);
                        createButton.setClickable(true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setLoading(false);
                        titleInput.setFocusableInTouchMode(true);
                        messageInput.setFocusableInTouchMode(true);

                        createButton.setFocusable(true);
                        createButton.setClickable(true);
                        // Every Volley failure, including server error codes, is reported as no
                        // internet connection, while the screen is still shown.
                        if (listener != null) {
                            listener.onError(createButton.getResources().getString(R.string.error_no_internet_connection));
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                return formParams;
            }
        };

        requestManager.addToRequestQueue(postRequest);

    }

    private void attemptSubmit() {
        // Validation stops at the first empty field, so at most one error is shown per attempt.
        boolean cancel = !validateInputs();
        if (!cancel) {
            EltaLinDatabase repository = new EltaLinDatabase(getContext());
            // The button stays disabled until one of the response paths re-enables it, so a second
            // tap cannot queue a duplicate request.
            createButton.setFocusable(false);
            createButton.setClickable(false);
            formParams.clear();
            submitTicket();
        }
    }

    /**
     * Can be called before the views exist; the request itself is sent from onCreateView once
     * submitPending is seen.
     */
    public void setUserName(String username) {
        formParams.put("user", username);
        submitPending = true;
    }

    private boolean validateInputs() {


        // The title is checked first, so with both fields empty only the title shows the required
        // error and takes focus.
        if (TextUtils.isEmpty(titleInput.getText().toString())) {
            titleInput.setError(getResources().getString(R.string.error_field_required));
            titleInput.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(messageInput.getText().toString())) {
            messageInput.setError(getResources().getString(R.string.error_field_required));
            messageInput.requestFocus();
            return false;
        }


        return true;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface NewTicketListener {
        /**
         * Receives the "data" string from a status-200 response.
         */
        void onTicketCreated(String ticketId);
        /**
         * Called once per server error string, or with the no-connection text for any Volley
         * failure.
         */
        void onError(String error);

        void setTitle(String title);
    }
}
