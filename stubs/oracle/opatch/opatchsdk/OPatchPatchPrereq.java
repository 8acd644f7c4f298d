/*
 * Stand-in for the patching SDK, which no registry serves: a small working replacement of the
 * members that this library calls, written for this project (see README.md).
 */
package oracle.opatch.opatchsdk;

/**
 * One prerequisite check of an analysis; its name is its text.
 */
public class OPatchPatchPrereq
{
    private final String name;

    OPatchPatchPrereq(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return this.name;
    }
}
