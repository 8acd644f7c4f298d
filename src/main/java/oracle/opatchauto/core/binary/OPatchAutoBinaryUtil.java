package oracle.opatchauto.core.binary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatchauto.core.patchanalyzer.PatchAnalyzer;
import oracle.opatchauto.core.patchanalyzer.systempatch.SubpatchModel;
import oracle.opatchauto.core.patchanalyzer.systempatch.SystemPatchBundleXML;

/**
 * Reads patch locations for OPatchAutoBinary and builds its patch results. A one-off patch is a
 * folder holding PATCH_PROPERTIES; a composite holds none of its own, and its members are the
 * subfolders that do.
 */
public class OPatchAutoBinaryUtil
{
    static final String PATCH_PROPERTIES = "etc" + File.separator + "config" + File.separator + "patch.properties";

    /**
     * True when both paths name the same file once made canonical.
     */
    public static boolean comparePaths(String path1, String path2)
    {
        try
        {
            return new File(path1).getCanonicalPath().equals(new File(path2).getCanonicalPath());
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public static boolean isComposite(String patchLocation)
    {
        File[] members = new File(patchLocation).listFiles();
        if ((members == null) || new File(patchLocation, PATCH_PROPERTIES).isFile())
        {
            return false;
        }
        for (File member : members)
        {
            if (new File(member, PATCH_PROPERTIES).isFile())
            {
                return true;
            }
        }
        return false;
    }

    private static OPatchPatch[] getPatches(String patchLocation, boolean isComposite) throws OPatchException
    {
        return isComposite ? OPatchPatch.getPatches(patchLocation) : new OPatchPatch[] { new OPatchPatch(patchLocation) };
    }

    public static ArrayList<String> getAllPatchIds(String patchLocation, boolean isComposite) throws OPatchException
    {
        ArrayList<String> patchIds = new ArrayList<String>();
        for (OPatchPatch patch : getPatches(patchLocation, isComposite))
        {
            patchIds.add(patch.getPatchId());
        }
        return patchIds;
    }

    /**
     * The patches at the location, or null when none can be read there.
     */
    public static OPatchPatch[] getOpatchPatch(String patchLocation)
    {
        try
        {
            return OPatchPatch.getPatches(patchLocation);
        }
        catch (OPatchException e)
        {
            OACLogger.info("No patch can be read at " + patchLocation + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The patches at the location that the target's home does not have installed.
     */
    public static ArrayList<OPatchPatch> getPatchListFromPatchLocnForApply(OPatchTarget target,
            String patchLocation, boolean isComposite) throws OPatchException
    {
        ArrayList<OPatchPatch> patches = new ArrayList<OPatchPatch>();
        for (OPatchPatch patch : getPatches(patchLocation, isComposite))
        {
            if (target.getContext().getInstalledActivePatch(patch.getPatchId()) == null)
            {
                patches.add(patch);
            }
        }
        return patches;
    }

    /**
     * The patches installed in the target's home whose IDs are found at the location.
     */
    public static ArrayList<OPatchPatch> getPatchListFromPatchLocnForRollback(OPatchTarget target,
            String patchLocation, boolean isComposite) throws OPatchException
    {
        ArrayList<OPatchPatch> patches = new ArrayList<OPatchPatch>();
        for (String patchId : getAllPatchIds(patchLocation, isComposite))
        {
            OPatchPatch installed = target.getContext().getInstalledActivePatch(patchId);
            if (installed != null)
            {
                patches.add(installed);
            }
        }
        return patches;
    }

    public static ArrayList<String> getSubPatchesInSystemPatch(String patchLocation)
    {
        return getSubPatchesInSystemPatch(patchLocation, null);
    }

    /**
     * The sub-patch folders of the system patch at the location, in bundle.xml order; with a
     * target type, only those that list it. A location that is no valid system patch has none.
     */
    public static ArrayList<String> getSubPatchesInSystemPatch(String patchLocation, String targetType)
    {
        ArrayList<String> subPatches = new ArrayList<String>();
        SystemPatchBundleXML bundle = new PatchAnalyzer().analyzePatch(patchLocation);
        if (bundle != null)
        {
            for (SubpatchModel subpatch : bundle.getSubpatchList())
            {
                if ((targetType == null) || subpatch.getTargetTypes().contains(targetType))
                {
                    subPatches.add(patchLocation + File.separator + subpatch.getPatchID());
                }
            }
        }
        return subPatches;
    }

    /**
     * Where the patching tool writes its session logs for this home.
     */
    public static String getCustomLogDirForCore(String oracleHome)
    {
        return OPatchAutoBinaryHelper.getOPatchAutoStorageLocation(oracleHome) + File.separator + "logs";
    }

    public static PatchResult buildSuccessfulPR(String patchLocn, String logFile)
    {
        return new PatchResult(patchLocn, null, PatchResult.SUCCESSFUL, "", logFile);
    }

    public static PatchResult buildSuccessfulPRwithID(String patchID, String logFile)
    {
        return new PatchResult(null, patchID, PatchResult.SUCCESSFUL, "", logFile);
    }

    public static PatchResult buildSkippedPR(String patchLocn, String reason)
    {
        return buildSkippedPR(patchLocn, reason, "");
    }

    public static PatchResult buildSkippedPR(String patchLocn, String reason, String logFile)
    {
        return new PatchResult(patchLocn, null, PatchResult.SKIPPED, reason, logFile);
    }

    public static PatchResult buildSkippedPRwithID(String patchID, String reason)
    {
        return buildSkippedPRwithID(patchID, reason, "");
    }

    public static PatchResult buildSkippedPRwithID(String patchID, String reason, String logFile)
    {
        return new PatchResult(null, patchID, PatchResult.SKIPPED, reason, logFile);
    }

    public static PatchResult buildFailedPR(String patchLocn, String patchID, String reason, String logFile)
    {
        return new PatchResult(patchLocn, patchID, PatchResult.FAILED, reason, logFile);
    }

    /**
     * The exception's message is appended to the reason.
     */
    public static PatchResult buildFailedPR(String patchLocn, String patchID, String reason, Exception e, String logFile)
    {
        return buildFailedPR(patchLocn, patchID, reason + e.getMessage(), logFile);
    }

    public static PatchResult buildFailedPR(String patchLocn, String reason, Exception e, String logFile)
    {
        return buildFailedPR(patchLocn, null, reason, e, logFile);
    }

    public static PatchResult buildFailedPRwithID(String patchID, String reason, Exception e, String logFile)
    {
        return buildFailedPR(null, patchID, reason, e, logFile);
    }
}
