/*
 * Lists tournaments in three tabs fed from one server response. loadTournaments posts a request,
 * and onTournamentsLoaded sorts each Gson-parsed Tournament into featured (featured and active),
 * active (active only) or other (inactive), fills shownList with the active group and selects tab
 * 1. Selecting a tab refills shownList, the list the adapter renders, from the matching group, and
 * an adapter observer switches between the list and an empty message. Tapping a tournament opens
 * TournamentActivity with that tournament as an extra.
 */
package app.eltalin.pro.gamezone;

import android.content.Context;
import android.content.Intent;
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
import app.eltalin.pro.TournamentActivity;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.model.Tournament;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TournamentListFragment extends Fragment {

	private static final String ARG_COLUMN_COUNT = "column-count";
	private static final String ARG_LOGIN_KEY = "loginKey";

	private String loginKey;
	/**
	 * Stays 1 without arguments; with arguments, a missing count reads as 0 and also gives the
	 * single-column layout.
	 */
	private int columnCount = 1;
	private RecyclerView list;
	private TextView emptyView;
	private ProgressBar progressBar;
	TabLayout tabs;

	/**
	 * The adapter keeps this reference, so tabs replace its contents and never the list itself,
	 * then call notifyDataSetChanged.
	 */
	private ArrayList<Tournament> shownList;
	private ArrayList<Tournament> activeList;
	private ArrayList<Tournament> otherList;
	private ArrayList<Tournament> featuredList;
	private TournamentAdapter adapter;
	View root;

	public TournamentListFragment() {
	}

	public static TournamentListFragment newInstance(String loginKey) {
		return newInstance(loginKey, 1);
	}

	public static TournamentListFragment newInstance(String loginKey, int columnCount) {
		TournamentListFragment fragment = new TournamentListFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_COLUMN_COUNT, columnCount);
		args.putString(ARG_LOGIN_KEY, loginKey);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			loginKey = getArguments().getString(ARG_LOGIN_KEY);
			columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
		}
		// Created here, before onCreateView hands shownList to the adapter.
		shownList = new ArrayList<>();
		activeList = new ArrayList<>();
		otherList = new ArrayList<>();
		featuredList = new ArrayList<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_tournament_list, container, false);

		// Set the adapter
		Context context = getContext();
		list = root.findViewById(R.id.list);
		// A count of 1 or less gives a vertical list; for example, 2 gives a two-column grid.
		if (columnCount <= 1) {
			LinearLayoutManager manager = new LinearLayoutManager(context);
			manager.setAutoMeasureEnabled(true);
			manager.setOrientation(RecyclerView.VERTICAL);
			list.setLayoutManager(manager);
		} else {
			list.setLayoutManager(new GridLayoutManager(context, columnCount));
		}

		list.setHasFixedSize(false);

		emptyView = root.findViewById(R.id.emptyView);
		progressBar = root.findViewById(R.id.progressBar);

		adapter = new TournamentAdapter(shownList, tournamentListener);

		// Runs on every notifyDataSetChanged. Example: switching to a tab whose group is empty
		// hides the list and shows emptyView.
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				if (adapter.getItemCount() > 0) {
					emptyView.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.VISIBLE);
					list.setVisibility(View.GONE);
				}
			}
		});

		list.setAdapter(adapter);

		tabs = root.findViewById(R.id.tabs);
		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				shownList.clear();
				// Positions 0, 1 and 2 map to featured, active and other; any other position
				// leaves the list empty.
				switch (tab.getPosition()) {
					case 0:
						shownList.addAll(featuredList);
						break;
					case 1:
						shownList.addAll(activeList);
						break;
					case 2:
						shownList.addAll(otherList);
						break;
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		loadTournaments();
	}

	void setLoading(boolean loading) {
		// While loading, the list is hidden. Afterwards it is made visible, and the observer
		// corrects this on the next notify if it is empty.
		if (loading) {
			progressBar.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);

		} else {
			list.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
			
		// Redraws the current contents each time the fragment starts again.
		adapter.notifyDataSetChanged();
	}

	private void loadTournaments() {
		setLoading(true);
		String url = "https://api.example/ajax/tournament.php?action=get&__nonce=YOUR_NONCE&loginKey=";

		// Logged before the login key is appended, so the key stays out of the log
		Log.d("TournamentLog", url);

		url += loginKey;

		StringRequest tournamentsRequest = new StringRequest(Request.Method.POST, url,
				response -> onTournamentsLoaded(response),
				error -> onLoadError(error)) {};

		RequestManager.getInstance(getContext()).addToRequestQueue(tournamentsRequest);
	}

	private void onTournamentsLoaded(String response) {
		// All four lists are cleared first. A parse failure after this point leaves them empty,
		// with no notify.
		shownList.clear();
		activeList.clear();
		featuredList.clear();
		otherList.clear();

		setLoading(false);

		try {
			JSONObject jsonObject = new JSONObject(response);
			int status = jsonObject.getInt("status");
			if (status == 200) {
				JSONArray data = jsonObject.getJSONArray("data");
				Gson gson = new GsonBuilder().create();
				// An empty data array hides the whole fragment view, tabs included, rather than
				// showing the empty message.
				if (data.length() == 0) {
					root.setVisibility(View.GONE);
				}
				for (int i = 0; i < data.length(); i++) {
					JSONObject object = data.getJSONObject(i);
					Tournament tournament = gson.fromJson(object.toString(), Tournament.class);
					// Example: a featured but inactive tournament goes to otherList, not
					// featuredList.
					if (tournament.isFeatured() && tournament.isActive()) {
						featuredList.add(tournament);
					} else if (tournament.isActive()) {
						activeList.add(tournament);
					} else {
						otherList.add(tournament);
					}
				}

				// Filling the list here matters when tab 1 is already selected, because select
				// then counts as a reselect and onTabSelected does not run.
				shownList.addAll(activeList);
				adapter.notifyDataSetChanged();

				// Assumes the layout defines at least two tabs; with fewer, getTabAt returns null.
				tabs.getTabAt(1).select();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void onLoadError(VolleyError error) {
		setLoading(false);
		error.printStackTrace();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		tournamentListener = null;
	}

	/**
	 * putExtra compiles only because Tournament is Parcelable or Serializable; the receiving
	 * activity reads it under the "tournament" key.
	 */
	private OnTournamentClickListener tournamentListener = new OnTournamentClickListener() {
		@Override
		public void onTournamentClick(Tournament tournament) {
			Intent intent = new Intent(getContext(), TournamentActivity.class);
			intent.putExtra("tournament", tournament);
			startActivity(intent);
		}
	};

	public interface OnTournamentClickListener {
		void onTournamentClick(Tournament tournament);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Refreshes when the fragment becomes visible, for example in a pager. adapter is null
		// until onCreateView, hence the check.
		if (isVisibleToUser) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
