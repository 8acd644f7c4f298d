package oracle.opatchauto.core.binary;

/**
 * A session request that OPatchAutoBinary refuses; the value is a BinarySessionErrorID's.
 */
public class BinarySessionException extends Exception
{
    private final int errorValue;

    public BinarySessionException(int errorValue, String message)
    {
        super(message);
        this.errorValue = errorValue;
    }

    public int getErrorValue()
    {
        return this.errorValue;
    }
}
