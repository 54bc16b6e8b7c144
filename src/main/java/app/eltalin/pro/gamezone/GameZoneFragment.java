/*
 * Hosts three tabs in a ViewPager: a premium ads dashboard, the quiz and the game list, in that
 * order, so index 0 is ads, 1 is quiz and 2 is games. onCreate creates the child fragments once,
 * using the login key from the arguments. onCreateView adds them to a TabPagerAdapter on the child
 * fragment manager and selects the quiz tab after a short delay. The host context must implement
 * GameZoneListener or attaching throws. Activity results with request code 2 are passed on to the
 * quiz fragment.
 */
package app.eltalin.pro.gamezone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.eltalin.pro.R;
import app.eltalin.pro.activezone.DashboardFragment;
import app.eltalin.pro.inc.adapter.TabPagerAdapter;

import com.google.android.material.tabs.TabLayout;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link GameZoneFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GameZoneFragment extends Fragment {

    private GameZoneListener listener;
    private GameListFragment gameListFragment;
    private QuizFragment quizFragment;
    private DashboardFragment premiumAdsFragment;
    private String loginKey;
    private int selectedTab;
    private static final String LOGIN_KEY = "loginKey";
    private TabLayout tabLayout;


    public GameZoneFragment() {
        // Required empty public constructor
    }

    public static GameZoneFragment newInstance(String loginKey) {
        GameZoneFragment fragment = new GameZoneFragment();
        Bundle args = new Bundle();
        args.putString(LOGIN_KEY, loginKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            loginKey = getArguments().getString(LOGIN_KEY);
        }
        // The children are created in onCreate, not onCreateView, so the same instances are reused
        // if the view is rebuilt.
        quizFragment = QuizFragment.newInstance(loginKey);
        // The game list always uses a two-column grid here.
        gameListFragment = GameListFragment.newInstance(loginKey, 2);
        gameListFragment.setListener(new GameListFragment.GameListCallback() {
        });
        premiumAdsFragment = DashboardFragment.newInstance(loginKey);
        premiumAdsFragment.setPlace("dashboard");
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_game_zone, container, false);

        ViewPager viewPager = view.findViewById(R.id.viewpager);
        tabLayout = view.findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);

        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        // The order of these additions sets the tab indices that selectTab uses.
        adapter.addFragment(premiumAdsFragment, getString(R.string.title_premium_ads));
        adapter.addFragment(quizFragment, getString(R.string.title_quiz_zone));
        adapter.addFragment(gameListFragment, getString(R.string.title_game_zone));
        viewPager.setAdapter(adapter);

        // Start on the quiz tab
        selectTab(1);
        return view;
    }

    public void selectTab(int tabIndex) {
        selectedTab = tabIndex;
        try {
            // The Handler posts to the current thread's looper, and the tab is chosen 100 ms
            // later. run reads selectedTab only then, so if selectTab is called again before the
            // delay ends, both posts select the later index. The try wraps only the posting, not
            // the later selection.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tabLayout.getTabAt(selectedTab).select();
                }
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An attaching context that lacks the interface fails right away with a RuntimeException.
        if (context instanceof GameZoneListener) {
            listener = (GameZoneListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2 is passed on; any other result is dropped here.
        if (requestCode == 2) {
            quizFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public void refresh() {
    }

    public interface GameZoneListener {
    }
}
