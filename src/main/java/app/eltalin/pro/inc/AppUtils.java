package app.eltalin.pro.inc;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;

import androidx.core.content.ContextCompat;

import app.eltalin.pro.R;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Small helpers shared by the screens: form checks, lifecycle checks, colours, HTML texts, times,
 * the installed apps and the push token.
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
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

    /** Black or white, whichever reads better on the given background colour. */
    public static int getContrastColor(int background) {
        double luminance = 0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background);
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }

    /** An opaque colour picked at random, for avatars and ticket icons. */
    public static int randomColor() {
        Random random = new Random();
        return Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));
    }

    /** A time in epoch seconds as "5 minutes ago" and the like. */
    public static String formatTimeAgo(long epochSeconds) {
        return DateUtils.getRelativeTimeSpanString(epochSeconds * 1000, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Tells the server the device's push token with the device id, so that the pushes of the
     * account that logs in from this device reach it.
     */
    public static void registerDeviceToken(Context context, String token) {
        final Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        String url = "https://rewards.example/ajax/user.php?action=registerToken&__nonce=YOUR_API_NONCE&loginKey="
                + new LoginManager(context).getLoginKey();
        RequestManager.getInstance(context).addToRequestQueue(new StringRequest(Request.Method.POST, url, response -> { }, error -> { }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
    }
}
