/*
 * Shows a prompt card asking the user to set a sponsor, but only while the sponsor stored in
 * UserDataPrefs is empty; otherwise the whole card is hidden. The check runs once, when the view
 * is constructed, so an existing instance does not notice a sponsor saved later. Tapping the
 * button logs a SELECT_CONTENT analytics event tagged with the username and then opens the
 * UpdateSponsor screen.
 */
package app.eltalin.pro.inc.layout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.eltalin.pro.R;
import app.eltalin.pro.UpdateSponsor;
import app.eltalin.pro.inc.UserDataPrefs;

import com.google.android.material.card.MaterialCardView;
import com.google.firebase.analytics.FirebaseAnalytics;

public class update_sponsor extends LinearLayout {

    private TextView textView;
    private MaterialCardView container;
    public MaterialCardView actionButton;
    private TextView actionBtnText;


    public update_sponsor(Context context) {
        super(context);
        initViews(context);
    }

    public update_sponsor(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public update_sponsor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public update_sponsor(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }


    public void initViews(final Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Uses the same small-box layout as the notification view, attached to this view so the
        // lookups below find its children.
        li.inflate(R.layout.layout_notification_small_box, this, true);

        container = findViewById(R.id.container);
        textView = findViewById(R.id.text);
        actionButton = findViewById(R.id.actionBtn);
        actionBtnText = findViewById(R.id.actionBtnText);

        UserDataPrefs userDataPrefs = new UserDataPrefs(context);
        if (TextUtils.isEmpty(userDataPrefs.getSponsor())) {
            textView.setText(context.getResources().getString(R.string.prompt_update_sponsor_notification));
            actionBtnText.setText(context.getResources().getString(R.string.prompt_update_sponsor_action_btn_text));
            
            //Firebase event parameters
            final Bundle bundle = new Bundle();
            // The username is read now and stored in the bundle, so every click reports the value
            // that was stored at construction.
            bundle.putString("content", userDataPrefs.getUsername());
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sponsor_notificiation_box_click");
            final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            // The listener is set only in this branch; with a sponsor present, the card is hidden
            // and the button gets no handler.
            actionButton.setOnClickListener(view -> onActionClicked(firebaseAnalytics, bundle, context, view));
        } else {
            container.setVisibility(GONE);
        }
    }

    private static void onActionClicked(final FirebaseAnalytics firebaseAnalytics, final Bundle bundle, final Context context, final View view) {
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        // The intent targets UpdateSponsor through the application context. The flag lets
        // startActivity work whatever kind of context the view holds, including one that is not an
        // Activity.
        final Intent activity = new Intent(context.getApplicationContext(), UpdateSponsor.class);
        activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(activity);
    }
}
