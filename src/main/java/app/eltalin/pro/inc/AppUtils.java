package app.eltalin.pro.inc;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.content.ContextCompat;

import app.eltalin.pro.R;

import java.util.ArrayList;

/**
 * Small helpers shared by the screens: form checks, lifecycle checks, the app's colours, HTML
 * texts and the installed apps.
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

    /** Server texts carry simple HTML; this gives the styled text to show. */
    public static Spanned fromHtmlText(String html) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /** The package names of the apps that the user installed, system apps left out. */
    public static ArrayList<String> getUserPackageNames(Context context) {
        ArrayList<String> names = new ArrayList<>();
        for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                names.add(app.packageName);
            }
        }
        return names;
    }

    public static float dpToPx(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
