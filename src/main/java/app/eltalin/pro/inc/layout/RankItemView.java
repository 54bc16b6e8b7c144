/*
 * Shows one leaderboard entry: an avatar circle with a first-letter placeholder, a name, a
 * username, a rank and a point count. The constructor inflates the layout, and then initViews
 * pushes every stored field through its setter. Each setter therefore both records a value and
 * updates the matching view. Rank and points count up from zero with a 300 ms ValueAnimator. The
 * avatar comes either from a Drawable or from a URL loaded through the shared RequestManager image
 * loader, and either path hides the letter placeholder.
 */
package app.eltalin.pro.inc.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.eltalin.pro.R;
import app.eltalin.pro.inc.RequestManager;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.VolleyError;
import io.github.florent37.shapeofview.shapes.CircleView;

import java.text.NumberFormat;

public class RankItemView extends RelativeLayout {

    Context context;

    String name;
    ImageView thumbnail;
    TextView nameText;
    TextView usernameText;
    CircleView thumbnailContainer;
    TextView firstLetterText;
    TextView rankText;
    String avatarUrl;
    Drawable avatar;
    String username;
    /**
     * Used as the rank label's background. It stays 0 until it is set, and 0 as an ARGB color is
     * fully transparent.
     */
    int rankBackgroundColor;
    int avatarBorderColor;
    private TextView pointText;
    int point;


    int rank;

    public RankItemView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }


    public void setAvatarBorderColor(int color) {
        this.avatarBorderColor = color;
        thumbnailContainer.setBorderColor(color);
    }

    public void setPoint(int point) {
        this.point = point;
        // The final value appears at once as plain digits. The animator below then overwrites it
        // frame by frame, counting up from 0 and formatting for the default locale. For example,
        // 1234 ends as "1,234" in a US locale.
        pointText.setText(String.valueOf(point));

        ValueAnimator countAnimator = ValueAnimator.ofInt(0, point);
        countAnimator.addUpdateListener(animation -> animatePointText(animation));
        countAnimator.setDuration(300);
        countAnimator.start();
    }

    private void animatePointText(final ValueAnimator valueAnimator) {
        pointText.setText(NumberFormat.getInstance().format(valueAnimator.getAnimatedValue()));
    }

    void initViews() {
        // The views must be looked up before the setters run, because each setter writes straight
        // to its view. At construction every field still holds its default (null strings, a null
        // avatar, zero numbers), so these calls mostly reset the layout. The null avatar and URL
        // are skipped, and rank and points animate from 0 to 0.
        inflate(context, R.layout.leaderboard_top_user, this);
        thumbnail = findViewById(R.id.thumbnail);
        firstLetterText = findViewById(R.id.firstLetter);
        nameText = findViewById(R.id.name);
        usernameText = findViewById(R.id.username);
        rankText = findViewById(R.id.rankText);
        thumbnailContainer = findViewById(R.id.thumbnail_container);
        pointText = findViewById(R.id.point);
        setRankBackgroundColor(rankBackgroundColor);
        setAvatarBorderColor(avatarBorderColor);
        setAvatar(avatar);
        setAvatarUrl(avatarUrl);
        setName(name);
        setRank(rank);
        setPoint(point);
    }

    public void setName(String name) {
        this.name = name;
        // A null or empty name leaves the current text and letter unchanged. Otherwise the first
        // character becomes the placeholder; for example, "Ranker" gives "R".
        if(!TextUtils.isEmpty(name)) {
            nameText.setText(name);
            firstLetterText.setText(name.substring(0,1));
        }
    }

    public void setUsername(String username) {
        this.username = username;
        usernameText.setText(username);
    }


    public void setAvatarUrl(String url) {
        this.avatarUrl = url;
        if (!TextUtils.isEmpty(avatarUrl)) {
            // The Volley image loader may call onResponse immediately, with isImmediate true, and
            // again after a network load. On failure the letter placeholder stays visible.
            RequestManager.getInstance(getContext()).getImageLoader().get(avatarUrl,
                    new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
        //Failed to fetch the media
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            thumbnail.setImageBitmap(response.getBitmap());
                            firstLetterText.setVisibility(GONE);
                        }
                    });
        }
    }

    public void setAvatar(Drawable avatar) {
        this.avatar = avatar;
        if (avatar != null) {
            thumbnail.setImageDrawable(avatar);
            firstLetterText.setVisibility(GONE);
        }
    }

    public void setRank(int rank) {
        this.rank = rank;
        rankText.setText(String.valueOf(rank));
        // Uses the same count-up as setPoint: from 0 to the rank in 300 ms, formatted for the
        // default locale.
        ValueAnimator countAnimator = ValueAnimator.ofInt(0, rank);
        countAnimator.setDuration(300);
        countAnimator.addUpdateListener(animation -> animateRankText(animation));
        countAnimator.start();
    }

    private void animateRankText(final ValueAnimator valueAnimator) {
        rankText.setText(NumberFormat.getInstance().format(valueAnimator.getAnimatedValue()));
    }

    public void setRankBackgroundColor(int color) {
        this.rankBackgroundColor = color;
        rankText.setBackgroundColor(color);
    }

}
