/*
 * One shared instance holds the AppSettings last passed to apply. Each call replaces the previous
 * value, and it starts as null.
 */
package settings;

// Holds the app's current settings
public class SettingsManager {
    private static final SettingsManager instance = new SettingsManager();
    private AppSettings current;

    public static SettingsManager getInstance() {
        return instance;
    }

    public void apply(AppSettings settings) {
        current = settings;
    }
}
