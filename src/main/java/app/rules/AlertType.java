/*
 * Alert kinds with integer codes; the nonzero codes are distinct powers of two.
 */
package app.rules;

public enum AlertType
{
    None(0), Message(1), SoundFile(2), Beep(4);
    public int value;
    AlertType(int value)
    {
        this.value = value;
    }
}
