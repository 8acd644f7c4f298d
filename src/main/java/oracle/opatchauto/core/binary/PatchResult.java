package oracle.opatchauto.core.binary;

/**
 * The result of one patch location, or of one patch ID when there is no location. The result is
 * one of the constants below, which callers compare with ==.
 */
public class PatchResult
{
    public static final String SUCCESSFUL = "SUCCESSFUL";
    public static final String FAILED = "FAILED";
    public static final String SKIPPED = "SKIPPED";

    private final String patchLocn;
    private final String patchID;
    private String result;
    private String reason;
    private final String logFile;

    PatchResult(String patchLocn, String patchID, String result, String reason, String logFile)
    {
        this.patchLocn = patchLocn;
        this.patchID = patchID;
        this.result = result;
        this.reason = reason;
        this.logFile = logFile;
    }

    public String getPatchLocn()
    {
        return this.patchLocn;
    }

    public String getPatchID()
    {
        return this.patchID;
    }

    public boolean isPatchIDbased()
    {
        return (this.patchLocn == null) || (this.patchLocn.trim().length() < 1);
    }

    public String getResult()
    {
        return this.result;
    }

    public void setResultAsSkip()
    {
        this.result = SKIPPED;
    }

    public String getReason()
    {
        return this.reason;
    }

    public void setReason(String reason)
    {
        this.reason = reason;
    }

    /**
     * The session log of the patching tool for this patch; empty when none was written.
     */
    public String getLogFile()
    {
        return this.logFile;
    }

    @Override
    public String toString()
    {
        return this.result + " : " + (isPatchIDbased() ? "patch ID " + this.patchID : this.patchLocn)
                + "\n    Reason : " + this.reason + "\n    Log : " + this.logFile;
    }
}
