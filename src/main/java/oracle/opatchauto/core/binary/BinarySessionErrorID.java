package oracle.opatchauto.core.binary;

/**
 * The errors that a BinarySessionException carries, each with its value.
 */
public enum BinarySessionErrorID
{
    /**
     * Patching was asked from analysis results of the other mode.
     */
    INVALID_ANALYZE_RESULT(1);

    private final int value;

    private BinarySessionErrorID(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }
}
