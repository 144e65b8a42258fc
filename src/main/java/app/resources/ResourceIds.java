package app.resources;

// Resource id arrays, with index constants into them.
public final class ResourceIds {
    /**
     * Both index constants fit each array below, since each holds two ids.
     */
    public static final int FIRST_INDEX = 0;
    public static final int SECOND_INDEX = 1;

    public static final int[] FIRST_IDS = { 2130968805, 2130968835 };
    public static final int[] SECOND_IDS = { 2130968803, 2130968929 };

}
