/*
 * Stand-in for the patching SDK, which no registry serves: a small working replacement of the
 * members that this library calls, written for this project (see README.md).
 */
package oracle.glcm.opatch.common.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Reads patches from folders. A one-off holds etc/config/patch.properties; a composite holds none
 * of its own, and its members are the subfolders that do, in name order.
 */
public class BasePatchFactory
{
    public static final String PATCH_PROPERTIES = "etc" + File.separator + "config" + File.separator + "patch.properties";

    private static final BasePatchFactory INSTANCE = new BasePatchFactory();

    public static BasePatchFactory instance()
    {
        return INSTANCE;
    }

    public Patch createPatch(String location)
            throws PatchMetadataLoadingException, InvalidPatchMetadataException, PatchNotFoundException
    {
        File folder = new File(location);
        List<PatchInventory> inventories = new ArrayList<PatchInventory>();
        String patchId = folder.getName();
        if (new File(folder, PATCH_PROPERTIES).isFile())
        {
            PatchInventory inventory = readInventory(folder);
            inventories.add(inventory);
            patchId = inventory.getPatchId();
        }
        else if (folder.isDirectory())
        {
            File[] members = folder.listFiles();
            Arrays.sort(members);
            for (File member : members)
            {
                if (new File(member, PATCH_PROPERTIES).isFile())
                {
                    inventories.add(readInventory(member));
                }
            }
        }
        if (inventories.isEmpty())
        {
            throw new PatchNotFoundException("No patch found at " + location);
        }
        return new Patch(patchId, inventories);
    }

    private PatchInventory readInventory(File folder) throws PatchMetadataLoadingException, InvalidPatchMetadataException
    {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(folder, PATCH_PROPERTIES)))
        {
            properties.load(in);
        }
        catch (IOException e)
        {
            throw new PatchMetadataLoadingException("Cannot read the metadata of " + folder + ": " + e.getMessage());
        }
        String patchId = properties.getProperty("patch_id");
        if (patchId == null || patchId.trim().isEmpty())
        {
            throw new InvalidPatchMetadataException("No patch_id in the metadata of " + folder);
        }
        return new PatchInventory(folder.getPath(), properties);
    }
}
