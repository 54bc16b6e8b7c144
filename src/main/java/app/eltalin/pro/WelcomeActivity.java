/*
 * Shows first-run onboarding slides in a pager with a row of page dots, then sends the user to
 * LoginActivity in login or register mode. On later launches, once WelcomePrefs no longer reports
 * a first-time launch, onCreate opens the login screen straight away and finishes. openAuthScreen
 * clears that flag and starts LoginActivity with the chosen mode in the open extra. It then logs
 * the choice to Firebase Analytics and finishes this activity. updateDots rebuilds the dots
 * whenever the pager selects a page.
 */
package app.eltalin.pro;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.eltalin.pro.inc.WelcomePrefs;

import com.google.firebase.analytics.FirebaseAnalytics;

public class WelcomeActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private SlidePagerAdapter pagerAdapter;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    private int[] slideLayouts;
    private FirebaseAnalytics analytics;
    private WelcomePrefs authPrefs;
    /**
     * Only page selection is handled: it redraws the dots with the new page highlighted.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            updateDots(position);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) { }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) { }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Layout stable and fullscreen, so the content draws behind the status bar
            getWindow().getDecorView().setSystemUiVisibility(1280);
        }
        setContentView(R.layout.activity_welcome);
        Log.d("FTPM", "Launched");
        TextView loginLink = findViewById(R.id.loginLink);
        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAuthScreen(v, "login");
            }
        });
        this.authPrefs = new WelcomePrefs(this);
        this.analytics = FirebaseAnalytics.getInstance(this);
        // When onboarding has been seen, it jumps to login using the link before layout; the link
        // then has zero size, so openAuthScreen skips the scale-up animation.
        if (!this.authPrefs.isFirstTimeLaunch()) {
            openAuthScreen(loginLink, "login");
            finish();
        }
        Bundle bundle = new Bundle();
        bundle.putInt("view", 1);
        // Logs one view event for the welcome screen.
        this.analytics.logEvent("WelcomeActivity", bundle);
        this.viewPager = findViewById(R.id.view_pager);
        this.dotsLayout = findViewById(R.id.layoutDots);
        // The order and count of these layouts drive both the pager pages and the number of dots.
        this.slideLayouts = new int[]{R.layout.welcome_slide1, R.layout.welcome_slide2, R.layout.welcome_slide4, R.layout.welcome_slide5, R.layout.welcome_slide6, R.layout.welcome_slide7, R.layout.welcome_slide8, R.layout.welcome_slide9};
        // Draws the dots before the pager is set up, so the first page is highlighted from the
        // start.
        updateDots(0);
        enableSystemBarDrawing();
        this.pagerAdapter = new SlidePagerAdapter();
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.addOnPageChangeListener(this.pageChangeListener);
        findViewById(R.id.registerLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAuthScreen(v, "register");
            }
        });
    }

    /**
     * Rebuilds every dot on each call instead of recolouring, so the row always matches
     * slideLayouts. currentPage must be a valid index: with eight slides and page 2, the third dot
     * gets the active colour and the other seven the inactive one.
     */
    private void updateDots(int currentPage) {
        this.dots = new TextView[this.slideLayouts.length];
        int colorActive = getResources().getColor(R.color.dot_active);
        int colorInactive = getResources().getColor(R.color.dot_inactive);
        this.dotsLayout.removeAllViews();
        for (int i = 0; i < this.dots.length; i++) {
            this.dots[i] = new TextView(this);
            this.dots[i].setText(Html.fromHtml("&#8226;"));
            this.dots[i].setTextSize(35.0f);
            this.dots[i].setTextColor(colorInactive);
            this.dotsLayout.addView(this.dots[i]);
        }
        if (this.dots.length > 0) {
            this.dots[currentPage].setTextColor(colorActive);
        }
    }

    /**
     * Inflates one slide per position from slideLayouts and uses the view itself as the page key.
     * isViewFromObject checks that key by identity, and destroyItem removes it from the container.
     */
    public class SlidePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public SlidePagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            this.inflater = (LayoutInflater) WelcomeActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = this.inflater.inflate(WelcomeActivity.this.slideLayouts[position], container, false);
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return WelcomeActivity.this.slideLayouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }

    /**
     * The first-run flag is cleared before anything else, so the slides are not shown again
     * whichever button is used. A null mode falls back to "Login".
     */
    private void openAuthScreen(View view, String calledFrom) {
        this.authPrefs.setFirstTimeLaunch(false);
        Bundle bundle = new Bundle();
        if (calledFrom == null) {
            calledFrom = "Login";
        }
        Intent startIntent = new Intent(this, LoginActivity.class);
        startIntent.putExtra("open", calledFrom);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view.getWidth() > 0 && view.getHeight() > 0) {
            // The thumbnail is a bitmap the size of the tapped view, filled with one solid colour.
            // A view not laid out yet (the redirect from onCreate) opens the screen unanimated.
            Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.parseColor("#308cf8"));
            startActivity(startIntent, ActivityOptions.makeThumbnailScaleUpAnimation(view, b, 0, 0).toBundle());
        } else {
            startActivity(startIntent);
        }
        // The analytics event records which mode was opened.
        bundle.putString("open", calledFrom);
        this.analytics.logEvent("WelcomeActivity_action", bundle);
        finish();
    }

    private void enableSystemBarDrawing() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
            getWindow().addFlags(Integer.MIN_VALUE);
        }
    }
}
