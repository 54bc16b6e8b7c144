/*
 * Loads the ranking for one quiz and shows the top three entries as a podium, with everyone else
 * in a list. onCreateView sets up the list and calls fetchLeaderboard. That method posts the quiz
 * id, type and participation id, then parses each entry of "data" into the users list with Gson.
 * renderTopUsers builds a RankItemView for each of the first three users, removing each one from
 * users, and gives what remains to a LeaderboardAdapter. Tapping either a podium item or a list
 * row opens EditProfile for that username.
 */
package app.eltalin.pro.quiz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.EditProfile;
import app.eltalin.pro.R;
import app.eltalin.pro.inc.AppUtils;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.adapter.LeaderboardAdapter;
import app.eltalin.pro.inc.layout.RankItemView;
import app.eltalin.pro.inc.model.LeaderboardUser;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardFragment extends Fragment {

	private static final String LOGIN_KEY = "loginKey";
	private static final String QUIZ_ID_KEY = "quizId";
	private static final String TYPE_KEY = "type";
	private static final String PARTICIPATE_ID_KEY = "participateId";

	/**
	 * Set in onAttach and cleared in onDetach.
	 */
	private LeaderboardListener listener;
	private String loginKey;
	private String type;
	private int quizId;
	private int participateId;

	/**
	 * Holds the full ranking after a fetch; after rendering it holds only the entries beyond the
	 * first three.
	 */
	private ArrayList<LeaderboardUser> users;

	LinearLayout topUsersContainer;
	RecyclerView listView;

	public LeaderboardFragment() {
		// Required empty public constructor
	}

	public static LeaderboardFragment newInstance(String loginKey, String type, int quizId, int participateId) {
		LeaderboardFragment fragment = new LeaderboardFragment();
		Bundle args = new Bundle();
		args.putString(LOGIN_KEY, loginKey);
		args.putInt(QUIZ_ID_KEY, quizId);
		args.putString(TYPE_KEY, type);
		args.putInt(PARTICIPATE_ID_KEY, participateId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			loginKey = getArguments().getString(LOGIN_KEY);
			type = getArguments().getString(TYPE_KEY);
			quizId = getArguments().getInt(QUIZ_ID_KEY);
			participateId = getArguments().getInt(PARTICIPATE_ID_KEY);
		}
		users = new ArrayList<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {


		View v = inflater.inflate(R.layout.fragment_quiz_leaderboard, container, false);
		topUsersContainer = v.findViewById(R.id.topUsersContainer);

		listView = v.findViewById(R.id.list);
		listView.setHasFixedSize(false);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		layoutManager.setAutoMeasureEnabled(true);
		listView.setLayoutManager(layoutManager);
		DividerItemDecoration div = new DividerItemDecoration(v.getContext(), LinearLayoutManager.VERTICAL);
		listView.addItemDecoration(div);

		// The fetch runs every time the view is created, so returning to this fragment reloads the
		// board.
		fetchLeaderboard();

		return v;
	}


	/**
	 * Consumes the first three users from the list. It must run only after users has been
	 * refilled, or entries would be lost.
	 */
	void renderTopUsers() {
		// Returns early when the fragment is detached, because the colours and views below need a
		// Context.
		if (getContext() == null) return;

		topUsersContainer.removeAllViews();

		LeaderboardUser user = new LeaderboardUser();
		// Used as the height unit. If dpToPx returns 20, the first item is 360 px tall and the
		// second 440 px.
		float spacer = (int) AppUtils.dpToPx(10, getContext());

		// Fixed before the loop, since each pass removes the shown user from the list
		int topCount = Math.min(3, users.size());
		for (int i = 0; i < topCount; i++) {
			int color;
			float size;
			// Always index 0, because each pass removes the user it has just shown.
			user = users.get(0);

			size = spacer;
			color = getContext().getResources().getColor(R.color.colorHeart);
			// The second pass is the tallest and uses the coin colour, so first place stands in
			// the middle of the podium.
			switch (i) {
				case 0:
					size = spacer * 18;
					break;
				case 1:
					size = spacer * 22;
					color = getContext().getResources().getColor(R.color.colorCoin);
					break;
				case 2:
					size = spacer * 18;
					color = getContext().getResources().getColor(R.color.colorSuccessLight);
					break;
			}

			RankItemView rankItemView = new RankItemView(getContext());
			// A width of zero with weight 1 gives each podium item an equal share of the row.
			rankItemView.setLayoutParams(new LinearLayout.LayoutParams(0, (int) size, 1.0f));
			topUsersContainer.addView(rankItemView);

			rankItemView.setRankBackgroundColor(color);
			rankItemView.setAvatarBorderColor(color);

			rankItemView.setAvatarUrl(user.getAvatar());
			rankItemView.setName(user.getName());
			rankItemView.setRank(user.getRank());
			rankItemView.setUsername(user.getUsername());
			rankItemView.setPoint(user.getPoints());

			final String username = user.getUsername();
			rankItemView.setOnClickListener(v -> openProfile(username, v));
			users.remove(0);
		}


		// The adapter gets the list that remains after the top three have been removed, so the
		// list starts at the fourth entry.
		LeaderboardAdapter adapter = new LeaderboardAdapter(users, itemClickListener);
		listView.setAdapter(adapter);
	}

	private void openProfile(String username, View v) {
		Intent intent = new Intent(getContext(), EditProfile.class);
		intent.putExtra("username", username);
		startActivity(intent);
	}

	void fetchLeaderboard() {
		final Gson gson = new Gson();
		String url = "https://rewards-portal.example/ajax/quiz.php?__nonce=YOUR_API_NONCE&action=leaderboard&loginKey=" + loginKey;
		final Map<String, String> params = new HashMap<>();
		params.put("quizId", String.valueOf(quizId));
		params.put("type", type);
		params.put("participateId", String.valueOf(participateId));
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				result -> {
					Log.d("LeaderboardData", result);
					Log.d("LeaderboardData", gson.toJson(params));
					try {
						JSONObject object = new JSONObject(result);
						if (object.getInt("status") == 200) {
							JSONArray datas = object.getJSONArray("data");
							// Cleared before refilling, so a repeated fetch does not duplicate
							// entries. A status other than 200 leaves the list and views as they
							// were.
							users.clear();
							for (int i = 0; i < datas.length(); i++) {
								LeaderboardUser user = gson.fromJson(datas.getJSONObject(i).toString(), LeaderboardUser.class);
								users.add(user);
							}
							renderTopUsers();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A parse failure is wrapped and reported through the same handler as
						// network errors.
						onLeaderboardError(new VolleyError(e));
					}
				}, error -> onLeaderboardError(error)) {

			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		};
		RequestManager.getInstance(getContext()).addToRequestQueue(postRequest);
	}

	private void onLeaderboardError(VolleyError error) {
		// The user is told that the board could not load, while the screen is shown.
		if (getContext() != null) {
			Toast.makeText(getContext(), R.string.error_server, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement LeaderboardListener; otherwise attaching throws.
		if (context instanceof LeaderboardListener) {
			listener = (LeaderboardListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	/**
	 * Passed to the adapter. A tapped row opens EditProfile for that user's username.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(LeaderboardUser user) {
			Intent intent = new Intent(getContext(), EditProfile.class);
			intent.putExtra("username", user.getUsername());
			startActivity(intent);
		}
	};

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	public interface LeaderboardListener {
	}

	public interface OnItemClickListener {
		void onItemClick(LeaderboardUser item);
	}

}
