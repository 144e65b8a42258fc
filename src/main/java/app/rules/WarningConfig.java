/*
 * Holds the settings for the warning shown as time runs out: whether it is on, how many minutes
 * ahead it fires, its message, alert flag and sound. load and save keep them in the owning
 * profile's INI section under fixed Warning keys, with no target prefix, so all targets in a
 * section share one warning.
 */
package app.rules;

public class WarningConfig {
    public boolean enabled;
    public int type;
    /**
     * Minutes left at or below which prepareWarning may fire.
     */
    public int count = 5;
    public int flag = AlertType.Message.value;
    public String messageNew = "";
    public String soundFileName = "";
    /**
     * The constructor calls resetDefaults, which replaces this initializer with 100.
     */
    public int soundVolume = 50;
    public TimeLimitSection profile;

    /**
     * profile must be non-null before load or save, since both read its section name.
     */
    public WarningConfig(TimeLimitSection profile) {
        this.profile = profile;
        resetDefaults();
    }

    public void resetDefaults() {
        enabled = true;
        count = 5;
        flag = AlertType.Message.value;
        messageNew = AppHelper.timeRunningOutMessage;
        soundFileName = "";
        soundVolume = 100;
    }

    /**
     * Every field is read from the profile's section. resetDefaults runs first, so missing keys
     * keep their defaults. The type key has no reset default and keeps its current value.
     */
    public void load(IniFile configStorage) {
        // Also restores the default message text when no message is stored.
        resetDefaults();
        count = configStorage.getInt(profile.sectionName, "Warning.Count", count);
        enabled = configStorage.getBoolean(profile.sectionName, "Warning.Enable", enabled);
        messageNew = configStorage.getString(profile.sectionName, "Warning.MessageNew", messageNew);
        soundFileName = configStorage.getString(profile.sectionName, "Warning.SoundFileName", soundFileName);
        soundVolume = configStorage.getInt(profile.sectionName, "Warning.SoundVolume", soundVolume);
        flag = configStorage.getInt(profile.sectionName, "Warning.Flag", flag);
        type = configStorage.getInt(profile.sectionName, "Warning.Type", type);
    }

    /**
     * All fields are written to the profile's section, where load reads them.
     */
    public void save(IniFile configStorage) {
        configStorage.putInt(profile.sectionName, "Warning.Count", count);
        configStorage.putBoolean(profile.sectionName, "Warning.Enable", enabled);
        configStorage.putString(profile.sectionName, "Warning.MessageNew", messageNew);
        configStorage.putString(profile.sectionName, "Warning.SoundFileName", soundFileName);
        configStorage.putInt(profile.sectionName, "Warning.SoundVolume", soundVolume);
        configStorage.putInt(profile.sectionName, "Warning.Flag", flag);
        configStorage.putInt(profile.sectionName, "Warning.Type", type);
    }
}
