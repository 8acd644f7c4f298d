/*
 * Stand-in for the patching SDK, which no registry serves: a small working replacement of the
 * members that this library calls, written for this project (see README.md).
 */
package oracle.opatch.opatchsdk;

import java.util.HashMap;
import java.util.List;

/**
 * What an analysis found: its prerequisites with their status, and the patches it would apply or
 * roll back, in the order given.
 */
public interface IAnalysisReport
{
    HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck> getPrereqResults();

    List<OPatchPatch> getNApplyPatches();

    List<OPatchPatch> getNRollbackPatches();
}
