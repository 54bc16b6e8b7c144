/*
 * Shows the current month's daily check-in grid one week at a time, with each day's points and
 * whether it was visited, missed or still ahead, plus bonus totals from the server. onCreate
 * groups the month's dates by week of month and picks today's week. onCreateView wires the week
 * buttons, logs an activity and shows a confetti overlay when the store has nothing under today's
 * key, and draws the grid. showWeek rebuilds the adapter each time from weeks, currentWeek,
 * dailyLoginPoints and the local store, and a successful server reply replaces dailyLoginPoints
 * and redraws. The host must implement ActiveZoneClickListener, which each day adapter receives.
 */
package app.eltalin.pro.activezone;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.R;
import app.eltalin.pro.inc.AppUtils;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.database.ActiveZoneDatabase;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.jinatonic.confetti.CommonConfetti;
import com.github.jinatonic.confetti.ConfettiManager;
import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ActiveZoneFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ActiveZoneFragment extends Fragment {
    private static final String ARG_LOGINKEY = "loginKey";
    private View rootView;
    private RecyclerView dayRecyclerView;
    private DayAdapter adapter;
    private String loginKey;
    private ActiveZoneDatabase store;
    private ActiveZoneClickListener listener;
    /**
     * Used only in onCreate to find today's week of month.
     */
    private Calendar calendar;
    /**
     * Key into weeks for the week on screen; it starts at today's week and the buttons keep it
     * between weeks.firstKey() and weeks.lastKey().
     */
    private int currentWeek;
    /**
     * Week-of-month number mapped to that week's dates in ascending order, for the month in which
     * onCreate ran.
     */
    private TreeMap<Integer, ArrayList<Date>> weeks;
    private TextView weekText;
    private ImageView nextWeekButton, prevWeekButton;
    private FrameLayout congratulationContainer;
    private ConfettiManager confetti;
    private TextView bonusAmount, teamBonusAmount, totalBonusAmount;
    private TextView instructionText;
    /**
     * Parent passed to onCreateView, kept so the confetti can rain over it.
     */
    private ViewGroup container;

    public ActiveZoneFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ActiveZoneFragment.
     */
    public static ActiveZoneFragment newInstance(String loginKey) {
        ActiveZoneFragment fragment = new ActiveZoneFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOGINKEY, loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments loginKey stays null, and the request URL then carries the text null.
        if (getArguments() != null) {
            loginKey = getArguments().getString(ARG_LOGINKEY);
        }

        calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Comes from the same default calendar rules as buildMonthWeeks, so it matches one of the
        // keys in weeks.
        currentWeek = calendar.get(Calendar.WEEK_OF_MONTH);

        // Built once per fragment instance, so the pager stays on the month in which the fragment
        // was created.
        weeks = buildMonthWeeks();
        store = new ActiveZoneDatabase(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_active_zone, container, false);
        dayRecyclerView = rootView.findViewById(R.id.dayRecyclerView);

        this.container = container;

        // Seven columns give one row per week; a short first or last week fills only its leading
        // cells.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 7);
        dayRecyclerView.setLayoutManager(layoutManager
        );
        dayRecyclerView.setAdapter(adapter);

        nextWeekButton = rootView.findViewById(R.id.nextWeekBtn);
        prevWeekButton = rootView.findViewById(R.id.prevWeekBtn);
        weekText = rootView.findViewById(R.id.weekText);
        instructionText = rootView.findViewById(R.id.openAppForDaysInstruction);
        bonusAmount = rootView.findViewById(R.id.bonusAmount);
        teamBonusAmount = rootView.findViewById(R.id.teamBonusAmount);
        totalBonusAmount = rootView.findViewById(R.id.totalBonusAmount);
        congratulationContainer = rootView.findViewById(R.id.congratulationContainer);
        // Hidden until showCongratulations makes it visible.
        congratulationContainer.setVisibility(View.GONE);

        MaterialCardView continueButton = rootView.findViewById(R.id.congratulationContinue);
        continueButton.setOnClickListener(this::onCongratulationContinue);
        nextWeekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the last week of the month, so currentWeek never points past the keys
                // in weeks.
                if (currentWeek < weeks.lastKey()) {
                    currentWeek++;
                    showWeek();
                }
            }
        });

        prevWeekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the first week of the month.
                if (currentWeek > weeks.firstKey()) {
                    currentWeek--;
                    showWeek();
                }
            }
        });

        // countEntries is asked with today's yyyy-MM-dd key, so the overlay appears only while the
        // store has nothing for today.
        if (store.countEntries(dateFormat.format(new Date())) == 0) {
            store.logActivity("view_active_zone");
            showCongratulations();
        }

        refresh();

        return rootView;
    }

    private void onCongratulationContinue(View view) {
        confetti.terminate();
        congratulationContainer.setVisibility(View.GONE);
    }

    private void refresh() {
        showWeek();
    }

    /**
     * The server data is requested once each time the view is created; onResume only redraws from
     * what is already held.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        fetchActiveZone();
    }

    /**
     * Builds a fresh adapter from the current week rather than updating the old one, so points,
     * statuses and the listener are all read again.
     */
    private void showWeek() {

        adapter = new DayAdapter(buildDays(currentWeek),
                listener
        );
        dayRecyclerView.setAdapter(adapter);

        updateNavButtons();
        updateWeekTitle();
    }

    /**
     * Both buttons are shown first and then at most one is hidden, so moving back to a middle week
     * restores whichever was hidden.
     */
    private void updateNavButtons() {
        prevWeekButton.setVisibility(View.VISIBLE);
        nextWeekButton.setVisibility(View.VISIBLE);

        if (currentWeek == weeks.firstKey()) {
            prevWeekButton.setVisibility(View.INVISIBLE);
        } else if (currentWeek == weeks.lastKey()) {
            nextWeekButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Teens 11 to 13 take th before the last-digit rule, so 12 gives 12th, while 22 gives 22nd and
     * 31 gives 31st.
     */
    private String ordinalSuffix(int number) {
        if (number >= 11 && number <= 13) {
            return "th";
        }
        switch (number % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    /**
     * For a week running from the 5th to the 11th the label steps over 500 ms from "5th - 5th" to
     * "5th - 11th", followed by the month abbreviation of the last date.
     */
    private void updateWeekTitle() {
        Date from = weeks.get(currentWeek).get(0), to = weeks.get(currentWeek).get(weeks.get(currentWeek).size() - 1);
        SimpleDateFormat fromFormat = new SimpleDateFormat("dd", Locale.getDefault()), toFormat = new SimpleDateFormat("dd", Locale.getDefault());
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
        int fromDate = Integer.valueOf(fromFormat.format(from));
        int toDate = Integer.valueOf(toFormat.format(to));
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setObjectValues(fromDate, toDate);

        // Counts the end day up from the start day
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                String display = fromDate + ordinalSuffix(fromDate) + " - " + (Integer.valueOf(animation.getAnimatedValue().toString())) + ordinalSuffix(Integer.valueOf(animation.getAnimatedValue().toString())) + " " +  monthFormat.format(to);
                weekText.setText(display);
            }
        });

        valueAnimator.setDuration(500);
        valueAnimator.start();
    }

    /**
     * Points per day of the month, indexed by day minus one; the default table repeats 10 to 70
     * every seven days and is replaced by the server's array in fetchActiveZone.
     */
    private int[] dailyLoginPoints = new int[]{10,20,30,40,50,60,70,10,20,30,40,50,60,70,10,20,30,40,50,60,70,10,20,30,40,50,60,70,10,20,30,40,50};

    /**
     * Key format for store lookups; Locale.US keeps the digits the same whatever the device
     * language.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);


    /**
     * Turns one week's dates into adapter items with the localized short weekday name, the day's
     * points and a visit status taken from the store.
     */
    private ArrayList<DayAdapter.ActiveZoneDay> buildDays(int week) {
        ArrayList<DayAdapter.ActiveZoneDay> days = new ArrayList<>();

        for (Date date : weeks.get(week)) {
            DayAdapter.ActiveZoneDay activeZoneDay = new DayAdapter.ActiveZoneDay();

            SimpleDateFormat dayLabelFormat = new SimpleDateFormat("EEE", Locale.getDefault());

            activeZoneDay.setText(dayLabelFormat.format(date));
            SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
            // The day of the month picks the value: the 8th reads index 7, which is 10 in the
            // default table, and the 7th reads index 6, which is 70.
            activeZoneDay.setPoints(dailyLoginPoints[Integer.parseInt(dayFormat.format(date)) - 1]);
            // 1 = visited, 3 = missed (past), 2 = upcoming
            if (store.countEntries(dateFormat.format(date)) > 0) {
                activeZoneDay.setStatus(1);
            } else if (new Date().compareTo(date) > 0) {
                activeZoneDay.setStatus(3);
            } else {
                activeZoneDay.setStatus(2);
            }

            days.add(activeZoneDay);
        }

        return days;
    }

    /**
     * With weeks starting on Sunday, a 31-day month whose 1st is a Wednesday gives week 1 as the
     * 1st to 4th, weeks 2 to 4 as seven days each, and week 5 as the 26th to 31st.
     */
    private TreeMap<Integer, ArrayList<Date>> buildMonthWeeks() {

        final TreeMap<Integer, ArrayList<Date>> weeks = new TreeMap<>();

        Calendar monthCalendar = Calendar.getInstance();
        monthCalendar.setTime(new Date());
        int month = monthCalendar.get(Calendar.MONTH);

        // Only the date moves from here on; each Date keeps the time of day at which this method
        // ran.
        monthCalendar.set(Calendar.DAY_OF_MONTH, 1);

        // The loop ends on the first date of the next month, so every day of this month lands in
        // exactly one week list.
        while (month == monthCalendar.get(Calendar.MONTH)) {
            int currentWeek = monthCalendar.get(Calendar.WEEK_OF_MONTH);
            ArrayList<Date> list;
            if (weeks.get(currentWeek) == null) {
                list = new ArrayList<>();

            } else {
                list = weeks.get(currentWeek);
            }
            list.add(monthCalendar.getTime());
            weeks.put(currentWeek, list);

            monthCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        return weeks;
    }


    /**
     * Sets confetti, which onCongratulationContinue later ends; Continue works only after this
     * ran.
     */
    private void showCongratulations() {
        congratulationContainer.setVisibility(View.VISIBLE);
        // The confetti keeps raining until onCongratulationContinue terminates it.
        confetti = CommonConfetti.rainingConfetti(container, AppUtils.getGradientColors(getContext())).infinite();
    }

    /**
     * Sends a GET request with loginKey in the query; a reply with status 200 fills the three
     * bonus texts and replaces the points table, and any other status is ignored.
     */
    private void fetchActiveZone() {
        String url = "https://backend.example/ajax/activeZone.php?action=get&__nonce=YOUR_API_NONCE&loginKey=" + loginKey;
        Log.d("ActiveZone", "Requesting active zone data");

        StringRequest jsonObjectRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("ActiveZone", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("status") == 200) {
                        bonusAmount.setText(jsonObject.getString("bonus"));
                        teamBonusAmount.setText(jsonObject.getString("teamBonus"));
                        totalBonusAmount.setText(jsonObject.getString("total"));

                        JSONArray userLoginPointDays = jsonObject.getJSONArray("dailyLoginPoints");

                        // The whole table is replaced by the server's values in order, then
                        // showWeek redraws the grid with the new points.
                        dailyLoginPoints = new int[userLoginPointDays.length()];
                        for (int i = 0; i < userLoginPointDays.length(); i++) {
                            dailyLoginPoints[i] = userLoginPointDays.getInt(i);
                        }
                        showWeek();
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged; the texts and points keep their previous
                    // values.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Log.d("ActiveZone", "error", error);
            }
        });

        RequestManager.getInstance(getContext()).addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the grid when the fragment comes back, so statuses reflect entries added while
        // it was away.
        refresh();
    }

    public interface ActiveZoneClickListener {
        void onDayClicked(DayAdapter.ActiveZoneDay item);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement ActiveZoneClickListener throws, so listener
        // is set whenever a view exists.
        if (context instanceof ActiveZoneClickListener) {
            listener = (ActiveZoneClickListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ActiveZoneClickListener");
        }
    }
}
