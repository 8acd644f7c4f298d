package oracle.opatchauto.core.binary;

/**
 * The options of one patching session, set by the caller before it opens an OPatchAutoBinary.
 * Every switch is off until it is set.
 */
public class PatchingSessionOptions
{
    private final Target target;
    private boolean analyze;
    private String invPtrLocn;
    private boolean ohInstanceRunning;
    private boolean fileBusyPatchingMode;
    private boolean forceConflict;
    private boolean stopOnPrereqFailure;
    private boolean stopOnPatchFailure;

    /**
     * A null or blank target type means that no patch is left out for its target type.
     */
    public PatchingSessionOptions(String oracleHome, String targetType)
    {
        this.target = new Target(oracleHome, targetType);
    }

    public Target getTarget()
    {
        return this.target;
    }

    /**
     * When set, apply and rollback only analyse and return the analysis.
     */
    public boolean getAnalyze()
    {
        return this.analyze;
    }

    public void setAnalyze(boolean analyze)
    {
        this.analyze = analyze;
    }

    public String getInvPtrLocn()
    {
        return this.invPtrLocn;
    }

    public void setInvPtrLocn(String invPtrLocn)
    {
        this.invPtrLocn = invPtrLocn;
    }

    public boolean isOhInstanceRunning()
    {
        return this.ohInstanceRunning;
    }

    public void setOhInstanceRunning(boolean ohInstanceRunning)
    {
        this.ohInstanceRunning = ohInstanceRunning;
    }

    public boolean getIsFileBusyPatchingMode()
    {
        return this.fileBusyPatchingMode;
    }

    public void setIsFileBusyPatchingMode(boolean fileBusyPatchingMode)
    {
        this.fileBusyPatchingMode = fileBusyPatchingMode;
    }

    public boolean isForceConflict()
    {
        return this.forceConflict;
    }

    public void setForceConflict(boolean forceConflict)
    {
        this.forceConflict = forceConflict;
    }

    /**
     * When set, one patch failing its analysis leaves every other patch unpatched.
     */
    public boolean getStopOnPrereqFailure()
    {
        return this.stopOnPrereqFailure;
    }

    public void setStopOnPrereqFailure(boolean stopOnPrereqFailure)
    {
        this.stopOnPrereqFailure = stopOnPrereqFailure;
    }

    /**
     * When set, the patches after the first one that fails while patching are skipped.
     */
    public boolean getStopOnPatchFailure()
    {
        return this.stopOnPatchFailure;
    }

    public void setStopOnPatchFailure(boolean stopOnPatchFailure)
    {
        this.stopOnPatchFailure = stopOnPatchFailure;
    }

    /**
     * Every option with its value, one a line.
     */
    public String getOptionDetails()
    {
        return "ORACLE_HOME : " + this.target.ORACLE_HOME + "\n"
                + "target type : " + this.target.getTargetType() + "\n"
                + "analyze : " + this.analyze + "\n"
                + "inventory pointer : " + this.invPtrLocn + "\n"
                + "home instance running : " + this.ohInstanceRunning + "\n"
                + "file busy patching mode : " + this.fileBusyPatchingMode + "\n"
                + "force conflict : " + this.forceConflict + "\n"
                + "stop on prereq failure : " + this.stopOnPrereqFailure + "\n"
                + "stop on patch failure : " + this.stopOnPatchFailure;
    }

    /**
     * The home that the session patches, and the target type whose patches it keeps.
     */
    public static class Target
    {
        public final String ORACLE_HOME;
        private final String targetType;

        public Target(String oracleHome, String targetType)
        {
            this.ORACLE_HOME = oracleHome;
            this.targetType = targetType;
        }

        public String getTargetType()
        {
            return this.targetType;
        }
    }
}
