/*
 * Runs the patching library's apply or rollback analysis for one patch request and wraps the
 * outcome for the caller. execute works out which patches the request covers and returns early
 * with a skipped or failed result when there is nothing to analyze or lookup fails; otherwise it
 * hands the list to analyzePatch, which builds the options from the session flags and asks the
 * target for a report. processAnalyzeResults then scans the report's prerequisite checks and turns
 * the first failure into a failed PatchResult. The report is kept in the shared _analysisResult
 * field only when the analysis did not fail, and each ExecutionResult carries that field's value
 * back to the caller.
 */
package oracle.opatchauto.core.binary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.opatch.opatchsdk.FailedPrereqException;
import oracle.opatch.opatchsdk.IAnalysisReport;
import oracle.opatch.opatchsdk.OPatchContext;
import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchNApplyOptions;
import oracle.opatch.opatchsdk.OPatchNRollbackOptions;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchsdk.OPatchTarget;

public class AnalyzeReportGenerator
{
  /**
   * The target supplies the context for patch lookups, runs the analysis reports and names the
   * session log file.
   */
  private final OPatchTarget _target;

  private final boolean _isOhInstanceRunning;
  private final boolean _isForceConflict;

  private OPatchContext _context;

  private IAnalysisReport _analysisResult = null;

  public AnalyzeReportGenerator(OPatchTarget target,PatchingSessionOptions sessionOptions)
  {
    this._target = target;
    this._context = _target.getContext();

    // Both session flags are read once here and passed into every later analysis through the apply
    // or rollback options.
    this._isOhInstanceRunning = sessionOptions.isOhInstanceRunning();
    this._isForceConflict = sessionOptions.isForceConflict();
  }

  public ExecutionResult execute(PatchResult patchResult,boolean rollback)
  {
    boolean sessionFailed = false;
    // Reset on each call so that a report from an earlier execute never leaks into this call's
    // ExecutionResult.
    _analysisResult = null;
    List<OPatchPatch> allPatchesList = null;
    PatchResult patchAnalysisResult = null;

    try
    {
      // An ID-based rollback analyzes only the one installed active patch with that ID, without
      // reading any patch location.
      if ((rollback) && (patchResult.isPatchIDbased()))
      {
        String patchId = patchResult.getPatchID();
        OPatchPatch patch = _context.getInstalledActivePatch(patchId);
        OACLogger.console("Analyzing before rolling back " + patchId + " ...");
        allPatchesList = new ArrayList<OPatchPatch>();
        allPatchesList.add(patch);
      }
      else
      {
		String patchLocation = patchResult.getPatchLocn();
		boolean isComposite = OPatchAutoBinaryUtil.isComposite(patchLocation);

		if (rollback)
		{
			allPatchesList = OPatchAutoBinaryUtil.getPatchListFromPatchLocnForRollback(
							this._target ,
							patchLocation,
							isComposite
					);
			// An empty list means none of the patches at the location are installed, so the
			// request is reported as skipped rather than failed.
			if(allPatchesList.size() <  1)
			{
				patchAnalysisResult = OPatchAutoBinaryUtil.buildSkippedPR(patchLocation, "This Patch does not exist in the home, it cannot be rolled back.");
				return new ExecutionResult(sessionFailed, this._analysisResult, patchAnalysisResult);

			}

			OACLogger.console("Analyzing before rolling back " + patchLocation + " ...");
		}
		else
		{
			allPatchesList = OPatchAutoBinaryUtil.getPatchListFromPatchLocnForApply(
							this._target,
							patchLocation,
							isComposite);
			// An empty list means every patch at the location is already in the home, so the
			// request is skipped.
			if(allPatchesList.size() < 1)
			{
				patchAnalysisResult = OPatchAutoBinaryUtil.buildSkippedPR(patchLocation, "This patch is already been applied, so not going to apply again.");
				return new ExecutionResult(sessionFailed, this._analysisResult, patchAnalysisResult);

			}

			// The helper's list only decides whether to skip; the list that is analyzed is rebuilt
			// here from every patch at the location, either all members of a composite or the
			// single patch.
			OPatchPatch[] allPatchArray;
			if(isComposite)
				allPatchArray = OPatchPatch.getPatches(patchLocation);
			else
			{
				OPatchPatch patch = new OPatchPatch(patchLocation);
				allPatchArray = new OPatchPatch[]{patch};
			}

			allPatchesList = Arrays.asList(allPatchArray);
			OACLogger.console("Analyzing before applying " + patchLocation + " ...");
		}
      }
    }
    catch (OPatchException e)
    {
      // A failed lookup ends the call with a failed result and sets the session failure flag; the
      // log argument is empty because no analysis session has run yet.
      OACLogger.console("Patch " + (patchResult.isPatchIDbased()? patchResult.getPatchID() : 
		  patchResult.getPatchLocn()) + " failed due to analyze failure.");
      sessionFailed = true;
      OACLogger.printStackTrace(e);
      patchAnalysisResult = OPatchAutoBinaryUtil.buildFailedPR(
			patchResult.getPatchLocn(),
			patchResult.getPatchID(),
			"Failed during Patching: ",
			e,
			"");
      return new ExecutionResult(sessionFailed, this._analysisResult, patchAnalysisResult);
    }

    // Reached only when patch lookup succeeded, so allPatchesList is set in each branch that falls
    // through to here.
    patchAnalysisResult = analyzePatch(
						allPatchesList,
						patchResult,
						rollback);
    if(patchAnalysisResult.getResult() == "FAILED"){
        sessionFailed = true;
    }
    return new ExecutionResult(sessionFailed, this._analysisResult, patchAnalysisResult);
  }

