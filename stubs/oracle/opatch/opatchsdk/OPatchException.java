/*
 * Stand-in for the patching SDK, which no registry serves: a small working replacement of the
 * members that this library calls, written for this project (see README.md).
 */
package oracle.opatch.opatchsdk;

/**
 * A patching operation or a patch's metadata failed.
 */
public class OPatchException extends Exception
{
    public OPatchException(String message)
    {
        super(message);
    }
}
