package app.eltalin.pro.inc;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.content.ContextCompat;

import app.eltalin.pro.R;

/**
 * Small helpers shared by the screens: form checks, lifecycle checks and the app's colours.
 */
public class AppUtils {

    public static final int MIN_PASSWORD_LENGTH = 6;

    public static boolean hasMinLength(String password) {
        return password != null && password.length() >= MIN_PASSWORD_LENGTH;
    }

    public static boolean isEmail(String text) {
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * True when there is no activity to draw on any more: no context, or an activity that is
     * finishing or destroyed.
     */
    public static boolean isActivityFinishing(Context context) {
        if (context == null) {
            return true;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return activity.isFinishing() || activity.isDestroyed();
        }
        return false;
    }

    /** The app's gradient colours, for the confetti. */
    public static int[] getGradientColors(Context context) {
        return new int[]{ContextCompat.getColor(context, R.color.GradientPrimary),
                ContextCompat.getColor(context, R.color.GradientPrimaryDark)};
    }
}
