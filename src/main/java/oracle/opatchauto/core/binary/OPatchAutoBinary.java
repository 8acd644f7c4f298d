/*
 * Drives OPatch analysis and patching of one Oracle home for an OPatchAuto session. The
 * constructor rebinds the OPatch context and target to the home named in the session options. An
 * analysis method sorts the registered patch locations, and for rollback the patch IDs, into kept
 * and skipped lists by target type, runs the JDK check, asks OPatchTarget for prerequisite reports
 * and turns each into a PatchResult. patch() runs the combined analysis and then, unless the
 * session is analyze-only, applies or rolls back each result that passed. System patch IDs and
 * storage locations gathered while sorting are kept in fields and used at the end to back up or
 * clean up system patch metadata.
 */
package oracle.opatchauto.core.binary;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import oracle.opatch.opatchsdk.SQLPatchStartupMode;
import oracle.opatchauto.core.patchanalyzer.PatchAnalyzer;
import oracle.opatchauto.core.validator.JdkPatchingValidator;
import oracle.opatchauto.core.validator.JdkValidatorResult;

/**
 * One instance serves one home. Its fields hold the session settings read once in the constructor,
 * the OPatch context and target built on them, and two collections that carry system patch data
 * from the sorting step to the backup or cleanup after patching.
 */
public class OPatchAutoBinary
{	
    private PatchingSessionOptions sessionOptions;
    /**
     * Stays null when the option is null or blank. Null means no target filtering: every sub-patch
     * of a system patch is kept and no SQL startup mode check is made.
     */
    private String targetType;
    /**
     * Built in the constructor and used to look up installed active patches by ID.
     */
    private OPatchContext context ;
    /**
     * Runs every OPatch report, apply and rollback. Its last session log file is the log attached
     * to each result.
     */
    private OPatchTarget target ;
    private final boolean analyze;
    private final String oracleHome;
    private final String invPtrLoc;
    private final boolean isOhInstanceRunning;
    private final boolean isFileBusyPatching;
    private final boolean isForceConflict;
    /**
     * Keys of the map that getOrganizedListOfPatches returns. The entire list holds every
     * individual patch found, the cropped list holds those kept for the target, and the skipped
     * list holds those left out.
     */
    private final String ENTIRE_LIST_KEY = "entireListOfIndividualPatches";
    private final String CROPPED_LIST_KEY = "croppedListOfIndividualPatches";
    private final String SKIPPED_LIST_KEY = "skippedListOfIndividualPatches";

    /**
     * Maps system patch ID to the location it was registered from. It is filled while sorting for
     * apply, replaced from the analysis results before patching, and written out as metadata after
     * apply when it is not empty.
     */
    private HashMap<String, String> systemPatches = new HashMap<String, String>();
    /**
     * Storage locations of system patches, each being the OPatchAuto storage location plus a
     * separator plus the system patch ID. They are gathered during rollback sorting and ID
     * expansion and are cleaned up after a rollback that records no failed result.
     */
    private ArrayList<String> registeredSystemPatchStorageLocns = new ArrayList<String>();
    
    /**
     * Reads every setting from the options once, then resets and rebuilds the OPatch context for
     * this home. The rebuild order matters because the target is built from the context only after
     * the context has been configured.
     */
    public OPatchAutoBinary(PatchingSessionOptions options)
            throws OPatchException
    {
        this.sessionOptions =  options;        
        String type = this.sessionOptions.getTarget().getTargetType();
        // A type of only whitespace, for example " ", leaves targetType null, so no target
        // filtering happens. A non-blank value is stored as given, without trimming.
        if( (type != null) && (type.trim().length()>=1)){this.targetType = type;}        
        this.analyze = this.sessionOptions.getAnalyze();
        this.oracleHome = this.sessionOptions.getTarget().ORACLE_HOME;
        this.invPtrLoc = this.sessionOptions.getInvPtrLocn();
        this.isOhInstanceRunning = this.sessionOptions.isOhInstanceRunning();
        this.isFileBusyPatching = this.sessionOptions.getIsFileBusyPatchingMode();
        this.isForceConflict = this.sessionOptions.isForceConflict();

        // Sets a process-wide system property to this home before the context is rebuilt. Creating
        // a later instance for another home overwrites it.
        System.setProperty("OPatch.ORACLE_HOME", oracleHome);
        // The current context reference is destroyed first, and then getInstance is asked for a
        // context bound to this home and inventory pointer location.
        OPatchContext.destroyContextReference();
        this.context = OPatchContext.getInstance(this.oracleHome, this.invPtrLoc);
        // OPatch scratch and working files for this context go to the custom log directory that
        // OPatchAutoBinaryUtil derives for this home.
        this.context.setCustomScratchWorkingdirectory(OPatchAutoBinaryUtil.getCustomLogDirForCore(this.oracleHome)); 
        // File-busy patching mode is set only when it is enabled. Otherwise the context keeps its
        // own default.
        if (this.isFileBusyPatching){this.context.setFileBusyPatchingMode(this.isFileBusyPatching);}
        // The target is created only after the context settings above are in place, so it works
        // with the configured context.
        this.target = new OPatchTarget(this.context);

        OACLogger.info("\nSession Options:\n"+options.getOptionDetails());            
    } 

    /**
     * Expands each registered location into individual patches and sorts them by target. A system
     * patch becomes its sub-patches, a one-off or composite patch stays whole, and any other patch
     * type is left out of all three lists, so it never gets a result. As a side effect this
     * records system patch data: for apply, ID to location in systemPatches; for rollback, the
     * storage location in registeredSystemPatchStorageLocns.
     */
    private HashMap<String, ArrayList<String>> getOrganizedListOfPatches(SessionPatches patches, boolean isRollback)
    {
        HashMap<String, ArrayList<String>> patchData = new HashMap<String, ArrayList<String>>();
        ArrayList<String> entireListOfIndividualPatches = new ArrayList<String>();
        ArrayList<String> croppedListOfIndividualPatches = new ArrayList<String>();
        ArrayList<String> skippedListOfIndividualPatches = new ArrayList<String>();

	
        List<String> patch_locations = patches.getAllRegisteredPatches();
        // With no locations but some rollback IDs, the method goes on and returns the three keys
        // with empty lists. With neither, it returns a map that has no keys at all.
        if(patch_locations.size()<1)
        {
            if(patches.getRegisteredRollbackPatchIDs().size() <=0 )
            {
                OACLogger.severe("INVALID : No patches have been registered for this session");
                // Every caller in this class first checks the same registered lists and returns
                // early, so the callers read the three keys only from a map that has them.
                return new HashMap<String, ArrayList<String>>();
            }
            else
            {
                OACLogger.info("Only patch IDs have been registered for this session");
            }
        }
        for(String patch_locn : patch_locations)
        {
            SessionPatches.PatchType patch_type = SessionPatches.getPatchType(patch_locn);
            if(SessionPatches.PatchType.SYSTEM_PATCH == patch_type)
            {
                OACLogger.info("This patch is detected to be a System Patch: "+patch_locn);
                ArrayList<String> allSubPatches = OPatchAutoBinaryUtil.getSubPatchesInSystemPatch(patch_locn);
                entireListOfIndividualPatches.addAll(allSubPatches);
                // Without a target type, every sub-patch of the system patch is kept.
                if(this.targetType == null)
                {
                    croppedListOfIndividualPatches.addAll(allSubPatches);
                }
                else
                {
                    // With a target type, only the sub-patches listed for that type are kept.
                    // Example: sub-patches A, B and C, with A and C listed for "has", give cropped
                    // A, C and skipped B. Both lists follow the order of allSubPatches.
                    ArrayList<String> chosenSubPatches = OPatchAutoBinaryUtil.getSubPatchesInSystemPatch(patch_locn, this.targetType);
                    for(String sp : allSubPatches)
                    {
                        if(!chosenSubPatches.contains(sp))
                        {
                            skippedListOfIndividualPatches.add(sp);
                        }
                        else
                        {
                            croppedListOfIndividualPatches.add(sp);
                        }
                    }
                }
                PatchAnalyzer analyzer = new PatchAnalyzer();
                try
                {
                    // For rollback, the storage location is derived from the system patch ID and
                    // added to the list without a duplicate check. For apply, a second location
                    // with the same ID replaces the first in the map.
                    String sysPatchID = analyzer.getSystemPatchID(patch_locn);
                    if (isRollback)
                    {
                        String bundle_locn = OPatchAutoBinaryHelper.getOPatchAutoStorageLocation(
                                this.oracleHome);
                        bundle_locn += File.separator + sysPatchID;
                        registeredSystemPatchStorageLocns.add(bundle_locn);
                    }
                    else
                    {
                        systemPatches.put(sysPatchID, patch_locn);
                    }
                }
                catch(Exception e)
                {
                    // If the ID cannot be read, the sub-patches are still sorted as above, but no
                    // system patch metadata is recorded for this location.
                    OACLogger.info("Unable to capture patch ID of the SytemPatch "+patch_locn);
                }
            }
            else if((SessionPatches.PatchType.ONE_OFF == patch_type) || (SessionPatches.PatchType.COMPOSITE == patch_type))
            {
                if(isValidPatchForTarget(patch_locn))
                {
                    croppedListOfIndividualPatches.add(patch_locn);
                }
                else
                {
                    skippedListOfIndividualPatches.add(patch_locn);
                }
                entireListOfIndividualPatches.add(patch_locn);
            }
            else
            {
                continue;
            }
        }
        patchData.put(ENTIRE_LIST_KEY, entireListOfIndividualPatches);
        patchData.put(CROPPED_LIST_KEY, croppedListOfIndividualPatches);
        patchData.put(SKIPPED_LIST_KEY, skippedListOfIndividualPatches);
        return patchData;
    }

