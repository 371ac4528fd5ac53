/*
 * Static helpers that reach the running Application without being handed a Context, and use it to
 * look up strings, drawables, colors, preferences and screen density. getApp finds the Application
 * by reflection, and every other method goes through it, so they only work inside a started app
 * process.
 */
package se.mimerel.cloudqr.services;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import se.mimerel.cloudqr.R;

public class AppHolder {

    public static final String TAG = "se.mimerel.cloudqr";

    /**
     * Calls the static ActivityThread.currentApplication method reflectively; any failure, such as
     * a missing class or method, is rethrown as an AssertionError.
     */
    public static Application getApp() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object application = activityThreadClass.getDeclaredMethod("currentApplication").invoke(null);
            return (Application) application;
        } catch (final Throwable ex) {
            throw new AssertionError(ex);
        }
    }

    public static Context getContext() {
        return getApp().getApplicationContext();
    }

    public static String getString(int resourceId) {
        return getContext().getResources().getString(resourceId);
    }

    /**
     * Looks a string resource up by name at run time. An unknown name gives id 0, which makes
     * getString throw NotFoundException, so the name itself comes back: "login_failed" with no
     * such resource returns "login_failed".
     */
    public static String getString(String virtualResourceName) {
        try {
            return getString(getResourceId(virtualResourceName));
        }catch (Resources.NotFoundException exception) {
            return virtualResourceName;
        }
    }

    /**
     * Returns 0 when the app package has no string resource of that name.
     */
    public static int getResourceId(String name) {
        return getApp().getResources().getIdentifier(name, "string", getApp().getPackageName());
    }

    public static int getDrawableId(String name) {
        return getApp().getResources().getIdentifier(name, "drawable", getApp().getPackageName());
    }

    public static Drawable getDrawable(int resourceId) {
        return ContextCompat.getDrawable(getContext(), resourceId);
    }

    public static int getColor(int resourceId) {
        return ContextCompat.getColor(getContext(), resourceId);
    }

    /**
     * The preferences file name comes from a string resource, and MODE_PRIVATE keeps the file to
     * this app.
     */
    public static SharedPreferences getPreferences() {
        return getContext().getSharedPreferences(getString(R.string.prefs_file), Context.MODE_PRIVATE);
    }

    /**
     * Multiplies the input by the display's logical density and rounds it: 10 at density 2.0 gives
     * 20, and 3 at density 1.5 gives 5 (4.5 rounds up).
     */
    public static int toDP(int px) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        float logicalDensity = displayMetrics.density;
        return Math.round(px * logicalDensity);
    }
}
