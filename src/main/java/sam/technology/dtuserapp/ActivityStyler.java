package sam.technology.dtuserapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.Locale;

import sam.technology.easy.R;

/**
 * Applies the saved app colour, theme mode and language to an activity before it inflates its
 * views; the values persist in the "pref" preferences.
 */
class ActivityStyler {
    private static final int[] THEMES = {R.style.AppTheme, R.style.AppTheme_ONE, R.style.AppTheme_TWO,
            R.style.AppTheme_THREE, R.style.AppTheme_FOUR, R.style.AppTheme_FIVE, R.style.AppTheme_SIX,
            R.style.AppTheme_SEVEN, R.style.AppTheme_EIGHT};
    private static final int[] NIGHT_MODES = {AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
            AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES};

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    public static AppColor getAppColor(Context context) {
        return AppColor.fromOrdinal(prefs(context).getInt("appColor", AppColor.DEFAULT.ordinal()));
    }

    public static void setAppColor(Activity activity, AppColor color) {
        prefs(activity).edit().putInt("appColor", color.ordinal()).apply();
        activity.setTheme(THEMES[color.ordinal()]);
    }

    public static ThemeMode getThemeMode(Context context) {
        return ThemeMode.valueOf(prefs(context).getString("themeMode", ThemeMode.FollowSystem.name()));
    }

    public static void setThemeMode(Activity activity, ThemeMode mode) {
        prefs(activity).edit().putString("themeMode", mode.name()).apply();
        AppCompatDelegate.setDefaultNightMode(NIGHT_MODES[mode.ordinal()]);
    }

    public static Language getLanguage(Context context) {
        return Language.valueOf(prefs(context).getString("language", Language.FollowSystem.name()));
    }

    public static void setLanguage(Activity activity, Language language) {
        prefs(activity).edit().putString("language", language.name()).apply();
        Locale locale = language == Language.EN ? new Locale("en")
                : language == Language.BN ? new Locale("bn")
                : Resources.getSystem().getConfiguration().locale;
        Resources resources = activity.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
