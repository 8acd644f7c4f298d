package oracle.opatchauto.core.binary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.opatch.opatchsdk.IAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatch;

/**
 * The results of an analysis or of patching, in one mode (apply or rollback). An analysis also
 * keeps what patching from it needs: its report and the system patches it gathered.
 */
public class SessionResults implements OPatchBinarySessionResult
{
    private final boolean analyze;
    private final boolean rollback;
    private boolean nAnalysis = false;
    private final ArrayList<PatchResult> results = new ArrayList<PatchResult>();
    private IAnalysisReport analysisReport = null;
    private ArrayList<String> rollbackBundlePatchId = new ArrayList<String>();
    private HashMap<String, String> systemPatchToBeApplied = new HashMap<String, String>();

    public SessionResults(boolean analyze, boolean rollback)
    {
        this.analyze = analyze;
        this.rollback = rollback;
    }

    public boolean isRollback()
    {
        return this.rollback;
    }

    /**
     * Set when every patch was analysed together in one report.
     */
    public void setNAnalysis(boolean nAnalysis)
    {
        this.nAnalysis = nAnalysis;
    }

    public boolean isNAnalysis()
    {
        return this.nAnalysis;
    }

    public void addPatchResult(PatchResult result)
    {
        this.results.add(result);
    }

    public void addPatchResults(List<PatchResult> results)
    {
        this.results.addAll(results);
    }

    public ArrayList<PatchResult> getAllResults()
    {
        return this.results;
    }

    public ArrayList<PatchResult> getSuccessfulPatches()
    {
        return getPatches(PatchResult.SUCCESSFUL);
    }

    public ArrayList<PatchResult> getFailedPatches()
    {
        return getPatches(PatchResult.FAILED);
    }

    public ArrayList<PatchResult> getSkippedPatches()
    {
        return getPatches(PatchResult.SKIPPED);
    }

    private ArrayList<PatchResult> getPatches(String result)
    {
        ArrayList<PatchResult> patches = new ArrayList<PatchResult>();
        for (PatchResult patchResult : this.results)
        {
            if (patchResult.getResult().equals(result))
            {
                patches.add(patchResult);
            }
        }
        return patches;
    }

    /**
     * Each result with its reason and log file.
     */
    public String collectSessionSummary()
    {
        StringBuffer summary = new StringBuffer();
        summary.append((this.analyze ? "Analysis" : "Patching") + " summary of the "
                + (this.rollback ? "rollback" : "apply") + " session:\n");
        for (PatchResult result : this.results)
        {
            summary.append(result.toString() + "\n");
        }
        return summary.toString();
    }

    public void setIAnalysisReport(IAnalysisReport analysisReport)
    {
        this.analysisReport = analysisReport;
    }

    /**
     * The storage directories of the system patches to clean up after rollback.
     */
    public void setRollbackBundlePatchId(ArrayList<String> rollbackBundlePatchId)
    {
        this.rollbackBundlePatchId = rollbackBundlePatchId;
    }

    public ArrayList<String> getRollbackBundlePatchId()
    {
        return this.rollbackBundlePatchId;
    }

    /**
     * Maps the ID of each system patch to apply to its location.
     */
    public void setSystemPatchToBeApplied(HashMap<String, String> systemPatchToBeApplied)
    {
        this.systemPatchToBeApplied = systemPatchToBeApplied;
    }

    public HashMap<String, String> getSystemPatchToBeApplied()
    {
        return this.systemPatchToBeApplied;
    }

    /**
     * The IDs of the patches in the stored report, in its order: those it rolls back for
     * rollback, else those it applies. Empty without a report.
     */
    public List<String> getSortedListofPatchIDs()
    {
        List<String> patchIDs = new ArrayList<String>();
        if (this.analysisReport != null)
        {
            List<OPatchPatch> patches = this.rollback ? this.analysisReport.getNRollbackPatches()
                    : this.analysisReport.getNApplyPatches();
            for (OPatchPatch patch : patches)
            {
                patchIDs.add(patch.getPatchId());
            }
        }
        return patchIDs;
    }
}
