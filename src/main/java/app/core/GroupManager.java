package app.core;

/**
 * Holds the host it is given; MainBase creates it with the other managers.
 */
public class GroupManager {
	private MainBase logger;

	public void setLogger(MainBase logger) {
		this.logger = logger;
	}
}
