/*
 * Builds a bordered button from an inflated layout that holds a text, an icon and an optional top
 * icon, all tinted with one color. The XML constructors first read the buttonWithTopIcon styleable
 * attributes into fields and then call initViews, which looks up the child views and pushes those
 * fields into them. The code-only constructor skips the attribute step. It therefore starts with
 * null text and icon, color 0 and the top icon hidden. setColor is the setter that restyles
 * several views at once: the text, both icon backgrounds and the border.
 */
package app.eltalin.pro.inc.layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.eltalin.pro.R;

public class buttonWithTopIcon extends RelativeLayout {


    Context context;

    String text;
    int color;
    Drawable icon;
    /**
     * Read only by initViews, where false hides the top icon. The attribute default is true, but
     * the field default used by the one-argument constructor is false.
     */
    boolean showTopIcon;

    TextView textView;
    ImageView iconView;
    ImageView topIconView;
    LinearLayout btnLayout;

    public buttonWithTopIcon(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public buttonWithTopIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs);
    }

    public buttonWithTopIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        readAttributes(attrs);
    }

    public buttonWithTopIcon(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        readAttributes(attrs);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        textView.setText(text);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        textView.setTextColor(color);

        // View.setBackgroundTintList exists from Lollipop on; older releases apply the same tint
        // through ViewCompat.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            iconView.setBackgroundTintList(ColorStateList.valueOf(color));
            topIconView.setBackgroundTintList(ColorStateList.valueOf(color));
        } else {
            ViewCompat.setBackgroundTintList(iconView, ColorStateList.valueOf(color));
            ViewCompat.setBackgroundTintList(topIconView, ColorStateList.valueOf(color));
        }

        // mutate() gives this button its own drawable state, so changing the stroke does not
        // recolor other views built from the same resource. The casts require the resource to be a
        // layer list whose background layer is a GradientDrawable.
        LayerDrawable btnBackground = (LayerDrawable) getResources().getDrawable(R.drawable.white_border_button_with_plus_icon).mutate();

        GradientDrawable background = (GradientDrawable) btnBackground.findDrawableByLayerId(R.id.background);
        background.setStroke((int) getResources().getDimension(R.dimen.buttonBorderWith), color);
        btnLayout.setBackground(btnBackground);
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * Only stores the drawable; the icon view receives it in initViews.
     */
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setShowTopIcon(boolean showTopIcon) {
        this.showTopIcon = showTopIcon;
    }

    void initViews() {
        inflate(context, R.layout.button_with_top_icon, this);
        textView = findViewById(R.id.text);
        iconView = findViewById(R.id.icon);
        topIconView = findViewById(R.id.topIcon);
        btnLayout = findViewById(R.id.btnLayout);

        // By this point the fields hold either the values from readAttributes or the defaults, and
        // these calls make the views match them.
        setText(text);
        setColor(color);
        iconView.setImageDrawable(icon);

        if (!showTopIcon)
            topIconView.setVisibility(GONE);
    }

    void readAttributes(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.buttonWithTopIcon);

        // recycle in finally returns the TypedArray even if a read throws. initViews runs only
        // after the reads, so the views receive the attribute values.
        try {
            text = a.getString(R.styleable.buttonWithTopIcon_buttonText);
            // If the attribute is missing, the color falls back to colorPrimary.
            color = a.getColor(R.styleable.buttonWithTopIcon_buttonColor, context.getResources().getColor(R.color.colorPrimary));
            icon = a.getDrawable(R.styleable.buttonWithTopIcon_buttonIcon);
            showTopIcon = a.getBoolean(R.styleable.buttonWithTopIcon_showTopIcon, true);
        } finally {
            a.recycle();
        }

        initViews();
    }

}
