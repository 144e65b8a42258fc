package app.rules;

/** Type of listed object */
public enum ObjectType {
	/**
	 * None is returned for empty names and for stored text that is not recognised.
	 */
	None, Exe, Folder, Url, Group
}
