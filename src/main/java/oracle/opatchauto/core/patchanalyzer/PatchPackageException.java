package oracle.opatchauto.core.patchanalyzer;

/**
 * A system patch location whose bundle.xml cannot be read or does not match the location.
 */
public class PatchPackageException extends Exception
{
    public PatchPackageException(String message)
    {
        super(message);
    }
}
