/*
 * Maps each event type to the text label written into log entries; the switch names fifteen types
 * and a null type throws NullPointerException on entry.
 */
package app.rules;

public class EventLabels {

	public static String getLabel(EventType type) {
		switch (type) {
		case Start:
			return "Logon";
		case Stop:
			return "Logoff";
		case Terminate:
			return "Termination!";
		case Warning:
			return "The warning is showed";
		case PowerOn:
			return "Power On";
		case PowerOff:
			return "Power Off";
		case ProgramStart:
			return "Program start";
		case ProgramStop:
			return "Program stop";
		case ProgramTerminate:
			return "Program termination!";
		case URL:
			return "Internet";
		case URLStop:
			return "Internet stop";
		case Prize:
			return "Prize";
		case Service:
			return "Service";
		case Error:
			return "Error";
		case ContentStop:
			return "Content stop";
		default:
			break;
		}
		// Reached through the default branch for any type without a case, such as Unknown.
		return "Unknown";
	}

}
