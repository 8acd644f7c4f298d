/*
 * Stand-in for the patching SDK, which no registry serves: a small working replacement of the
 * members that this library calls, written for this project (see README.md).
 */
package oracle.opatch.opatchsdk;

/**
 * An analysis found nothing it could go on with.
 */
public class FailedPrereqException extends Exception
{
    public FailedPrereqException(String message)
    {
        super(message);
    }
}
