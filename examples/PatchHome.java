import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatchauto.core.binary.OPatchAutoBinary;
import oracle.opatchauto.core.binary.PatchingSessionOptions;
import oracle.opatchauto.core.binary.SessionPatches;
import oracle.opatchauto.core.binary.SessionResults;

/**
 * Applies the given patch locations to a home, then rolls them back, printing the session summary
 * and the home's patch level after each. Run it after the build:
 * java -cp target/classes examples/PatchHome.java HOME PATCH_LOCATION...
 * It exits with 1 when a patch failed.
 */
public class PatchHome
{
    /** The core's log; only its warnings are shown here, next to what it prints for the user. */
    private static final Logger CORE_LOG = Logger.getLogger("oracle.opatchauto.core");

    public static void main(String[] args) throws Exception
    {
        CORE_LOG.setLevel(Level.WARNING);
        PatchingSessionOptions options = new PatchingSessionOptions(args[0], null);
        SessionPatches patches = new SessionPatches();
        for (int i = 1; i < args.length; i++)
        {
            patches.registerPatch(args[i]);
        }

        SessionResults applied = new OPatchAutoBinary(options).apply(patches);
        System.out.println(applied.collectSessionSummary());
        System.out.println(new OPatchAutoBinary(options).getHomePatchLevels().collectSessionSummary());

        SessionResults rolledBack = new OPatchAutoBinary(options).rollback(patches);
        System.out.println(rolledBack.collectSessionSummary());
        System.out.println(new OPatchAutoBinary(options).getHomePatchLevels().collectSessionSummary());

        if (!applied.getFailedPatches().isEmpty() || !rolledBack.getFailedPatches().isEmpty())
        {
            System.exit(1);
        }
    }
}
