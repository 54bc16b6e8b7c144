/*
 * Shows a vertical list of offers fetched by POST from the backend. When the place is "dashboard",
 * it also shows a scrolling tournament line and two child fragments. newInstance stores the login
 * key in the arguments, and setPlace and setOfferId must run before the view exists. onCreate
 * builds the offer list and adapter, onCreateView binds the views, and onViewCreated then calls
 * fetchOffers. fetchOffers refills the shared list in place and switches between the list and an
 * empty-state text.
 */
package app.eltalin.pro.activezone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.OfferActivity;
import app.eltalin.pro.R;
import app.eltalin.pro.gamezone.TournamentListFragment;
import app.eltalin.pro.inc.AppUtils;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.adapter.OfferListAdapter;
import app.eltalin.pro.inc.layout.notification;
import app.eltalin.pro.inc.model.Offer;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment {
    private TextView tournamentText;
    private String loginKey;
    private RecyclerView offerList;
    private OfferListAdapter offerAdapter;
    private TextView headingText;
    private List<Offer> offers;
    /**
     * Defaults to "dashboard". It picks the heading, the notification location and whether the
     * child fragments and marquee appear, and it is sent to the server as the "place" parameter.
     */
    private String place = "dashboard";
    /**
     * Optional; fetchOffers sends it only when it is neither null nor empty.
     */
    private String offerId;
    private TextView taskCompletedText;
    private ProgressBar progressBar;
    notification notificationView;

    public DashboardFragment() {
        // Required empty public constructor
    }

    /**
     * Keeping the key in the arguments bundle lets it survive recreation; onCreate reads it back.
     */
    public static DashboardFragment newInstance(String loginKey) {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        args.putString("loginKey", loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be called before onViewCreated, because fetchOffers reads place there; later calls only
     * take effect on the next fetch or after a restore.
     */
    public void setPlace(String place) {
        this.place = place;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            loginKey = getArguments().getString("loginKey");
        }

        // A recreated fragment gets its place and offer back from the saved state, as setPlace and
        // setOfferId are not called again.
        if (savedInstanceState != null) {
            place = savedInstanceState.getString("place", place);
            offerId = savedInstanceState.getString("offerId");
        }

        // The adapter holds this same list object. fetchOffers clears and refills it rather than
        // replacing it, so the adapter keeps seeing the current offers.
        offers = new ArrayList<>();
        offerAdapter = new OfferListAdapter(getContext(), offers);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("place", place);
        outState.putString("offerId", offerId);
    }

    /**
     * Root view from onCreateView, kept so onDestroyView can empty it.
     */
    View view;

    @Override
    public void onDestroyView() {
        if (view != null) {
            // The cast requires the inflated layout root to be a ViewGroup.
            ViewGroup parentViewGroup = (ViewGroup) view;
            parentViewGroup.removeAllViews();
        }
        super.onDestroyView();
    }

    private LinearLayout tournamentTextContainer;

    /**
     * Posts with no body; the response goes to showTournamentText and network errors reach
     * handleError, which does nothing.
     */
    private void loadTournamentMarquee() {
        StringRequest request = new StringRequest(Request.Method.POST, "https://backend.example/ajax/get.php?action=tournamentMarquee&__nonce=YOUR_API_NONCE",
                this::showTournamentText, DashboardFragment::handleError);

        RequestManager.getInstance(getContext()).addToRequestQueue(request);
    }

    /**
     * Expects a JSON object with a string field "data". Malformed JSON only prints the stack trace
     * and leaves the text unchanged. Selecting the TextView is what lets a marquee-ellipsized
     * label scroll.
     */
    private void showTournamentText(String response) {
        try {
            JSONObject resObj = new JSONObject(response);
            tournamentText.setText(resObj.getString("data"));
            tournamentText.setSelected(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void handleError(VolleyError error) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_pager_premiumoffers, container, false);

        headingText = view.findViewById(R.id.todayTaskHeading);
        offerList = view.findViewById(R.id.offerView);
        offerList.setHasFixedSize(false);
        //set the layout manager
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        offerList.setLayoutManager(manager);
        //add some decoration
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL);
        offerList.addItemDecoration(dividerItemDecoration);
        offerList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Offer offer = offers.get(offerList.getChildAdapterPosition(view));
                Intent intent = new Intent(getContext(), OfferActivity.class);
                intent.putExtra("offer", offer);
                startActivity(intent);
            }
        });

        // These views must be bound here, since fetchOffers, called from onViewCreated, uses
        // notificationView, headingText, progressBar and taskCompletedText.
        tournamentText = view.findViewById(R.id.tournamentText);
        taskCompletedText = view.findViewById(R.id.taskCompletedText);
        progressBar = view.findViewById(R.id.progressBar);
        notificationView = view.findViewById(R.id.notification);
        tournamentTextContainer = view.findViewById(R.id.tournamentTextContainer);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The offers and the marquee load with every new view; after a state restore the child
        // fragments come back through the child fragment manager and are not added again.
        fetchOffers();

        // Comparing from the literal means a null place falls through to the else branch instead
        // of throwing here.
        if ("dashboard".equals(place)) {
            if (savedInstanceState == null) {
                Fragment tournaments = TournamentListFragment.newInstance(loginKey);
                Fragment activeZone = ActiveZoneFragment.newInstance(loginKey);

                addChildFragment(R.id.tournaments, tournaments);
                addChildFragment(R.id.activeZone, activeZone);
            }

            loadTournamentMarquee();
        } else {
            // Any place other than "dashboard" hides the marquee, and it gets neither the marquee
            // request nor the child fragments.
            tournamentTextContainer.setVisibility(View.GONE);
        }
    }

    /**
     * replace leaves at most one child in the container, so a repeat call swaps the fragment
     * instead of stacking a second one.
     */
    void addChildFragment(int container, Fragment child) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(container, child);
        ft.commit();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * With an empty list the RecyclerView is hidden and taskCompletedText shown instead; with one
     * or more offers it is the other way round. The adapter is set again on each call.
     */
    private void updateOfferList() {
        if (offers.size() > 0) {
            offerList.setVisibility(View.VISIBLE);
            taskCompletedText.setVisibility(View.GONE);
        } else {
            offerList.setVisibility(View.GONE);
            taskCompletedText.setVisibility(View.VISIBLE);
        }

        offerList.setAdapter(offerAdapter);
    }

    private void fetchOffers() {
        final Map<String, String> vars = new HashMap<String, String>();
        vars.put("device", "android");
        // The app version comes from a string resource and is sent with every offer request.
        vars.put("version", getString(R.string.version));
        vars.put("place", place);
        // Each offer fetch also triggers a notification fetch scoped to the same place.
        notificationView.setLocation(place);
        notificationView.fetchNotification();

        if (!TextUtils.isEmpty(offerId)) {
            vars.put("offerId", offerId);
        }

        // A switch on a String throws NullPointerException when place is null. "dashboard" and any
        // unlisted place keep the heading from the layout, and "tournament" needs no break because
        // it is the last case.
        switch (place) {
            case "quizIntro":
                headingText.setText(getContext().getString(R.string.heading_earn_free_coins));
                break;
            case "activeZone":
                headingText.setText("Active Zone Tasks");
                headingText.setTextSize(20f);
                break;
            case "tournament":
                headingText.setText("Tournament Task");
        }

        // loginKey travels in the query string, while every other value goes in the form body
        // through getParams.
        String url = "https://backend.example/ajax/offer.php?__nonce=YOUR_API_NONCE&loginKey=" + loginKey;

        // Installed packages become indexed keys: two packages give "package[0]" and "package[1]",
        // the usual form encoding for an array field.
        ArrayList<String> installPackage = AppUtils.getUserPackageNames(getContext());
        for (int i = 0; i < installPackage.size(); i++) {
            vars.put("package[" + i + "]", installPackage.get(i));
        }

        final Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The spinner is hidden on any response, before parsing, so a bad body cannot
                // leave it spinning.
                setProgressVisible(false);

                Log.d("DASHBOARD_LOG", "response:" + response);

                try {
                    JSONObject jObj = new JSONObject(response);
                    // A status other than 200 leaves the list and its visibility as they were; a
                    // missing "status" key goes to the catch block.
                    int status = jObj.getInt("status");

                    if (status == 200) {
                        JSONArray offerArray = jObj.getJSONObject("data").getJSONArray("offer");

                        // Clearing first keeps repeated fetches, one per new view, from
                        // duplicating offers.
                        offers.clear();
                        for (int i = 0; i < offerArray.length(); i++) {
                            // Every field is required: one missing key throws and abandons the
                            // loop, leaving the offers read before it.
                            JSONObject offerJson = offerArray.getJSONObject(i);
                            Offer offer = new Offer();
                            offer.setTitle(offerJson.getString("title"));
                            offer.setDescription(offerJson.getString("description"));
                            offer.setRule(offerJson.getString("rule"));
                            offer.setOfferId(offerJson.getString("offerId"));
                            offer.setPayout(offerJson.getString("payout"));
                            offer.setThumbnail(offerJson.getString("thumbnail"));
                            offer.setButtonText(offerJson.getString("buttonText"));
                            offer.setUrl(offerJson.getString("url"));
                            offer.setHelpButtonText(offerJson.getString("helpButtonText"));
                            offer.setHelpText(offerJson.getString("helpText"));
                            offer.setHelpUrl(offerJson.getString("helpUrl"));
                            offer.setShowHelpButton(offerJson.getBoolean("showHelpButton"));
                            offer.setIntro(offerJson.getString("intro"));
                            offers.add(offer);
                        }

                        // Visibility must be updated after the list is filled, because it depends
                        // on the list size.
                        updateOfferList();
                        offerAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    // The list shows what was read before the bad entry.
                    updateOfferList();
                    offerAdapter.notifyDataSetChanged();
                }
            }
        };

        // A network or HTTP error only hides the spinner; the previous offers stay on screen.
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setProgressVisible(false);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                return vars;
            }
        };

        RequestManager.getInstance(getContext()).addToRequestQueue(request);
    }

    /**
     * Only false has an effect: it hides the bar. Passing true leaves the visibility as it is.
     */
    private void setProgressVisible(Boolean status) {
        if (!status) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
