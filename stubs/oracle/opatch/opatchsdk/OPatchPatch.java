/*
 * Stand-in for the patching SDK, which no registry serves: a small working replacement of the
 * members that this library calls, written for this project (see README.md).
 */
package oracle.opatch.opatchsdk;

import java.io.File;
import java.util.List;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.PatchInventory;

/**
 * One patch read from its folder: a one-off patch, a member of a composite, or the record of an
 * installed patch in a home.
 */
public class OPatchPatch
{
    private final PatchInventory inventory;

    /**
     * A one-off patch; a location without its own metadata is refused.
     */
    public OPatchPatch(String location) throws OPatchException
    {
        if (!new File(location, BasePatchFactory.PATCH_PROPERTIES).isFile())
        {
            throw new OPatchException("No one-off patch at " + location);
        }
        this.inventory = read(location).get(0);
    }

    private OPatchPatch(PatchInventory inventory)
    {
        this.inventory = inventory;
    }

    /**
     * The members of a composite, or the one patch of a one-off.
     */
    public static OPatchPatch[] getPatches(String location) throws OPatchException
    {
        List<PatchInventory> inventories = read(location);
        OPatchPatch[] patches = new OPatchPatch[inventories.size()];
        for (int i = 0; i < patches.length; i++)
        {
            patches[i] = new OPatchPatch(inventories.get(i));
        }
        return patches;
    }

    private static List<PatchInventory> read(String location) throws OPatchException
    {
        try
        {
            return BasePatchFactory.instance().createPatch(location).getPatchInventories();
        }
        catch (Exception e)
        {
            throw new OPatchException(e.getMessage());
        }
    }

    public String getPatchLocation()
    {
        return this.inventory.getLocation();
    }

    public String getPatchId()
    {
        return this.inventory.getPatchId();
    }

    public SQLPatchStartupMode getSqlPatchDatabaseStartupMode() throws OPatchException
    {
        try
        {
            return SQLPatchStartupMode.valueOf(this.inventory.getSqlStartupMode());
        }
        catch (IllegalArgumentException e)
        {
            throw new OPatchException("Unknown sql_startup_mode of patch " + getPatchId() + ": " + this.inventory.getSqlStartupMode());
        }
    }
}
