package settings;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Map;

// The app's settings as its default preferences hold them
public class AppSettings {
    private final Map<String, ?> values;

    private AppSettings(Map<String, ?> values) {
        this.values = values;
    }

    public static AppSettings load(Context context) {
        return new AppSettings(PreferenceManager.getDefaultSharedPreferences(context).getAll());
    }
}
