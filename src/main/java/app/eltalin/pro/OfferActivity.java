package app.eltalin.pro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.eltalin.pro.inc.AppUtils;
import app.eltalin.pro.inc.RequestManager;
import app.eltalin.pro.inc.model.Offer;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * One offer in full: its texts, the button that opens the offer, and its help when it has one.
 */
public class OfferActivity extends AppCompatActivity {

    private Offer offer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer);
        offer = (Offer) getIntent().getSerializableExtra("offer");
        setTitle(AppUtils.fromHtmlText(offer.getTitle()));

        ((TextView) findViewById(R.id.title)).setText(AppUtils.fromHtmlText(offer.getTitle()));
        ((TextView) findViewById(R.id.intro)).setText(AppUtils.fromHtmlText(offer.getIntro()));
        ((TextView) findViewById(R.id.payout)).setText(AppUtils.fromHtmlText(offer.getPayout()));
        ((TextView) findViewById(R.id.description)).setText(AppUtils.fromHtmlText(offer.getDescription()));
        ((TextView) findViewById(R.id.rule)).setText(AppUtils.fromHtmlText(offer.getRule()));
        ImageView thumbnail = findViewById(R.id.thumbnail);
        RequestManager.getInstance(this).getImageLoader().get(offer.getThumbnail(), new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                thumbnail.setImageBitmap(response.getBitmap());
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        TextView actionButton = findViewById(R.id.actionBtn);
        actionButton.setText(offer.getButtonText());
        actionButton.setOnClickListener(v -> open(offer.getUrl()));

        TextView helpButton = findViewById(R.id.helpBtn);
        helpButton.setVisibility(offer.isShowHelpButton() ? View.VISIBLE : View.GONE);
        helpButton.setText(offer.getHelpButtonText());
        helpButton.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(offer.getHelpButtonText())
                .setMessage(AppUtils.fromHtmlText(offer.getHelpText()))
                .setPositiveButton(R.string.action_open, (dialog, which) -> open(offer.getHelpUrl()))
                .show());
    }

    private void open(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
