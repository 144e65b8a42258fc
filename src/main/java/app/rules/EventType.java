/*
 * Event kinds; their declaration order fixes each constant's ordinal.
 */
package app.rules;

public enum EventType
{
    Unknown, Start, Stop, Terminate, Warning, PowerOn, PowerOff, ProgramStart, ProgramStop, ProgramTerminate, URL, URLStop, Prize, Service, Error, ContentStop
}
