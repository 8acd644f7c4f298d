/*
 * Stand-in for the patching SDK, which no registry serves: a small working replacement of the
 * members that this library calls, written for this project (see README.md).
 */
package oracle.opatch.opatchsdk;

/**
 * Options of an apply analysis.
 */
public class OPatchNApplyOptions
{
    private boolean ohInstanceUp;
    private boolean forceConflict;

    public OPatchNApplyOptions ohInstanceUp(boolean up)
    {
        this.ohInstanceUp = up;
        return this;
    }

    /**
     * When set, a conflict with the installed patches does not fail the analysis.
     */
    public OPatchNApplyOptions forceConflict(boolean force)
    {
        this.forceConflict = force;
        return this;
    }

    boolean isForceConflict()
    {
        return this.forceConflict;
    }

    @Override
    public String toString()
    {
        return "ohInstanceUp=" + this.ohInstanceUp + ", forceConflict=" + this.forceConflict;
    }
}