  /**
   * Runs the apply or rollback analysis report for the given patches and converts it into a
   * PatchResult, giving back the caller's own patchResult when no prerequisite failed.
   */
  private PatchResult analyzePatch(List<OPatchPatch> allPatchesList,PatchResult patchResult,boolean isRollback)
  {
    PatchResult analyzedResult = patchResult;

    IAnalysisReport report = null;
    String log = "";
    try
    {

      if (isRollback)
      {
        OPatchNRollbackOptions nRollbackOptions = new OPatchNRollbackOptions();

        nRollbackOptions.ohInstanceUp(this._isOhInstanceRunning);

        report = this._target.NRollbackReport(allPatchesList.toArray(new OPatchPatch[allPatchesList.size()]), nRollbackOptions);
      }
      else
      {
        OPatchNApplyOptions nApplyOptions = new OPatchNApplyOptions();

        nApplyOptions.ohInstanceUp(this._isOhInstanceRunning).forceConflict(this._isForceConflict);

        report = this._target.NApplyReport(allPatchesList.toArray(new OPatchPatch[allPatchesList.size()]), nApplyOptions);
      }

      // The log path is read after the report call so that failed results can point at that
      // session's log.
      log = this._target.getLastSessionLogFile();

      analyzedResult = processAnalyzeResults(report, patchResult, log);

      if (analyzedResult.getResult() != "FAILED")
      {
        // Only a non-failing analysis stores the report, which execute then passes out through
        // ExecutionResult.
        this._analysisResult = report;
      }
    }
    catch (OPatchException e)
    {
      OACLogger.console("Patch " + (patchResult.isPatchIDbased() ? patchResult.getPatchID() :  
		  patchResult.getPatchLocn()) + " failed due to analyze failure.");

      OACLogger.printStackTrace(e);
      log = this._target.getLastSessionLogFile();
      analyzedResult = OPatchAutoBinaryUtil.buildFailedPR(patchResult.getPatchLocn(), patchResult.getPatchID(), "Failed during Patching: ", e, log);
    }
    catch (FailedPrereqException e)
    {
      OACLogger.console("Patch " + (patchResult.isPatchIDbased() ? patchResult.getPatchID() :  patchResult.getPatchLocn()) + " failed due to analyze failure.");

      OACLogger.printStackTrace(e);
      log = this._target.getLastSessionLogFile();
      analyzedResult = OPatchAutoBinaryUtil.buildFailedPR(
		  patchResult.getPatchLocn(), 
		  patchResult.getPatchID(), "Failed during Patching: ", e, log);
    }

    return analyzedResult;
  }

  /**
   * Walks the prerequisite results in the key set's iteration order and stops at the first failing
   * check, so a failed result names only that one prerequisite; with no failures the input
   * patchResult is returned unchanged.
   */
  private PatchResult processAnalyzeResults(IAnalysisReport report,PatchResult patchResult,String log)
  {
    PatchResult patchAnalyzeResult = patchResult;

    Map<OPatchPatchPrereq, OPatchTarget.StatusCheck> prereqResults = report.getPrereqResults();
    Set<OPatchPatchPrereq> patchPrereqs = prereqResults.keySet();

    for (OPatchPatchPrereq patchPrereq : patchPrereqs)
    {
      OPatchTarget.StatusCheck status = prereqResults.get(patchPrereq);

      // status code 1 marks a failed prerequisite
      if (status.getStatusCode() == 1)
      {
        StringBuffer reason = new StringBuffer();
        // The reason joins the prerequisite's text and its status text, e.g. "Failed during
        // Analysis: <prereq> Failed, <status>".
        reason.append("Failed during Analysis: ").append(patchPrereq.toString() + " Failed, " + status.toString());

        patchAnalyzeResult = OPatchAutoBinaryUtil.buildFailedPR(
			patchResult.getPatchLocn(), 
			patchResult.getPatchID(), 
			reason.toString(), log);
        break;
      }
    }
    return patchAnalyzeResult;
  }

  /**
   * Inner class that bundles the session failure flag, the stored analysis report (null when
   * skipped or failed) and the patch result for one execute call.
   */
  public class ExecutionResult
  {
    private boolean isExecutionFailed = false;

    private IAnalysisReport analysisReport = null;

    private PatchResult result = null;

    public ExecutionResult(boolean isFailed, IAnalysisReport report, PatchResult patchResult)
    {
      this.isExecutionFailed = isFailed;
      this.analysisReport = report;
      this.result = patchResult;
    }

    public boolean isExecutionFailed()
    {
      return this.isExecutionFailed;
    }

    public IAnalysisReport getAnalysisReport()
    {
      return this.analysisReport;
    }

    public PatchResult getSessionResults()
    {
      return this.result;
    }
  }
}
