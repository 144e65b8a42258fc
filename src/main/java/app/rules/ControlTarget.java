/*
 * Lists the controllable targets, each with a distinct power-of-two flag.
 */
package app.rules;

public enum ControlTarget {
    None(0),
    Main(1),
    Browser(2),
    Messanger(4),
    Program(8),
    Url(16);

    public int value;

    ControlTarget(int value) {
        this.value = value;
    }
}
