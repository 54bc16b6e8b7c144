/*
 * Shows games from a backend in a RecyclerView, as a list for one column or a grid for more.
 * newInstance puts the column count and login key into the arguments. onCreate reads them and
 * creates an empty games list, onCreateView builds the adapter over that same list, and
 * onViewCreated starts loadGames. The request goes through RequestManager's queue, and its
 * response refills the shared list in place and notifies the adapter. The progress bar is shown
 * while the request runs. Tapping a game that has a URL opens GameWebView with the game passed as
 * an extra.
 */
package app.eltalin.pro.gamezone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.eltalin.pro.GameWebView;
import app.eltalin.pro.R;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.animation.DampedCosineInterpolator;
import app.eltalin.pro.inc.model.Game;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment showing a list of games.
 */
public class GameListFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * The default of 2 applies only when there are no arguments at all. With arguments but no
     * count, getInt returns 0, and 0 gives the list layout.
     */
    private int columnCount = 2;
    private GameListCallback listener;
    /**
     * Games with a null or empty URL are ignored when tapped.
     */
    private OnGameClickListener itemClickListener = new OnGameClickListener() {
        @Override
        public void onGameClick(Game game) {
            if(!TextUtils.isEmpty(game.getUrl())){
                Intent intent = new Intent(getContext(), GameWebView.class);
                intent.putExtra("game", game);
                startActivity(intent);
            }
        }
    };
    private RecyclerView recyclerView;
    private GameAdapter adapter;
    /**
     * Created once in onCreate and then only cleared and refilled, so the adapter's reference to
     * it stays valid.
     */
    private ArrayList<Game> games;
    private ProgressBar progressBar;
    private String loginKey;
    private static final String LOGIN_KEY = "loginKey";

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public GameListFragment() {
    }

    @SuppressWarnings("unused")
    public static GameListFragment newInstance(String loginKey, int columnCount) {
        GameListFragment fragment = new GameListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString(LOGIN_KEY, loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Arguments set by newInstance always contain both keys, so these reads replace the
            // defaults.
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            loginKey = getArguments().getString(LOGIN_KEY);
        }

        games = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gamelistitem_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.list);
        adapter = new GameAdapter(games, itemClickListener);
        // Any count of 1 or less, including 0 from a missing argument, gives a single-column list.
        // For example, 3 gives a three-column grid.
        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }
        recyclerView.setAdapter(adapter);
        progressBar = view.findViewById(R.id.progressBar);
        animateTitle(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Loading starts only after onCreateView, because showProgress and the response handler
        // need progressBar and adapter to exist.
        loadGames();
    }

    public void setListener(GameListCallback listener) {
        this.listener = listener;
    }

    public void animateTitle(View view) {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.bounce);
        anim.setInterpolator(new DampedCosineInterpolator(.1, 20));
        anim.setDuration(500);
        view.findViewById(R.id.title).startAnimation(anim);
    }

    public void showProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only this field is cleared. The adapter made in onCreateView still holds its own
        // reference to the listener.
        itemClickListener = null;
    }

    public interface OnGameClickListener {
        void onGameClick(Game game);
    }

    public interface GameListCallback {
    }

    public void loadGames() {
        showProgress(true);
        // loginKey is joined into the query as it is. A null key becomes the text "null".
        String url = "https://backend.example/ajax/gamezone.php?action=get&__nonce=YOUR_NONCE&loginKey=" + loginKey;
        // The map stays empty, so the POST is sent with no form parameters.
        final Map<String, String> params = new HashMap<>();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseGames(response);
            }

            public void parseGames(String data) {
                // The spinner is hidden before parsing, so it disappears even if parsing then
                // fails.
                showProgress(false);
                try {
                    // Clearing first means a parse failure midway leaves a partial list, which
                    // the adapter is told of all the same.
                    games.clear();
                    // The body must be a JSON array whose elements each have thumbnail, title, url
                    // and type strings. If there are three elements and the second lacks "url",
                    // getString throws there and the list keeps only the first game.
                    JSONArray jsonFeedArray = new JSONArray(data);
                    for (int i = 0; i < jsonFeedArray.length(); i++) {
                        JSONObject jsonObject = jsonFeedArray.getJSONObject(i);
                        Game game = new Game();
                        game.setThumbnail(jsonObject.getString("thumbnail"));
                        game.setTitle(jsonObject.getString("title"));
                        game.setUrl(jsonObject.getString("url"));
                        game.setType(jsonObject.getString("type"));
                        games.add(game);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This sits outside the try, so the adapter is notified after a full parse and
                // after a failed one.
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the list and adapter are left unchanged; only the spinner is
                // hidden.
                showProgress(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        RequestManager.getInstance(getContext()).addToRequestQueue(stringRequest);
    }
}
