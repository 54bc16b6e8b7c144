/*
 * Runs a wallet screen. Each new view restores the saved payment number into its input, sets up an
 * endless carousel of balance cards, embeds an invoice list, shows today's date and requests the
 * balance cards from the backend. A successful card response fills the total and withdraw texts,
 * refills the shared card list and binds the withdraw button. The button either shows a server
 * message or calls withdraw(), which checks the number and posts a redeem request. The host
 * context must implement WalletActionListener, which is checked in onAttach. After the first card
 * load, a two-step tutorial runs until WelcomePrefs records it as shown.
 */
package app.eltalin.pro.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.eltalin.pro.R;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.UserDataPrefs;
import app.eltalin.pro.inc.WelcomePrefs;
import app.eltalin.pro.inc.model.WalletCard;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.InfiniteScrollAdapter;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link WalletFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WalletFragment extends Fragment {

    /**
     * Created anew in every onCreateView; it only supplies the payment number that fills the
     * input.
     */
    private UserDataPrefs walletPrefs;

    /**
     * Read from the arguments in onCreate and appended to every backend URL; it is also passed on
     * to the embedded invoice list.
     */
    private String loginKey;
    private EditText paytmInput;

    private TextView dateView;
    private TextView balanceView;
    private MaterialCardView withdrawButton;
    private TextView withdrawTextView;
    private TextView withdrawBalanceView;
    private TextView withdrawNotesView;

    private final String TAG = "WALLETFAGMENT";

    /**
     * Set in onAttach, which runs before onCreate, so the adapter built in onCreate already
     * receives the host; it is cleared again in onDetach.
     */
    private WalletActionListener listener;

    private DiscreteScrollView cardPager;
    /**
     * Built once per fragment instance and wrapped again for each new view, so the card data
     * outlives view recreation.
     */
    private WalletAdapter cardAdapter;
    /**
     * Shared by reference with cardAdapter; showCards clears and refills this same list so the
     * adapter sees the change after notifyDataSetChanged.
     */
    private ArrayList<WalletCard> cards;
    /**
     * False until showTutorial first runs for this instance, so the tutorial is attempted at most
     * once per fragment, not on every card reload.
     */
    private boolean cardsLoaded;
    private WelcomePrefs tutorialPrefs;

    public WalletFragment() {
        // Required empty public constructor
    }

    /**
     * Keeps the login key in the arguments bundle, so a fragment the system recreates through the
     * empty constructor reads it back in onCreate.
     */
    public static WalletFragment newInstance(String loginKey) {
        WalletFragment fragment = new WalletFragment();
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

        cardsLoaded = false;

        tutorialPrefs = new WelcomePrefs(getContext());

        cards = new ArrayList<>();
        // The adapter gets the listener set during onAttach; card buttons can pass actions to the
        // host through it.
        cardAdapter = new WalletAdapter(cards , listener);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pager_wallet, container, false);
        // The prefs object is needed before the input is filled on the next lines.
        walletPrefs = new UserDataPrefs(getContext());

        paytmInput = view.findViewById(R.id.paytm);
        paytmInput.setText(walletPrefs.getPaytm());

        this.balanceView = view.findViewById(R.id.totalBalance);
        this.dateView = view.findViewById(R.id.date);
        this.withdrawButton = view.findViewById(R.id.withdrawBtn);
        this.withdrawTextView = view.findViewById(R.id.withdrawText);
        this.withdrawBalanceView = view.findViewById(R.id.withdrawBalance);
        this.withdrawNotesView = view.findViewById(R.id.withdrawNotes);

        this.cardPager = view.findViewById(R.id.cardView);
        cardPager.setOverScrollEnabled(true);
        // The wrapper makes the pager loop past both ends; ScaleTransformer with min scale 0.8
        // shrinks cards away from the centre down to 80 percent.
        InfiniteScrollAdapter infiniteAdapter = InfiniteScrollAdapter.wrap(cardAdapter);
        cardPager.setAdapter(infiniteAdapter);
        cardPager.setSlideOnFling(true);
        cardPager.setItemTransformer(new ScaleTransformer.Builder()
                .setMinScale(0.8f)
                .build());

        view.findViewById(R.id.earnBtn).setOnClickListener(v -> onEarnClicked(v));

        // All views are bound before these calls, because loadBalanceCards answers later through
        // callbacks that write straight into them.
        showInvoiceFragment();
        updateDate();
        loadBalanceCards();

        return view;
    }

    private void onEarnClicked(View v) {
        // Only the action name "premiumTask" goes to the host, which decides what to show; this
        // needs the fragment to be attached.
        listener.onWalletAction("premiumTask");
    }

    void showMessage(String s) {
        // The snackbar is anchored on balanceView, so this works only while the view exists.
        Snackbar.make(balanceView, s, Snackbar.LENGTH_LONG).show();
    }

    void updateDate() {
        // Day and month names follow the device locale, and the text is set once per view
        // creation, not kept current.
        String simpleDateFormat = new SimpleDateFormat("EEE. MMMM dd,yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime());
        dateView.setText(simpleDateFormat);
    }


    void withdraw() {

        // The processing message appears before the input checks, so it also shows when a check
        // below returns early.
        showMessage(getContext().getString(R.string.prompt_processing));

        String url = "https://app-backend.example/ajax/wallet.php?__nonce=YOUR_NONCE&action=redeem&loginKey=" + loginKey;

        // the login key is left out of the log
        Log.d("WALLETFAGMENT", url.substring(0, url.indexOf("&loginKey=")));

        String paytm = paytmInput.getText().toString();

        // Empty input sets the required-field error. Input shorter than 10 characters sets the
        // phone error; for example, "98765" has length 5 and fails. Only the length is checked, so
        // any 10 characters pass.
        if (TextUtils.isEmpty(paytm)) {
            paytmInput.setError(getString(R.string.error_field_required));
            paytmInput.requestFocus();
            return;
        }
        if (paytm.length() < 10) {
            paytmInput.setError(getString(R.string.error_invalid_phone));
            paytmInput.requestFocus();
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        // The number goes in the POST body as form field "paytm", while the login key stays in the
        // query string.
        params.put("paytm", paytmInput.getText().toString());

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> handleRedeemResponse(response),
                volleyError -> handleError(volleyError)) {

            @Override
            protected Map<String, String> getParams() {
                return params;
            }


        };


        // Volley runs the request off the main thread and delivers the response or error back on
        // it, so the handlers may touch views.
        RequestManager.getInstance(getContext()).addToRequestQueue(postRequest);

    }

    /**
     * Expects JSON with an integer "status". On 200 it shows "msg", otherwise it shows "err". A
     * missing key or bad JSON is only printed, and the user sees nothing beyond the processing
     * message.
     */
    private void handleRedeemResponse(String response) {

        Log.d(TAG, response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("status") == 200) {

                showMessage(jsonObject.getString("msg"));

                // A successful redeem reloads the invoice list so the new entry appears, unless
                // the page was left meanwhile; the balance cards are not reloaded.
                if (getContext() != null) {
                    showInvoiceFragment();
                }

            } else {
                String error = jsonObject.getString("err");
                showMessage(error);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleError(VolleyError volleyError) {

        // Any network or HTTP failure shows the same generic server error; the VolleyError itself
        // is not inspected.
        showMessage(balanceView.getResources().getString(R.string.error_server));
    }

    /**
     * Every card needs a "button" array and the string fields read below, and every button needs
     * all five of its fields. The first missing key throws, ends the loop and skips the notify,
     * leaving earlier cards in the list.
     */
    private void showCards(JSONArray jsonArray) {
        try {

            cards.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                WalletCard card = new WalletCard();
                ArrayList<WalletCard.CardButton> buttons = new ArrayList<>();
                JSONObject object = jsonArray.getJSONObject(i);
                JSONArray buttonsJson = object.getJSONArray("button");
                for (int j = 0; j < buttonsJson.length(); j++) {
                    JSONObject button = buttonsJson.getJSONObject(j);
                    WalletCard.CardButton cardButton = new WalletCard.CardButton();
                    cardButton.setAction(button.getString("action"));
                    cardButton.setBackgroundColor(button.getString("backgroundColor"));
                    cardButton.setColor(button.getString("color"));
                    cardButton.setText(button.getString("text"));
                    cardButton.setType(button.getString("type"));
                    buttons.add(cardButton);
                }
                card.setButtons(buttons);
                card.setBackgroundColor(object.getString("backgroundColor"));
                card.setBalance(object.getString("balance"));
                card.setSubtitle(object.getString("subtitle"));
                card.setTitle(object.getString("title"));

                cards.add(card);
            }

            // The cards replace those of an earlier view, so a recreated view shows each once.
            cardAdapter.notifyDataSetChanged();

            // The Handler is created on the calling thread (the main thread here). Three seconds
            // later it moves the pager to the last card, for example position 2 when three cards
            // arrived.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    cardPager.scrollToPosition(cards.size() -1);
                }
            }, 3000);

            // The tutorial targets the pager and the balance, so it waits until cards are on
            // screen.
            if (!cardsLoaded) {
                showTutorial();
            }

        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * GET request. Only a 200 status updates the views and rebinds the withdraw button. Other
     * statuses, parse failures and network errors leave the screen as it was, because the error
     * listener does nothing.
     */
    private void loadBalanceCards() {
        String url = "https://app-backend.example/ajax/wallet.php?__nonce=YOUR_NONCE&action=balanceCards&&loginKey=" + loginKey;

        StringRequest cardsRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("WALLETFAGMENT", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getInt("status") == 200) {
                                balanceView.setText(jsonObject.getString("total"));
                                // showCards catches its own JSON errors, so the withdraw texts
                                // below are still set when the card array is malformed.
                                showCards(jsonObject.getJSONArray("card"));
                                withdrawBalanceView.setText(jsonObject.getString("withdrawBalance"));
                                withdrawNotesView.setText(jsonObject.getString("withdrawNotes"));
                                withdrawTextView.setText(jsonObject.getString("withdrawText"));

                                String redeemActionText = jsonObject.getString("redeemActionText");

                                // The click handler is replaced on every load. When redeeming is
                                // not allowed, a tap only shows redeemActionText; otherwise it
                                // calls withdraw().
                                if (!jsonObject.getBoolean("redeemBtnAllowed")) {
                                    withdrawButton.setOnClickListener(v -> showRedeemMessage(redeemActionText, v));
                                } else {
                                    withdrawButton.setOnClickListener(v -> onRedeemClicked(v));
                                }

                            }

                        } catch (JSONException e) {
                            Log.d("WALLETFAGMENT", "err", e);
                        }
                    }

                    private void showRedeemMessage(String msg, View v) {
                        showMessage(msg);
                    }

                    private void onRedeemClicked(View v) {
                        withdraw();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                    }
                }
        );
        RequestManager.getInstance(getContext()).addToRequestQueue(cardsRequest);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails right at attach with a
        // RuntimeException.
        if (context instanceof WalletActionListener) {
            listener = (WalletActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference releases the host; onEarnClicked then has no listener to call.
        listener = null;
    }

    public interface WalletActionListener {
        void onWalletAction(String action);
    }


    /**
     * cardsLoaded is set before the shown check, so an already-seen tutorial still counts as
     * handled for this instance.
     */
    public void showTutorial() {
        cardsLoaded = true;
        if (tutorialPrefs.isWalletShown()) return;
        // Two steps: step 0 points at the card pager and step 1 at the balance text.
        int count = 2;

        List<TapTarget> steps = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            String title = null;
            String desc =null;
            View target = null;
            switch (i) {
                case 0:
                    target = cardPager;
                    title = "Swipe to view other incomes.";
                    desc = "Swipe Left/Right to view other incomes.";
                    break;
                case 1:
                    target = balanceView;
                    title = "Available Balance";
                    desc = "Total balance that you can withdraw in your paytm/bank account.";
                    break;
            }

            TapTarget tapTarget = TapTarget.forView(target, title, desc)
                    .outerCircleColor(R.color.colorAccent)
                    .drawShadow(true)
                    .cancelable(false)
                    .targetCircleColor(R.color.colorWhite)
                    .textColor(R.color.colorWhite);

            steps.add(tapTarget);

        }

        try {
            // The shown flag is saved on both finish and cancel, so the tutorial appears until it
            // has run to an end once. With considerOuterCircleCanceled and continueOnCancel, a tap
            // outside the circle counts as a cancel but moves on to the next step. An exception
            // while starting is printed and leaves the flag unset.
            new TapTargetSequence(getActivity())
                    .targets(steps)
                    .listener(new TapTargetSequence.Listener() {
                        @Override
                        public void onSequenceCanceled(TapTarget target) {
                            tutorialPrefs.setWalletShown(true);
                        }

                        @Override
                        public void onSequenceFinish() {
                            tutorialPrefs.setWalletShown(true);
                        }

                        @Override
                        public void onSequenceStep(TapTarget target, boolean clicked) {
                        }
                    })
                    .considerOuterCircleCanceled(true)
                    .continueOnCancel(true)
                    .start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Puts a new InvoiceListFragment for the login key into R.id.invoice, replacing any earlier
     * one. It runs on each view creation and after each successful redeem, so the list loads
     * again.
     */
    void showInvoiceFragment() {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.invoice, InvoiceListFragment.newInstance(loginKey , 1));
        fragmentTransaction.commit();
    }
}
