/*
 * Collects an optional sponsor code and sends it to the server with the stored login key. On
 * acceptance it saves the code, plays a congratulations sequence and then moves on to
 * MainActivity. A sponsor saved during the welcome flow is submitted automatically when the
 * session has none yet. submitSponsor sends the request, and its answer reaches handleResponse or
 * handleError, both of which report through the single message view. Skipping asks for
 * confirmation first, and declining the bonus there goes straight to MainActivity.
 */
package app.eltalin.pro;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.eltalin.pro.inc.AppUtils;
import app.eltalin.pro.inc.LoginManager;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.UserDataPrefs;
import app.eltalin.pro.inc.WelcomePrefs;
import app.eltalin.pro.inc.animation.DampedCosineInterpolator;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.jinatonic.confetti.CommonConfetti;
import com.google.android.material.card.MaterialCardView;
import com.robinhood.ticker.TickerUtils;
import com.robinhood.ticker.TickerView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSponsor extends AppCompatActivity {
    /**
     * Profile store, read for the sponsor bonus shown in several texts and written with the
     * accepted sponsor.
     */
    private UserDataPrefs session;
    EditText sponsorInput;
    TextView messageView;
    /**
     * Root view that carries the animated gradient background and serves as the confetti area.
     */
    FrameLayout container;
    private TextView skipButton;
    private TickerView bonusPointsView;
    private FrameLayout congratulationContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_sponsor);
        session = new UserDataPrefs(this);

        container = findViewById(R.id.container);
        congratulationContainer = findViewById(R.id.congratulationContainer);
        // Hidden until a sponsor is accepted; showCongratulations reveals it.
        congratulationContainer.setVisibility(View.GONE);

        bonusPointsView = findViewById(R.id.bonusPoints);
        // Lets the ticker animate through both digits and letters when its text changes.
        bonusPointsView.setCharacterLists(TickerUtils.provideNumberList() + TickerUtils.provideAlphabeticalList());
        skipButton = findViewById(R.id.skipBtn);

        MaterialCardView submitButton = findViewById(R.id.submitSponsor);
        sponsorInput = findViewById(R.id.sponsor);
        submitButton.setOnClickListener(this::onSubmitClicked);
        // Submit on the IME send action or on a pressed Enter key
        sponsorInput.setOnEditorActionListener((v, id, event) -> {
            if (id == EditorInfo.IME_ACTION_SEND || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                // Going through the button applies the empty-field check of onSubmitClicked to
                // keyboard submits too.
                submitButton.performClick();
                return true;
            }
            return false;
        });
        skipButton.setOnClickListener(this::onSkipClicked);
        messageView = findViewById(R.id.message);

        TextView termsText = findViewById(R.id.sponsor_tos);
        termsText.setText(getString(R.string.sponsor_tos, session.getSponsorBonus()));
        animateIntro();

        WelcomePrefs welcomePrefs = new WelcomePrefs(this);
        // Runs only when a sponsor was saved earlier and the session still has none, so a session
        // that already has a sponsor is not submitted again.
        if (!TextUtils.isEmpty(welcomePrefs.getSponsor()) && TextUtils.isEmpty(session.getSponsor())) {
            sponsorInput.setText(welcomePrefs.getSponsor());
            submitSponsor();
        }

    }

    private void onSubmitClicked(View v) {
        // An empty field only shows an error, and no request is sent.
        if (TextUtils.isEmpty(sponsorInput.getText().toString())) {
            sponsorInput.setError(getString(R.string.error_field_required));
        } else {
            submitSponsor();
        }
    }

    private void onSkipClicked(View v) {
        showConfirmDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set in onStart, so the bonus points text animates over three seconds each time the
        // screen becomes visible.
        bonusPointsView.setAnimationDuration(3000L);
        bonusPointsView.setText(getString(R.string.points, session.getSponsorBonus()));
    }

    /**
     * Colours the shared message line by outcome and makes it visible; each call replaces the
     * previous text.
     */
    void showMessage(String message, boolean error) {
        if (error) {
            messageView.setTextColor(getResources().getColor(R.color.colorError));
        } else {
            messageView.setTextColor(getResources().getColor(R.color.colorSuccess));
        }
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * The positive button only closes the dialog so a code can still be entered; the negative one
     * leaves for MainActivity without a sponsor.
     */
    public void showConfirmDialog() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_are_you_sure_title)).setMessage(getString(R.string.sponsor_tos_not_agree, session.getSponsorBonus()))
                .setIcon(R.mipmap.ic_launcher_round).setPositiveButton(R.string.wait, UpdateSponsor::onWaitClicked)
                .setNegativeButton(R.string.dialog_i_donot_want, this::onDisagreeClicked)
                .show();
    }

    private static void onWaitClicked(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void onDisagreeClicked(DialogInterface dialog, int id) {
        // Passes null as the view because onContinueClicked does not use it.
        onContinueClicked(null);
    }

    void submitSponsor() {
        showMessage(getString(R.string.prompt_processing), false);
        // The login key from LoginManager goes in the query string and the sponsor code in the
        // form body.
        final String url = "https://rewards-portal.example/ajax/updateSponsor.php?__nonce=NONCE_PLACEHOLDER&loginKey=" + new LoginManager(this).getLoginKey();
        final Map<String, String> hashMap = new HashMap<>();
        // The input is read here, when the request is built, and handleResponse saves this same
        // code, whatever is typed while the request runs.
        hashMap.put("sponsor", sponsorInput.getText().toString());
        // The overridden getParams() supplies the form parameters sent with the request.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> handleResponse(response, hashMap.get("sponsor")), this::handleError) {
            @Override
            protected Map<String, String> getParams() {
                return hashMap;
            }
        };
        RequestManager.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * A status of 200 saves the sponsor sent and shows the congratulations screen. Any other status
     * shows the server's "err" string as an error, and an unreadable answer the server error.
     */
    private void handleResponse(String response, String sponsor) {
        Log.d("UpdateSponsor_log", response);
        try {
            JSONObject jsonResponse = new JSONObject(response);
            if (jsonResponse.getInt("status") == 200) {
                session.setSponsor(sponsor);
                showCongratulations();
            } else {
                showMessage(jsonResponse.getString("err"), true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showMessage(getString(R.string.error_server), true);
        }
    }

    /**
     * Connection and HTTP failures show the same server error as an unreadable answer.
     */
    private void handleError(VolleyError error) {
        Log.d("UpdateSponsor_log", "error", error);
        showMessage(getString(R.string.error_server), true);
    }

    /**
     * Plays a timed sequence. The bonus text bounces at once, the thanks line appears with the
     * same animation after 600 ms, and the continue button slides in from 1000 pixels to the left
     * after 1200 ms.
     */
    void showCongratulations() {
        congratulationContainer.setVisibility(View.VISIBLE);

        // One burst from the centre of the container, then confetti that keeps falling.
        CommonConfetti.explosion(container, container.getWidth() / 2, container.getHeight() / 2, AppUtils.getGradientColors(this)).oneShot();
        CommonConfetti.rainingConfetti(container, AppUtils.getGradientColors(this)).infinite();

        TextView bonusText = findViewById(R.id.congratulationText2);
        TextView thanksText = findViewById(R.id.congratulationText3);
        // Hidden now and shown later by revealView.
        thanksText.setVisibility(View.GONE);
        bonusText.setText(getString(R.string.points, session.getSponsorBonus()));

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        anim.setInterpolator(new DampedCosineInterpolator(0.1, 20.0));
        anim.setDuration(500);

        bonusText.startAnimation(anim);


        // Restarts the same bounce Animation instance on the thanks line after the delay.
        new Handler().postDelayed(() -> revealView(thanksText, anim), 600);

        MaterialCardView continueButton = findViewById(R.id.continueToMainActivity);
        continueButton.setOnClickListener(this::onContinueClicked);

        continueButton.setTranslationX(-1000f);
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(continueButton, "translationX", 0f);
        objectAnimator.setDuration(500);

        new Handler().postDelayed(() -> runAnimator(objectAnimator), 1200);
    }

    private static void revealView(TextView textView, Animation anim) {
        textView.setVisibility(View.VISIBLE);
        textView.startAnimation(anim);
    }

    /**
     * Finishes this activity, so Back from MainActivity does not return here.
     */
    private void onContinueClicked(View v) {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private static void runAnimator(ObjectAnimator objectAnimator) {
        objectAnimator.start();
    }

    /**
     * Slides the logo in from 1000 pixels to the right over 500 ms. Over 1000 ms it also moves the
     * bottom colour of the container's top-to-bottom gradient from dark to primary. A failing
     * frame cancels the colour animation.
     */
    public void animateIntro() {
        ImageView title = findViewById(R.id.logo);
        title.setTranslationX(1000f);
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(title, "translationX", 0f);
        objectAnimator.setDuration(500);
        objectAnimator.start();

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.GradientPrimaryDark),
                getResources().getColor(R.color.GradientPrimary));

        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                try {
                    GradientDrawable backgroundGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{getResources().getColor(R.color.GradientPrimaryDark), (int) animator.getAnimatedValue()});
                    backgroundGradient.setCornerRadius(0f);
                    container.setBackground(backgroundGradient);
                } catch (Exception e) {
                    e.printStackTrace();
                    colorAnimation.cancel();
                }
            }
        });
        colorAnimation.setDuration(1000);
        colorAnimation.start();
    }
}
