package app.rules;

public enum SectionType {
    None,
    Tlo,
    Principal,
    Prize,
    Browser,
    Messanger,
    ProcessToStopsIfSessionLocked       // Process that can interfere to stop if session is locked "P2SISL"
}