    /**
     * Only the "cluster" and "has" target types are checked. Every patch at the location must
     * report SQL startup mode NORMAL, and the first patch with any other mode returns false. A
     * null patch array returns false, and an empty array returns true.
     */
    private boolean isValidPatchForTarget(final String patch_Loc)
    {
        boolean isValid = true;
        if(this.targetType!=null)
        {
            if(this.targetType.equals("cluster") || this.targetType.equals("has"))
            {
                OPatchPatch[] patches = OPatchAutoBinaryUtil.getOpatchPatch(patch_Loc);
                if(patches == null)
                    return false;
                for(OPatchPatch patch : patches)
                {
                    try
                    {
                        // If reading the mode throws, isValid keeps its earlier value. That value
                        // is true, because any false has already returned, so a patch whose mode
                        // cannot be read counts as valid.
                        SQLPatchStartupMode mode = patch.getSqlPatchDatabaseStartupMode();
                        isValid = (mode == SQLPatchStartupMode.NORMAL);
                    }
                    catch(OPatchException e)
                    {
                    }
                    if(!isValid)
                    {
                        return isValid;
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * Reports every installed active patch of the home as the patch level, with no filtering by
     * target or by registered patches.
     */
    public OPatchBinarySessionResult getHomePatchLevels() throws OPatchException
    {
        PatchLevelReportSessionResult results =  new PatchLevelReportSessionResult();

        // get the active patches
        OPatchPatch[] activePatchList =  this.context.getInstalledActivePatches();

        // set the active patches on the result
        results.setHomePatchLevel(activePatchList);

        // return the results 
        return results;
    }

    /**
     * With no registered locations, returns empty results and logs severe, without sorting or
     * contacting OPatch. Otherwise runs the combined analysis in apply mode.
     */
    public SessionResults analyzeForApply(SessionPatches patches)
            throws OPatchException
    {	
        // check if patches have been registered for apply.
        if(patches.getAllRegisteredPatches().size()<1)
        {
            OACLogger.severe("INVALID : No patches have been registered for this session");
            return new SessionResults(analyze,false);
        }
        else
        {
            return NAnalyze(patches, false);
        }
    }

    /**
     * Rollback can go ahead with only patch IDs registered. Only when both the locations and the
     * IDs are empty does it return empty results.
     */
    public SessionResults analyzeForRollback(SessionPatches patches)
            throws OPatchException
    {		
        // check if patches or patch IDs have been registered for rollback.
        if( (patches.getAllRegisteredPatches().size()<1) && (patches.getRegisteredRollbackPatchIDs().size()<1) )
        {
            OACLogger.severe("INVALID : No patches have been registered for this session");
            return new SessionResults(analyze,true);
        }
        else
        {
            return NAnalyze(patches,true);
        }		
    }

    /**
     * Analyses every kept patch in a single OPatch report, unlike analyze(), which makes one
     * report per location. Patches are gathered from the locations and, for rollback, from the
     * IDs, and the JDK check runs over both lists. One NApplyReport or NRollbackReport then covers
     * all of them, and a PatchResult is built per location and per ID from the shared prerequisite
     * results.
     */
    private SessionResults NAnalyze(SessionPatches patches, boolean rollback)
            throws OPatchException
    {
        // Results are always marked as analysis results, whatever the session analyze flag is.
        SessionResults results = new SessionResults(true,rollback);
        // patchWithoutAnalyze checks this flag and reorders the successful results by
        // getSortedListofPatchIDs before patching.
        results.setNAnalysis(true); 
        HashMap<String, ArrayList<String>> organizedPatches = getOrganizedListOfPatches(patches, rollback);

        // Capture patches that have been cropped out during the target based organization of patches.
        for(String patch : organizedPatches.get(SKIPPED_LIST_KEY))
        {
            results.addPatchResult(buildSkippedPR(patch));
        }
        ArrayList<OPatchPatch> completeList = new ArrayList<OPatchPatch>();
        ArrayList<String> pathList = new ArrayList<String>();        
        // Nothing in the listing loop sets this flag, so a failure there gets an empty log file.
        // It turns true just before the combined report is requested.
        boolean new_opatch_session_started = false;

        OACLogger.info("Starting Patch Analysis ... ");                         
        for(String patch_locn : organizedPatches.get(CROPPED_LIST_KEY))
        {
            try {                 
                boolean isComposite = OPatchAutoBinaryUtil.isComposite(patch_locn);

                if(rollback)
                {
                    // For rollback, the patch objects come from the target through the util. An
                    // empty list means nothing from this location is installed, so the location is
                    // skipped.
                    ArrayList<OPatchPatch> opatchPatchList =
                        OPatchAutoBinaryUtil.getPatchListFromPatchLocnForRollback(target, patch_locn, isComposite);
                    if(opatchPatchList.size()<1)
                    {
                        results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(patch_locn,
                                "This Patch does not exist in the home, it cannot be rolled back."));
                        continue;
                    }
                    else{
                        completeList.addAll(opatchPatchList);
                        pathList.add(patch_locn);
                    }                   
                }
                else
                {
                    ArrayList<OPatchPatch> opatchPatchList =
                        OPatchAutoBinaryUtil.getPatchListFromPatchLocnForApply(target, patch_locn, isComposite);
                    if(opatchPatchList.size()<1)
                    {
                        results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(patch_locn,
                                "This patch is already been applied, so not going to apply again."));
                        continue;
                    }
                    else
                    {
                        // For apply, a non-empty list only shows there is something to apply. The
                        // patches that are added come from the location itself, so a composite
                        // adds all of its patches, not only those listed.
                        if(isComposite)
                        {
                            OPatchPatch[] patchArray = OPatchPatch.getPatches(patch_locn);
                            completeList.addAll(Arrays.asList(patchArray));
                        }
                        else
                        {
                            OPatchPatch patch = new OPatchPatch(patch_locn);
                            completeList.add(patch);
                        }
                        pathList.add(patch_locn);
                    }

                }
            } 
            catch (Throwable t) 
            {
                // Any throwable from one location fails only that location, and the loop goes on
                // with the next.
                OACLogger.console("Patch "+patch_locn+"Analysis FAILED.");
                OACLogger.printStackTrace(t);
                String logFile = (new_opatch_session_started) ? this.target.getLastSessionLogFile() : "";                                    
                results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(patch_locn, "Failed during listing in Analysis: ", new Exception(t), logFile));
            }           
        }
        // rollbackIDList holds the ID of each patch in rollbackList, in the same order, so the two
        // lists are kept in step when JDK failures are removed.
        ArrayList<OPatchPatch> rollbackList = new ArrayList<OPatchPatch>();
        ArrayList<String> rollbackIDList = new ArrayList<String>();
        
        if(rollback)
        {
            // Bundle IDs that have stored metadata are first expanded into sub-patch IDs, and then
            // filtered by BundlePatchRollbackValidator. IDs that fail the filter are reported as
            // skipped inside validateRollBackIDList.
            List<String> registeredRollBackIDList = patches.getRegisteredRollbackPatchIDs();
            if(!registeredRollBackIDList.isEmpty())
            {
                List<String> patchIdList = getValidRollbackPatchIDs(registeredRollBackIDList);
                
                List<String> validPatchIdList = validateRollBackIDList(results, patchIdList);
                
                // With no ID left, the registered locations are still analysed.
                if(validPatchIdList.isEmpty() && completeList.isEmpty())
                {
                    // Returns the skipped and failed results gathered so far, without a report and
                    // without logging the session summary.
                    return results;
                }
                
                for(String id: validPatchIdList)
                {
                    // Only an installed active patch can be rolled back by ID. An ID with no such
                    // patch is skipped.
                    OPatchPatch patch = context.getInstalledActivePatch(id);
                    if(null == patch)
                    {
                        results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPRwithID(id,"This Patch does not exist " +
                                "in the home, it cannot be rolled back."));
                    }
                    else
                    {
                        rollbackList.add(patch);
                        rollbackIDList.add(id);
                    }
                }
            }
        }
               
        try
        {
            JdkValidatorResult jdkValidationResult= new JdkValidatorResult();;
            if(null!= completeList && completeList.size()>0)
            {
                // Each patch that fails the JDK check gets a failed result carrying its own
                // location, its ID and the validator message.
                jdkValidationResult = JdkPatchingValidator.validate(completeList, oracleHome);
                if(null!= jdkValidationResult && jdkValidationResult.getResult().equals("FAILED"))
                {
                    for(OPatchPatch patch: jdkValidationResult.getInvalidPatches())
                    {                   
                        results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(patch.getPatchLocation(),
                                patch.getPatchId(), jdkValidationResult.getErrorMessage(), ""));
                        // Patches that fail the JDK check are reported as failed and dropped from
                        // the list that goes into the report, and so is the location holding them.
                        completeList.remove(patch);
                        // The loop runs over a copy because pathList is changed inside it.
                        // Example: if 112 from composite /p/C fails, /p/C leaves pathList and gets
                        // no prerequisite result later, while only 112 itself leaves completeList.
                        for(String patch_locn : new ArrayList<String>(pathList))
                        {
                            if(OPatchAutoBinaryUtil.getAllPatchIds(patch_locn,
                                    OPatchAutoBinaryUtil.isComposite(patch_locn)).contains(patch.getPatchId()))
                            {
                                pathList.remove(patch_locn);
                            }
                        }
                    }
                }
            }
            if(null!= rollbackList && rollbackList.size()>0)
            {
                // A failed ID-based patch is removed from both parallel lists, so it is neither
                // analysed nor given a second result.
                jdkValidationResult = JdkPatchingValidator.validate(rollbackList, oracleHome);
                if(null!= jdkValidationResult && jdkValidationResult.getResult().equals("FAILED"))
                {
                    for(OPatchPatch patch: jdkValidationResult.getInvalidPatches())
                    {                   
                        results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(patch.getPatchLocation(),
                                patch.getPatchId(), jdkValidationResult.getErrorMessage(), ""));;
                        rollbackList.remove(patch);
                        rollbackIDList.remove(patch.getPatchId());
                    }
                }
            }
            // When every patch was skipped or dropped, no OPatch session is started.
            if(completeList.size()==0 && rollbackList.size()==0)
            {
                return results;
            }
            // An empty list prints as "", so only the non-empty parts show. Example: pathList
            // [/p/A] with no IDs prints "[/p/A] ...".
            OACLogger.console("Analysing this list of patches : \n"+(pathList.size() > 0 ? pathList:"")
                    +(rollbackIDList.size() > 0 ? rollbackIDList:"")+" ...");
            HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck> prereqResults
                    = new HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck>();
            // From here on, a failure attaches the target's last session log file.
            new_opatch_session_started = true;           
            IAnalysisReport report = null;

            if(rollback)
            {
            	// Located patches come first, then the ID-resolved patches, all in one rollback
            	// report. Only the instance-running flag is passed; forceConflict is used only for
            	// apply.
            	OPatchNRollbackOptions rollbackOptions = new OPatchNRollbackOptions();
            	rollbackOptions.ohInstanceUp(isOhInstanceRunning);
            	ArrayList<OPatchPatch> rollbackOPList = new ArrayList<OPatchPatch>();
            	rollbackOPList.addAll(completeList);
            	rollbackOPList.addAll(rollbackList);
            	report = this.target.NRollbackReport(rollbackOPList.toArray( new OPatchPatch[ rollbackOPList.size() ]), rollbackOptions);
            }
            else
            {
            	OPatchNApplyOptions options = new OPatchNApplyOptions();
            	options.ohInstanceUp(isOhInstanceRunning).forceConflict(isForceConflict);
                report = this.target.NApplyReport(completeList.toArray( new OPatchPatch[ completeList.size() ]), options);             
            }
            // The prerequisite map is shared by every location and ID. Because analyzePrereqResult
            // fails a result on any prerequisite with status 1, one failed prerequisite marks
            // every result in this report as failed.
            prereqResults = report.getPrereqResults();
            OACLogger.console("Analysis completed.");
            for(String patch_locn : pathList)
            {
            	results.addPatchResult(analyzePrereqResult(patch_locn, "", prereqResults,
            			this.target.getLastSessionLogFile(), report, rollback));
            }
            for(String patch_id : rollbackIDList)
            {
            	 results.addPatchResult(analyzePrereqResult("", patch_id, prereqResults, 
            			 this.target.getLastSessionLogFile(), report, rollback));
            }
             
            // The report and the system patch data are stored in the results, so that patching can
            // later restore them into this object's fields.
            results.setIAnalysisReport(report);
            if(rollback)
            {
                results.setRollbackBundlePatchId(registeredSystemPatchStorageLocns);
            }
            else
            {
                results.setSystemPatchToBeApplied(systemPatches);
            }
        } 
        catch (Throwable t) 
        {
            OACLogger.console("Patch Analysis FAILED.");
            OACLogger.printStackTrace(t);            
            String logFile = (new_opatch_session_started) ? this.target.getLastSessionLogFile() : "";
            for(String patch_locn : pathList)
            {
                results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(patch_locn, "Failed during Analysis: ", new Exception(t), logFile));
            }
            for(String patch_id : rollbackIDList)
            {
            	results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPRwithID(patch_id, "Failed during Analysis: ", new Exception(t), logFile));
            }
        }
        OACLogger.info(results.collectSessionSummary());        
        OACLogger.info("... Patch Analysis Completed.");
        return results;
    }
     
    /**
     * For each validator result, a passed ID is returned and its bundle storage location is
     * recorded once, since a contains check prevents duplicates. A failed ID is added to results
     * as skipped with the validator's reason. An empty input returns an empty list without calling
     * the validator, and the output follows the validator's result order.
     */
    public List<String> validateRollBackIDList(SessionResults results, List<String> patchIdList)
    {
    	List<String> validPatchIdList = new ArrayList<String>();
    	 
        if(!patchIdList.isEmpty())
        {
        	List<BundlePatchRollbackValidator.ValidationResult> validationResultList = new BundlePatchRollbackValidator().
        			validate(patchIdList, oracleHome, targetType);
        	for(BundlePatchRollbackValidator.ValidationResult validationResult: validationResultList)
        	{
        		if(validationResult.isPassed())
                {
                    validPatchIdList.add(validationResult.getPatchId());
                    String bundlePatchId = validationResult.getBundlePatchId();

                    if(bundlePatchId!=null)
                    {
                        String bundle_locn = OPatchAutoBinaryHelper.getOPatchAutoStorageLocation(this.oracleHome);
                        bundle_locn += File.separator + bundlePatchId;
                        if (!registeredSystemPatchStorageLocns.contains(bundle_locn))
                        {
                            registeredSystemPatchStorageLocns.add(bundle_locn);
                        }
                    }
                }
                else
                {   
                    results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPRwithID(
                            validationResult.getPatchId(), validationResult.getFailureReason()));
                }
        	}
        }
    	return validPatchIdList;
    }
    /**
     * Analyses each kept location in its own OPatch report, and then, for rollback, each expanded
     * ID in its own report. The results are not flagged as combined analysis, so later patching
     * keeps their order. A FailedPrereqException whose message says no patches can be applied now
     * turns into a skip, not a failure.
     */
    public SessionResults analyze(SessionPatches patches, boolean rollback)
            throws OPatchException
            {
        // check if patches (or patch IDs if rollback) have been registered.
        if( (!rollback && patches.getAllRegisteredPatches().size()<1) || 
                (rollback && (patches.getAllRegisteredPatches().size()<1) && 
                        (patches.getRegisteredRollbackPatchIDs().size()<1) ))
        {
            OACLogger.severe("INVALID : No patches have been registered for this session");
            return new SessionResults(analyze,rollback);
        }
        SessionResults results = new SessionResults(true,rollback);

        HashMap<String, ArrayList<String>> organizedPatches = getOrganizedListOfPatches(patches, rollback);

        // Capture patches that have been cropped out during the target based organization of patches.
        for(String patch : organizedPatches.get(SKIPPED_LIST_KEY))
        {
            results.addPatchResult(buildSkippedPR(patch));
        }

        boolean new_opatch_session_started = false;

        OACLogger.info("Starting Patch Analysis ... ");          
        for(String patch_locn : organizedPatches.get(CROPPED_LIST_KEY))
        {
            // Reset for each location, so the log file on a failure points to a session this
            // location started.
            new_opatch_session_started = false;
            try 
            {                 
                boolean isComposite = OPatchAutoBinaryUtil.isComposite(patch_locn);
                HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck> prereqResults
                = new HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck>();
                ArrayList<OPatchPatch> allPatchesList = new ArrayList<OPatchPatch>();
                IAnalysisReport report = null;

                if(rollback)
                {
                    allPatchesList = OPatchAutoBinaryUtil.getPatchListFromPatchLocnForRollback(
                            this.target, patch_locn, isComposite);
                    if(allPatchesList.size()<1)
                    {
                        results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(patch_locn, 
                                "This Patch does not exist in the home, it cannot be rolled back."));
                        continue;
                    }
                    JdkValidatorResult jdkValidationResult = JdkPatchingValidator.validate(allPatchesList, this.oracleHome);
                    if(null!= jdkValidationResult && jdkValidationResult.getResult().equals("FAILED"))
                    {                           
                        for(OPatchPatch patch: jdkValidationResult.getInvalidPatches())
                        {                   
                            results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(patch.getPatchLocation(), patch.getPatchId(),
                                    jdkValidationResult.getErrorMessage(), ""));
                            allPatchesList.remove(patch);
                        }
                        // The location is dropped when any of its patches failed the JDK check,
                        // since patching later takes every patch in it.
                        continue;
                    }
                    OACLogger.console("Analysing "+patch_locn+" ...");
                    new_opatch_session_started = true;

                    // The report is requested without rollback options, so the instance-running
                    // flag is not passed in this path.
                    report = this.target.NRollbackReport(allPatchesList.toArray(
                            new OPatchPatch[allPatchesList.size()]));

                    OACLogger.console("Analysis of "+patch_locn+" completed.");
                    prereqResults = report.getPrereqResults();           
                }
                else
                {
                    allPatchesList = OPatchAutoBinaryUtil.getPatchListFromPatchLocnForApply(
                            this.target, patch_locn, isComposite);

                    if(allPatchesList.size()<1)
                    {
                        results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(patch_locn,
                                "This patch is already been applied, so not going to apply again."));
                        continue;
                    }

                    // As for rollback, one invalid patch drops the whole location. Only the
                    // invalid patches get results, and the location itself gets none.
                    JdkValidatorResult jdkValidationResult = JdkPatchingValidator.validate(allPatchesList, this.oracleHome);
                    if(null!= jdkValidationResult && jdkValidationResult.getResult().equals("FAILED"))
                    {                           
                        for(OPatchPatch patch: jdkValidationResult.getInvalidPatches())
                        {                   
                            results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(patch.getPatchLocation(), patch.getPatchId(),
                                    jdkValidationResult.getErrorMessage(), ""));
                            allPatchesList.remove(patch);
                        }
                        continue;
                    }

                    // The array is rebuilt from the location, as in the combined analysis, so a
                    // composite's full patch set is analysed.
                    OPatchPatch[] allPatchArray = null;
                    if(isComposite)
                    {
                        allPatchArray = OPatchPatch.getPatches(patch_locn);
                    }
                    else
                    {
                        OPatchPatch patch = new OPatchPatch(patch_locn);
                        allPatchArray = new OPatchPatch[]{patch};
                    }

                    OPatchNApplyOptions options = new OPatchNApplyOptions().ohInstanceUp(this.isOhInstanceRunning).forceConflict(this.isForceConflict);
                    OACLogger.console("Analysing "+patch_locn+" ...");
                    new_opatch_session_started = true;
                    report = this.target.NApplyReport(allPatchArray, options);
                    OACLogger.console("Analysis of "+patch_locn+" completed.");
                    prereqResults = report.getPrereqResults();                    
                }

                results.setIAnalysisReport(report);

                // For apply, analyzePrereqResult also checks that this location appears among the
                // report's apply patches.
                results.addPatchResult(analyzePrereqResult(patch_locn, "", prereqResults, 
                        this.target.getLastSessionLogFile(), report, rollback));

            } 
            catch (FailedPrereqException e) 
            {
                // The message is lowercased before the phrase is matched. Example: "...There are
                // no patches that can be applied now..." matches and becomes a skip carrying the
                // session log.
                String msg = e.toString().toLowerCase();
                if(msg.contains("there are no patches that can be applied now"))
                {
                    String logFile = (new_opatch_session_started) ? this.target.getLastSessionLogFile() : "";

                    results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(patch_locn, 
                            "There are no patches that can be applied now. OPatch found that this patch is not required.", logFile));
                    OACLogger.console("Analysis of "+patch_locn+" completed.");
                }
                else
                {
                    OACLogger.console("Analysis FAILED on "+patch_locn);
                    OACLogger.printStackTrace(e);               
                    String logFile = (new_opatch_session_started) ? this.target.getLastSessionLogFile() : "";

                    results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(patch_locn, 
                            "Failed during Analysis: ", e, logFile));                    
                }                
            }
            catch (Throwable t) 
            {
                OACLogger.console("Patch "+patch_locn+"Analysis FAILED.");
                OACLogger.printStackTrace(t);
                String logFile = (new_opatch_session_started) ? this.target.getLastSessionLogFile() : "";                                    
                results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(patch_locn, "Failed during Analysis: ", new Exception(t), logFile));
            }           
        }
        // Here the IDs are only expanded through bundle metadata. They do not pass through
        // validateRollBackIDList, unlike in the combined analysis.
        if(rollback)
        {
            for(String id : getValidRollbackPatchIDs(patches.getRegisteredRollbackPatchIDs()))
            {
                OPatchPatch patch = this.context.getInstalledActivePatch(id);
                if(null == patch)
                {
                    results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPRwithID(id, "This Patch does not exist in the home, it cannot be rolled back."));
                    continue;
                }
                try{                    
                    // modifiable copy, invalid patches are removed from it below
                    List<OPatchPatch> completeList = new ArrayList<OPatchPatch>(Arrays.asList(new OPatchPatch[] {patch}));
                    JdkValidatorResult jdkValidationResult = JdkPatchingValidator.validate(completeList, this.oracleHome);
                   
                    if(null!= jdkValidationResult && jdkValidationResult.getResult().equals("FAILED"))
                    {                           
                        for(OPatchPatch invalidPatch: jdkValidationResult.getInvalidPatches())
                        {                   
                            results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(invalidPatch.getPatchLocation(),
                                    invalidPatch.getPatchId(), jdkValidationResult.getErrorMessage(), ""));
                            completeList.remove(invalidPatch);
                        }
                       
                    }
                    // If the single patch failed the JDK check, the list is empty now, so no
                    // report is made and the failed result is its only entry.
                    if(null!= completeList && completeList.size()!=0)
                    {
                        HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck> prereqResults
                                = new HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck>();
                        OACLogger.console("Analysing "+id+" ...");
                        new_opatch_session_started = true;
                        // The array is built from the looked-up patch itself, which is the same
                        // single patch that passed the check.
                        OPatchPatch[] allPatchArray = new OPatchPatch[] { patch }; 
                            
                        IAnalysisReport report = this.target.NRollbackReport(allPatchArray);                  
                        OACLogger.console("Analysis of "+id+" completed.");
                        prereqResults = report.getPrereqResults();

                        results.addPatchResult(analyzePrereqResult("", id, prereqResults, this.target.getLastSessionLogFile(),report, rollback));
                    }
                }
                catch (FailedPrereqException e)
                {
                	String msg = e.toString().toLowerCase();
                    if(msg.contains("there are no patches that can be applied now"))
                    {
                        String logFile = (new_opatch_session_started) ? this.target.getLastSessionLogFile() : "";

                        results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPRwithID(id,
                                "There are no patches that can be applied now. OPatch found that this patch is not" +
                                " required.", logFile));
                        OACLogger.console("Analysis of "+id+" completed.");
                    }
                    else
                    {    
                        OACLogger.console("Analysis FAILED on "+id);
                        OACLogger.printStackTrace(e);               
                        String logFile = (new_opatch_session_started) ? this.target.getLastSessionLogFile() : "";

                        results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPRwithID(id, "Failed during Analysis: ", e, logFile));                    
                    }     
                }
                catch (Throwable t) 
                {
                    OACLogger.console("Patch "+id+"Analysis FAILED.");
                    OACLogger.printStackTrace(t);
                    String logFile = (new_opatch_session_started) ? this.target.getLastSessionLogFile() : "";                                    
                    results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPRwithID(id, "Failed during Analysis: ", new Exception(t), logFile));
                }               
            }
        }            
        OACLogger.info(results.collectSessionSummary());        
        OACLogger.info("... Patch Analysis Completed.");
        return results;
    }

    /**
     * Builds the result for one location or, when patch_locn is empty, for patch_id. Any
     * prerequisite with status code 1 fails it. For apply with no failed prerequisite, the
     * location must be among the report's apply patches, or for a composite one of its sub-patch
     * IDs must be; otherwise it is skipped. An empty apply list fails it instead, and rollback
     * skips the check.
     */
    private PatchResult analyzePrereqResult(String patch_locn, String patch_id, 
            HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck> prereqResults, String log, IAnalysisReport report,
            boolean isRollback)
    {
        StringBuffer prereqSummary = new StringBuffer();
        prereqSummary.append("Analyzing prereq results of "+(patch_locn.length()<1 ? patch_id : patch_locn)+" :\n");
        StringBuffer reason = new StringBuffer();
        boolean failed = false;

        Set<OPatchPatchPrereq> patchPrereqs =  prereqResults.keySet();
        for(OPatchPatchPrereq patchPrereq : patchPrereqs)
        {
            OPatchTarget.StatusCheck status = prereqResults.get(patchPrereq);
            prereqSummary.append(patchPrereq.toString() + " :- " + status.toString());
            // Only status code 1 counts as failed, and any other code passes. Example: a failed
            // prerequisite X appends "Failed during Analysis: X Failed, " and its status, and
            // reasons for several failures are appended back to back.
            if(status.getStatusCode()==1){                
                failed = true;
                reason.append("Failed during Analysis: ").append(patchPrereq.toString() + " Failed, " + status.toString());
            }
        }
        if(!failed && !isRollback)
        {
            if(report.getNApplyPatches().size()!=0)
            {
                boolean found = false;
                List<OPatchPatch> applicablePatches =  report.getNApplyPatches();

                for(OPatchPatch patch : applicablePatches)
                {
                    // A path match ends the search. Otherwise, for a composite,
                    // isSubPatchIDApplicable scans the whole applicable list, so its first answer
                    // already settles the outcome.
                    if(OPatchAutoBinaryUtil.comparePaths(patch.getPatchLocation(), patch_locn))
                    {
                        found = true;
                        break;
                    }
                    else if(OPatchAutoBinaryUtil.isComposite(patch_locn))
                    {
                        found = isSubPatchIDApplicable(applicablePatches, patch_locn);
                        if(found)
                            break;
                    }
                }
                if(!found)
                {
                    // Not found means skipped, not failed. This reason has no "Failed during
                    // Analysis" prefix.
                    reason.append(patch_locn + " is not applicable to the oracle home "+oracleHome);
                    prereqSummary.append(reason.toString());
                    OACLogger.info(prereqSummary.toString());
                    return OPatchAutoBinaryUtil.buildSkippedPR(patch_locn, reason.toString(), log);
                }
            }
            else
            {
                // When the report lists no patches at all to apply, the location is failed rather
                // than skipped.
                reason.append("Failed during Analysis: ").append(patch_locn + " is not applicable to the oracle home "+oracleHome);
                prereqSummary.append(reason.toString());
                failed = true;
            }
        }
        OACLogger.info(prereqSummary.toString());
        if (failed)
        {
            // An empty location means the result is built for the patch ID, with an empty
            // location.
            if(patch_locn.length() <1) {
        	return OPatchAutoBinaryUtil.buildFailedPR("", patch_id, reason.toString(), log);        	
        	}
        	else{
        		return OPatchAutoBinaryUtil.buildFailedPR(patch_locn, "", reason.toString(), log);
        	}
        }  
        if(patch_locn.length() <1){
        	return OPatchAutoBinaryUtil.buildSuccessfulPRwithID(patch_id ,log);
        }
        else{
			return OPatchAutoBinaryUtil.buildSuccessfulPR(patch_locn, log);
        }
        
    }

    /**
     * Returns true when any applicable patch ID is among the composite's sub-patch IDs. Null or
     * empty sub-patch IDs give false, and so does an OPatchException while reading them.
     */
    private boolean isSubPatchIDApplicable(List<OPatchPatch> applicablePatches,
            String patchLocation)
    {
        boolean isFound = false;
        try {
            ArrayList<String> patchIds = OPatchAutoBinaryUtil.getAllPatchIds(patchLocation, true);                    
            if(patchIds!=null && patchIds.size() > 0) 
            {                   
                for(OPatchPatch patch : applicablePatches)
                {
                    if(patchIds.contains(patch.getPatchId()))
                    {
                        isFound = true;
                        break;
                    }
                }
            }
        } catch (OPatchException e) {

        }
        return isFound;
    }

    public SessionResults applyWithoutAnalyze(SessionPatches patches) throws OPatchException
    {
        return patchWithoutAnalyze(patches, false);
    }

    public SessionResults rollbackWithoutAnalyze(SessionPatches patches) throws OPatchException
    {
        return patchWithoutAnalyze(patches, true);
    }

    /**
     * Patches without any prerequisite report. The registered list is sorted, skipped results are
     * recorded, and each kept location is handed to the list overload. For rollback, registered
     * IDs count only in the empty check; just the kept locations are rolled back.
     */
    public SessionResults patchWithoutAnalyze(SessionPatches patches, boolean rollback) throws OPatchException
    {
        // check if patches (or patch IDs if rollback) have been registered.
        if( (!rollback && patches.getAllRegisteredPatches().size()<1) || 
                (rollback && (patches.getAllRegisteredPatches().size()<1) && 
                        (patches.getRegisteredRollbackPatchIDs().size()<1) ))
        {
            OACLogger.severe("INVALID : No patches have been registered for this session");
            return new SessionResults(false,rollback); 
        }

        SessionResults results = new SessionResults(false,rollback);
        HashMap<String, ArrayList<String>> organizedPatches = getOrganizedListOfPatches(patches, rollback);

        // Capture patches that have been cropped out during the target based organization of patches.
        for(String patch : organizedPatches.get(SKIPPED_LIST_KEY))
        {
            results.addPatchResult(buildSkippedPR(patch));
        }

        // This placeholder is replaced in both branches below.
        SessionResults patch_results = new SessionResults(false,rollback);
        if(rollback)
        {
            patch_results = patchWithoutAnalyze(organizedPatches.get(CROPPED_LIST_KEY), true);
        }
        else
        {
            patch_results = patchWithoutAnalyze(organizedPatches.get(CROPPED_LIST_KEY), false);
        }

        results.addPatchResults(patch_results.getAllResults());
        OACLogger.info(results.collectSessionSummary());
        return results;
    }

    public SessionResults applyWithoutAnalyze(SessionResults analyzeResults) throws OPatchException, BinarySessionException
    {
        return patchWithoutAnalyze(analyzeResults, false);
    }

    public SessionResults rollbackWithoutAnalyze(SessionResults analyzeResults) throws OPatchException, BinarySessionException
    {
        return patchWithoutAnalyze(analyzeResults, true);
    }

    /**
     * Patches from earlier analysis results. The rollback mode must match the analysis. Skipped
     * and failed results carry over unchanged, and the successful ones are executed one at a time
     * after optional reordering.
     */
    public SessionResults patchWithoutAnalyze(SessionResults analyzeResults, boolean rollback)
            throws OPatchException, BinarySessionException
            {
        // Example: an analysis in rollback mode followed by an apply call throws
        // INVALID_ANALYZE_RESULT with "...performed in ROLLBACK mode, whereas, patching is being
        // attempted for APPLY".
        if(rollback!=analyzeResults.isRollback())
        {
            String msg = "ERROR: Analysis was performed in "+ (analyzeResults.isRollback() ? "ROLLBACK" : "APPLY")
                        +" mode, whereas, patching is being attempted for "+(rollback ? "ROLLBACK" : "APPLY");
            throw new BinarySessionException(BinarySessionErrorID.INVALID_ANALYZE_RESULT.getValue(), msg);
        }
        SessionResults results = new SessionResults(false,rollback);
        results.addPatchResults(analyzeResults.getSkippedPatches());
        results.addPatchResults(analyzeResults.getFailedPatches());
        ArrayList<PatchResult> patch_results = analyzeResults.getSuccessfulPatches();

        // With stop-on-prereq-failure set, one analysis failure turns every successful result into
        // a skip and nothing is patched.
        if(this.sessionOptions.getStopOnPrereqFailure() && analyzeResults.getFailedPatches().size()>0)
        {
            for(PatchResult pr : patch_results)
            {
                pr.setResultAsSkip();
                pr.setReason("This patch has succeeded during analysis. However, some other "
                        + "patches failed during analysis and hence, ending the session by skipping "
                        + "this patch.");
                results.addPatchResult(pr);
            }
            OACLogger.info(results.collectSessionSummary());
            return results;
        }
        
        // Combined analysis results are reordered by the sorted ID list before patching. Results
        // matching no listed ID are left out.
        if(analyzeResults.isNAnalysis())
        {
        	List<String> orderedList = analyzeResults.getSortedListofPatchIDs();
        	patch_results = getSortedListOfPatchResultsFromAnalysisResults(orderedList, patch_results);
        }

        SessionResults deploy_results = new SessionResults(false,rollback);
        if(rollback)
        {
            // The fields take the system patch data carried in the analysis results, which the
            // cleanup or backup at the end of patchPRsWithoutAnalyze reads.
            this.registeredSystemPatchStorageLocns = analyzeResults.getRollbackBundlePatchId();
            deploy_results = patchPRsWithoutAnalyze(patch_results, true);
        }
        else
        {
            this.systemPatches = analyzeResults.getSystemPatchToBeApplied();
            deploy_results = patchPRsWithoutAnalyze(patch_results, false);
        }

        results.addPatchResults(deploy_results.getAllResults());
        OACLogger.info(results.collectSessionSummary());
        return results;
            }

    /**
     * For each successful analysis result, AnalyzeReportGenerator makes a fresh report. When it
     * lists patches for the operation, NApply or NRollback runs with that report; otherwise the
     * result becomes a skip. Afterwards, apply backs up system patch metadata even when some
     * patches failed, while rollback cleans up storage only if no result from this call failed.
     */
    private SessionResults patchPRsWithoutAnalyze(ArrayList<PatchResult> analyzeResultList,
            boolean rollback) throws OPatchException
            {
        SessionResults results = new SessionResults(false, rollback);
        boolean sessionFailed = false;
        OACLogger.info("Started patching operations ...");           
        AnalyzeReportGenerator analyzeExecutor = new AnalyzeReportGenerator(this.target,this.sessionOptions);
        IAnalysisReport nreport = null;
        
        for(PatchResult prs : analyzeResultList)
        {
            // Once any patch has failed and stop-on-patch-failure is set, every remaining result
            // is marked skipped. Example: if the second of three fails, the third is skipped.
            if(sessionFailed && this.sessionOptions.getStopOnPatchFailure())
            {
                prs.setReason("This patch has succeeded during analysis. However, some other "
                        + "patches failed during patching and hence, ending the session by skipping "
                        + "this patch.");
                prs.setResultAsSkip();
                results.addPatchResult(prs);
                continue;
            }
            try
            {
            	AnalyzeReportGenerator.ExecutionResult analyzeExecutionResult = analyzeExecutor.execute(prs,rollback);
            	PatchResult analyzedPatchResult = analyzeExecutionResult.getSessionResults();
            	
            	// A failed report generation records the generator's result and marks the session
            	// failed, so later patches may be skipped.
            	if(analyzeExecutionResult.isExecutionFailed())
            	{
            		sessionFailed = true;
            		results.addPatchResult(analyzedPatchResult);
            		continue;
            	}
            	
            	nreport = analyzeExecutionResult.getAnalysisReport();

            	// Execution is needed only when a report exists and its list for this operation is
            	// not empty.
            	boolean isExecutionRequired = nreport!=null && ((rollback)? nreport.getNRollbackPatches().size() > 0
            			: nreport.getNApplyPatches().size() > 0);
            	
            	if(isExecutionRequired)
                {
                    if(rollback)
                    {
                        OACLogger.console(
                                "Rolling back "+ (prs.isPatchIDbased()?prs.getPatchID():prs.getPatchLocn()) + " ...");
                        this.target.NRollback(nreport);
                        OACLogger.console("Rollback of "+
                                (prs.isPatchIDbased()?prs.getPatchID():prs.getPatchLocn()) +" completed.");
                    }
                    else
                    {
                        OACLogger.console("Applying "+prs.getPatchLocn()+" ...");

                        this.target.NApply(nreport);
                        
                        OACLogger.console("Patch "+prs.getPatchLocn()+" applied.");
                    }          
                    String logFile = this.target.getLastSessionLogFile();
                    if(prs.isPatchIDbased())
                    {
                        results.addPatchResult(OPatchAutoBinaryUtil.buildSuccessfulPRwithID(
                                prs.getPatchID(), logFile));
                    }
                    else
                    {
                        results.addPatchResult(
                                OPatchAutoBinaryUtil.buildSuccessfulPR(
                                        prs.getPatchLocn(), logFile));
                    }     
                }
                else
                {
                    //If dependency patches are failed or skipped.
                    if(results.getAllResults().contains(prs))
                    {
                        // A result object already in this call's results and marked FAILED or
                        // SKIPPED is left as it is, without another skipped entry.
                        if(prs.getResult()=="FAILED" || prs.getResult()=="SKIPPED"){
                            continue;
                        }
                    }
                    String reason=null;
                    if(prs.isPatchIDbased())
                    {
	                    // An ID-based skip names the target type, or the home when no type is set.
	                    // A location-based skip uses buildSkippedPR.
	                    reason = "This patch is not applicable to the oracle home - \"" + 
	                            ((this.targetType==null) ? this.oracleHome : this.targetType) + "\"";
	                    results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPRwithID(
	                                    prs.getPatchID(), reason));
                    }
                    else
                    {
	                    results.addPatchResult(buildSkippedPR(prs.getPatchLocn()));
                    }
                }
            }
            catch (Exception e) 
            {
                // Any exception fails this result with its location, its ID and the target's last
                // session log, and marks the session failed.
                OACLogger.console("Patch "
                 	+(prs.isPatchIDbased()?prs.getPatchID():prs.getPatchLocn()) +" FAILED.");
                sessionFailed = true;
                OACLogger.printStackTrace(e);
                String logFile = this.target.getLastSessionLogFile();
                results.addPatchResult(
                        OPatchAutoBinaryUtil.buildFailedPR(prs.getPatchLocn(),prs.getPatchID(), "Failed during Patching: ", e, logFile));
            } 
        }

        OACLogger.info("... Patching operations Completed.");

        if (!rollback)
        {
            // The backup runs whenever system patches were recorded, whether or not patching
            // succeeded.
            if(systemPatches.keySet().size()>0)
            {
                OACLogger.info("Backing up the SystemPatch metadata ...");
                OPatchAutoBinaryHelper.storeSystemPatchEntities(this.oracleHome, this.systemPatches);
            }
        }
        else if(results.getFailedPatches().size()==0)
        {
            OPatchAutoBinaryHelper.cleanupSystemPatchEntities(this.registeredSystemPatchStorageLocns);
        }
        return results;
            }
    
    /**
     * Applies or rolls back each location directly, with no prerequisite report for a one-off. A
     * composite rollback goes through a report first. An invalid JDK result or an exception marks
     * the session failed, and with stop-on-patch-failure set, later locations are skipped.
     */
    private SessionResults patchWithoutAnalyze(ArrayList<String> patch_list, boolean rollback)
            throws OPatchException
            {
        SessionResults results = new SessionResults(false, rollback);
        boolean sessionStarted = false;
        boolean sessionFailed = false;
        OACLogger.info("Started patching operations ...");           
        for(String patch_locn : patch_list)
        {
            sessionStarted = false; 

            if(sessionFailed && this.sessionOptions.getStopOnPatchFailure())
            {
                results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(patch_locn,
                        "This patch has succeeded during analysis. However, some other "
                                + "patches failed during patching and hence, ending the session by skipping "
                                + "this patch."));
                continue;
            }
            try
            {
                boolean isComposite = OPatchAutoBinaryUtil.isComposite(patch_locn);
                ArrayList<OPatchPatch> allPatchesList = new ArrayList<OPatchPatch>();

                if(rollback)
                {
                    allPatchesList = OPatchAutoBinaryUtil.getPatchListFromPatchLocnForRollback(
                            this.target, patch_locn, isComposite);

                    if(allPatchesList.size()<1)
                    {
                        results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(patch_locn, 
                                "This Patch does not exist in the home, it cannot be rolled back."));
                        continue;
                    }

                    OACLogger.console("Rolling back "+patch_locn+" ...");
                    // The flag turns true before the JDK check, so a later exception attaches the
                    // target's last session log.
                    sessionStarted = true;

                    JdkValidatorResult jdkValidationResult = JdkPatchingValidator.validate(allPatchesList, this.oracleHome);
                    if(null!= jdkValidationResult && jdkValidationResult.getResult().equals("FAILED"))
                    {                           
                        for(OPatchPatch invalidPatch: jdkValidationResult.getInvalidPatches())
                        {                   
                            results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(invalidPatch.getPatchLocation(),
                                    invalidPatch.getPatchId(), jdkValidationResult.getErrorMessage(), ""));
                            allPatchesList.remove(invalidPatch);
                        }
                        sessionFailed = true;
                        continue;
                    }
                    // A composite is rolled back through a rollback report, and a single patch is
                    // rolled back directly from its array.
                    if(isComposite)
                    {
                        IAnalysisReport report = this.target.NRollbackReport(allPatchesList.toArray(
                                new OPatchPatch[allPatchesList.size()]));
                        this.target.NRollback(report); 
                    }
                    else{
                        this.target.NRollback(allPatchesList.toArray(
                                new OPatchPatch[allPatchesList.size()]));
                    }  
                    OACLogger.console("Rollback of "+patch_locn+" completed.");
                }
                else
                {
                    allPatchesList = OPatchAutoBinaryUtil.getPatchListFromPatchLocnForApply(
                            this.target, patch_locn, isComposite);

                    if(allPatchesList.size()<1)
                    {
                        results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(patch_locn,
                                "This patch is already been applied, so not going to apply again."));
                        continue;
                    }

                    // As in analysis, the apply array comes from the location itself, not from
                    // allPatchesList.
                    OPatchPatch[] allPatchArray = null;
                    if(isComposite)
                    {
                        allPatchArray = OPatchPatch.getPatches(patch_locn);
                    }
                    else
                    {
                        OPatchPatch patch = new OPatchPatch(patch_locn);
                        allPatchArray = new OPatchPatch[]{patch};
                    }

                    OACLogger.console("Applying "+patch_locn+" ...");
                    sessionStarted = true;
                    if(null!= allPatchesList && allPatchesList.size()>0)
                   	{
	                    JdkValidatorResult jdkValidationResult = JdkPatchingValidator.validate(allPatchesList, this.oracleHome);
	                    if(null!= jdkValidationResult && jdkValidationResult.getResult().equals("FAILED"))
	                    {                           
	                        for(OPatchPatch invalidPatch: jdkValidationResult.getInvalidPatches())
	                        {                   
	                            results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(invalidPatch.getPatchLocation(),
	                                    invalidPatch.getPatchId(), jdkValidationResult.getErrorMessage(), ""));
	                            allPatchesList.remove(invalidPatch);
	                        }
	                        sessionFailed = true;
	                        continue;
	                    }
                   	}
                    this.target.NApply(allPatchArray);

                    OACLogger.console("Patch "+patch_locn+" applied.");
                }          
                String logFile = (sessionStarted) ? this.target.getLastSessionLogFile() : "";
                results.addPatchResult(OPatchAutoBinaryUtil.buildSuccessfulPR(patch_locn, logFile));
            }
            catch (Exception e) 
            {
                OACLogger.console("Patch "+patch_locn+" FAILED.");
                sessionFailed = true;
                OACLogger.printStackTrace(e);
                String logFile = (sessionStarted) ? this.target.getLastSessionLogFile() : "";
                results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(patch_locn, "Failed during Patching: ", e, logFile));
            } 
        }

        OACLogger.info("... Patching operations Completed.");
        // Only apply writes system patch metadata here. This path never cleans up system patch
        // storage after a rollback.
        if (!rollback)
        {
            if(systemPatches.keySet().size()>0)
            {
                OACLogger.info("Backing up the SystemPatch metadata ...");
                OPatchAutoBinaryHelper.storeSystemPatchEntities(this.oracleHome, this.systemPatches);
            }
        }
        return results;
            }    

    public SessionResults apply(SessionPatches patches) throws OPatchException, BinarySessionException
    {         
        return patch(patches, false);
    }

    public SessionResults rollback(SessionPatches patches) throws OPatchException, BinarySessionException
    {
        return patch(patches,true);
    }

    /**
     * Always runs the combined analysis, so the results are flagged for reordering. In
     * analyze-only mode it returns them; otherwise it patches from them, and the modes match by
     * construction.
     */
    public SessionResults patch(SessionPatches patches, boolean rollback)
            throws OPatchException, BinarySessionException
            {	
        // check if patches (or patch IDs if rollback) have been registered.
        if( (!rollback && patches.getAllRegisteredPatches().size()<1) || 
                (rollback && (patches.getAllRegisteredPatches().size()<1) && 
                        (patches.getRegisteredRollbackPatchIDs().size()<1) ))
        {
            OACLogger.severe("INVALID : No patches have been registered for this session");
            return new SessionResults(analyze,rollback); 
        }     

        SessionResults analyze_results = NAnalyze(patches, rollback);

        if(analyze)
        {          	
            return analyze_results;
        }
        return patchWithoutAnalyze(analyze_results, rollback);
            }    

    /**
     * The skip reason names the target type when one is set, and otherwise the home.
     */
    private PatchResult buildSkippedPR(String patch)
    {        
        String reason = null;
        if(this.targetType==null)
        {
            reason = "This patch is not applicable to the oracle home - \"" + this.oracleHome + "\"";
        }
        else
        {
            reason = "This patch is not applicable to this specified target type - \"" + this.targetType + "\"";
        }
        return OPatchAutoBinaryUtil.buildSkippedPR(patch, reason);
    }
    
    /**
     * For each ID in orderedList, takes the first result not yet taken whose IDs contain it, so
     * the output follows orderedList. Example: order [200, 100] with R1 at /p/A (100) and R2 at
     * /p/B (200) gives [R2, R1]. A result matching no ID is left out. A null or empty order
     * returns the input unchanged.
     */
    private ArrayList<PatchResult> getSortedListOfPatchResultsFromAnalysisResults(List<String> orderedList, ArrayList<PatchResult> patch_results)throws OPatchException{
    	ArrayList<PatchResult> sortedResults = new ArrayList<PatchResult>();
    	if(orderedList!=null && orderedList.size()!=0)
    	{
    		String patch_locn = null;
    		List<String> tempPatchIDs = new ArrayList<String>();
    		for(String patch_id :orderedList){
    			for (PatchResult singlePatchResult : patch_results) {
    				// A result already taken is passed over, so a composite matching several
    				// ordered IDs is added only at its first match.
    				if (!sortedResults.contains(singlePatchResult))
    				{
    					tempPatchIDs.clear();
    					patch_locn=singlePatchResult.getPatchLocn();
						// A non-blank location gives the IDs at that location, and an ID-only
						// result uses its own ID.
						if(patch_locn!=null && !patch_locn.trim().equals(""))
						{
							boolean isComposite = OPatchAutoBinaryUtil.isComposite(patch_locn);
							tempPatchIDs.addAll(OPatchAutoBinaryUtil.getAllPatchIds(patch_locn,isComposite));
						}
						else
						{
							tempPatchIDs.add(singlePatchResult.getPatchID());
						}
						if (tempPatchIDs.contains(patch_id)) {
							OACLogger.info("Adding patch result for "
									+ (patch_locn != null && !patch_locn.trim().equals("") ? patch_locn
											: singlePatchResult.getPatchID()));
							sortedResults.add(singlePatchResult);
							break;
						}
    				}
    			}
    		}
    		
    	}
    	else{
    		sortedResults = patch_results;
    	}
    	return sortedResults;
    }
    
    /**
     * Expands each ID that has stored bundle metadata into its sub-patch IDs, filtered to the
     * target type when one is set. Its storage location is recorded when any entries are found. An
     * ID without stored metadata is kept as given. Example: bundle ID 300 listing crs [1, 2] and
     * db [2, 3] adds 1, 2 and 3 once each, in map iteration order.
     */
    private ArrayList<String> getValidRollbackPatchIDs(final List<String> rollbackPatchIDList)
    {
        ArrayList<String> validList = new ArrayList<String>();
        for(String patchID : rollbackPatchIDList)
        {
            String bundle_locn = OPatchAutoBinaryHelper.getOPatchAutoStorageLocation(this.oracleHome);
            bundle_locn +=  File.separator+patchID;
            // The ID counts as a stored system patch only when bundle.xml exists in its storage
            // directory.
            File bundleXml = new File(bundle_locn, "bundle.xml");
            if(bundleXml.exists())
            {
                Map<String, List<String>> bundle_entries = new HashMap<String, List<String>>();
                List<String> target_types = new ArrayList<String>();
                // With no target type set, an empty target list is passed to the analyzer.
                if(null != targetType){
                    target_types.add(targetType);
                }
                PatchAnalyzer analyzer = new PatchAnalyzer();
                try
                {
                    bundle_entries = analyzer.getPatchIDSFromBundleXML(bundle_locn, target_types);
                    if(bundle_entries.size()>0)
                    {
                        // The location is added without a duplicate check, unlike in
                        // validateRollBackIDList.
                        registeredSystemPatchStorageLocns.add(bundle_locn);
                    }
                    for (String key : bundle_entries.keySet())
                    {
                        List<String> list = bundle_entries.get(key);
                        // A sub-patch listed for several target types is kept once.
                        list.removeAll(validList);
                        validList.addAll(list);
                    }
                    
                }
                catch (Exception e) 
                {
                    // an unreadable bundle.xml keeps the ID as it is, so that it still gets a result
                    OACLogger.severe("Reading the bundle xml of "+patchID+" failed due to "+e.getLocalizedMessage());
                    validList.add(patchID);
                }
            }
            else{
                validList.add(patchID);
            }
        }
        return validList;

    }
}
