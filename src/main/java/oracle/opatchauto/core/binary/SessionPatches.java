package oracle.opatchauto.core.binary;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.opatchauto.core.patchanalyzer.PatchPackageException;
import oracle.opatchauto.core.patchanalyzer.systempatch.engsystempatch.EngSystemPatchGenerator;

/**
 * The patch locations, and for rollback the patch IDs, that a caller registers for one session.
 */
public class SessionPatches
{
    /**
     * UNKNOWN is a location that holds no patch; OPatchAutoBinary leaves it out.
     */
    public enum PatchType
    {
        SYSTEM_PATCH, COMPOSITE, ONE_OFF, UNKNOWN
    }

    private final List<String> patchLocations = new ArrayList<String>();
    private final List<String> rollbackPatchIDs = new ArrayList<String>();

    public void registerPatch(String patchLocation)
    {
        this.patchLocations.add(patchLocation);
    }

    public void registerRollbackPatchID(String patchID)
    {
        this.rollbackPatchIDs.add(patchID);
    }

    public List<String> getAllRegisteredPatches()
    {
        return this.patchLocations;
    }

    public List<String> getRegisteredRollbackPatchIDs()
    {
        return this.rollbackPatchIDs;
    }

    /**
     * A location is a system patch when the engineered-system generator accepts it, else a
     * composite or a one-off by its layout. A bundle.xml that cannot be read makes it UNKNOWN.
     */
    public static PatchType getPatchType(String patchLocation)
    {
        try
        {
            if (new EngSystemPatchGenerator().isPatchValid(patchLocation))
            {
                return PatchType.SYSTEM_PATCH;
            }
        }
        catch (PatchPackageException e)
        {
            OACLogger.severe(e.getLocalizedMessage());
            return PatchType.UNKNOWN;
        }
        if (OPatchAutoBinaryUtil.isComposite(patchLocation))
        {
            return PatchType.COMPOSITE;
        }
        if (new File(patchLocation, OPatchAutoBinaryUtil.PATCH_PROPERTIES).isFile())
        {
            return PatchType.ONE_OFF;
        }
        return PatchType.UNKNOWN;
    }
}
