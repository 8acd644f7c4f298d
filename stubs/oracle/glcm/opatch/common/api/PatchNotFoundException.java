/*
 * Stand-in for the patching SDK, which no registry serves: a small working replacement of the
 * members that this library calls, written for this project (see README.md).
 */
package oracle.glcm.opatch.common.api;

/**
 * No patch is found at a location.
 */
public class PatchNotFoundException extends Exception
{
    public PatchNotFoundException(String message)
    {
        super(message);
    }
}
