/*
 * Stand-in for the patching SDK, which no registry serves: a small working replacement of the
 * members that this library calls, written for this project (see README.md).
 */
package oracle.glcm.opatch.common.api;

import java.util.List;

/**
 * The patch at one location: a one-off has one inventory, a composite one per member.
 */
public class Patch
{
    private final String patchId;
    private final List<PatchInventory> inventories;

    Patch(String patchId, List<PatchInventory> inventories)
    {
        this.patchId = patchId;
        this.inventories = inventories;
    }

    /**
     * A one-off's patch_id; a composite has none of its own and is named by its folder.
     */
    public String getPatchId()
    {
        return this.patchId;
    }

    public List<PatchInventory> getPatchInventories()
    {
        return this.inventories;
    }
}
