/*
 * Holds a home's installed patches, as set by the caller, and renders them as a session summary: a
 * count line, then one line per patch.
 */
package oracle.opatchauto.core.binary;

import oracle.opatch.opatchsdk.OPatchPatch;

/**
 * The patches installed in a home.
 */
public class PatchLevelReportSessionResult implements OPatchBinarySessionResult
{
    /**
     * Starts empty, so a summary taken before any set reports zero patches.
     */
    private OPatchPatch[] homePatchLevel = new OPatchPatch[0];

    public void setHomePatchLevel(OPatchPatch[] homePatchLevel)
    {
        this.homePatchLevel = homePatchLevel;
    }

    /**
     * Each installed patch's ID and location, one a line.
     */
    public String collectSessionSummary()
    {
        StringBuffer summary = new StringBuffer();
        // With two installed patches, the text is the count line ending in "2", then two "ID :
        // location" lines.
        summary.append("Patches installed in the home: " + this.homePatchLevel.length + "\n");
        for (OPatchPatch patch : this.homePatchLevel)
        {
            summary.append(patch.getPatchId() + " : " + patch.getPatchLocation() + "\n");
        }
        return summary.toString();
    }
}
