/*
 * Section of type Tlo that owns a TimeLimit for ControlTarget.Main and, unless
 * withoutTimeLimitation is set, loads and saves that limit alongside the base keys.
 */
package app.rules;

public class TimeLimitSection extends Section {
    public boolean withoutTimeLimitation = false;
    public TimeLimit timeLimit = null;

    public TimeLimitSection() {
        super();
        // timeLimit is created only after Section's constructor returns; that is possible because
        // Section() calls initDefaults but not the reset override, which dereferences timeLimit.
        timeLimit = new TimeLimit(this, ControlTarget.Main);
    }

    @Override
    protected void initDefaults() {
        super.initDefaults();
        sectionType = SectionType.Tlo;
    }

    @Override
    public void reset() {
        super.reset();
        timeLimit.reset();
    }

    @Override
    public void load(IniFile s, boolean noDateChange) {
        super.load(s, noDateChange);
        // Defaults to the current value, since reset() does not clear this flag; when the flag is
        // true, timeLimit keeps the state that reset() left in super.load.
        withoutTimeLimitation = s.getBoolean(sectionName, "withoutTimeLimitation", withoutTimeLimitation);
        if (!withoutTimeLimitation) {
            timeLimit.load(s, noDateChange);
        }
    }

    @Override
    public void save(IniFile s) {
        super.save(s);
        s.putBoolean(sectionName, "withoutTimeLimitation", withoutTimeLimitation);
        if (!withoutTimeLimitation) {
            timeLimit.save(s);
        }
    }
}
