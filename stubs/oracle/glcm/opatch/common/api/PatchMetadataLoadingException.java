/*
 * Stand-in for the patching SDK, which no registry serves: a small working replacement of the
 * members that this library calls, written for this project (see README.md).
 */
package oracle.glcm.opatch.common.api;

/**
 * The metadata of a patch folder cannot be read.
 */
public class PatchMetadataLoadingException extends Exception
{
    public PatchMetadataLoadingException(String message)
    {
        super(message);
    }
}
