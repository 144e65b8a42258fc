/*
 * Enumerates four protection modes as plain constants with no data or behaviour.
 */
package app.rules;

public enum ProtectionMode {
    Default,
    NonStop,
    NonStopInBreak,
    BossPasswordProtection
}
