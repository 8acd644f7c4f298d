/*
 * Stand-in for the patching SDK, which no registry serves: a small working replacement of the
 * members that this library calls, written for this project (see README.md).
 */
package oracle.opatch.opatchsdk;

/**
 * Options of a rollback analysis.
 */
public class OPatchNRollbackOptions
{
    private boolean ohInstanceUp;

    public OPatchNRollbackOptions ohInstanceUp(boolean up)
    {
        this.ohInstanceUp = up;
        return this;
    }

    @Override
    public String toString()
    {
        return "ohInstanceUp=" + this.ohInstanceUp;
    }
}
