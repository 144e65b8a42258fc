/*
 * Prize-type section that records its last use time, a NonStop flag, a TimeRange flag and a Count,
 * keeping them alongside the base keys.
 */
package app.rules;

import java.util.Date;

public class UsageSection extends Section {
    public Date lastUseTime = Utils.minDate;
    public boolean nonStop = false;     // Необходимо непрерывно повторять проверку с целью продлить или запустить не разовое разрешение.
    public boolean timeRange = true; // если в пределах временного диапазона то сброс разрешения
    public int count = 60;         // продолжительность разрешения в минутах

    public UsageSection() {
        super();
    }

    public UsageSection(String propName) {
        super(propName);
    }

    @Override
    protected void initDefaults() {
        super.initDefaults();
        sectionType = SectionType.Prize;
    }


    @Override
    public void load(IniFile s, boolean noDateChange){
        super.load(s, noDateChange);
        // Load and save must both use the key spelled LastUsetDT to read existing files. Missing
        // keys take fixed defaults here, not the current field values.
        lastUseTime = s.getDate(sectionName, "LastUsetDT", Utils.minDate);
        nonStop = s.getBoolean(sectionName, "NonStop", false);
        timeRange = s.getBoolean(sectionName, "TimeRange", true);
        count = s.getInt(sectionName, "Count", 60);
    }

    @Override
    public void save(IniFile s){
        super.save(s);
        s.putDate(sectionName, "LastUsetDT", lastUseTime);
        s.putBoolean(sectionName, "NonStop", nonStop);
        s.putBoolean(sectionName, "TimeRange", timeRange);
        s.putInt(sectionName, "Count", count);
    }

    /**
     * Disables the section, stamps the current time and at once saves the whole section into
     * AppHelper.configStore.
     */
    public void recordUse(){
        enabled = false;
        lastUseTime = new Date();
        save(AppHelper.configStore);
    }
}
