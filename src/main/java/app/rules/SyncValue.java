/*
 * Wraps a string so that reading it, replacing it and comparing it without regard to case all
 * synchronize on the instance, letting threads share one value.
 */
package app.rules;

public class SyncValue {

	private String value = "";
	
	public SyncValue(String value) {
		this.value = value;
	}

	public synchronized boolean matchesIgnoreCase(String anotherValue) {
		return this.value.equalsIgnoreCase(anotherValue);
	}

	public synchronized String getValue() {
		return this.value;
	}

	public synchronized void setValue(String value) {
		this.value = value;
	}

	@Override
	public synchronized String toString(){
		return this.value;
	}
	
}
