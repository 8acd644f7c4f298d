package oracle.opatchauto.core.binary;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the bundle.xml of each applied system patch in a storage folder inside the home, one
 * subfolder per system patch ID, so that a later rollback can expand and validate that ID.
 */
public class OPatchAutoBinaryHelper
{
    private static final String STORAGE = ".opatchauto_storage";
    private static final String BUNDLE_XML = "bundle.xml";

    public static String getOPatchAutoStorageLocation(String oracleHome)
    {
        return oracleHome + File.separator + STORAGE;
    }

    /**
     * Copies the bundle.xml of each system patch, given by ID and location, to
     * storage/ID/bundle.xml. A copy that fails is logged and the others go on.
     */
    public static void storeSystemPatchEntities(String oracleHome, HashMap<String, String> systemPatches)
    {
        for (String patchID : systemPatches.keySet())
        {
            File stored = new File(getOPatchAutoStorageLocation(oracleHome) + File.separator + patchID, BUNDLE_XML);
            try
            {
                stored.getParentFile().mkdirs();
                Files.copy(new File(systemPatches.get(patchID), BUNDLE_XML).toPath(), stored.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException e)
            {
                OACLogger.severe("Unable to store the bundle.xml of the System Patch " + patchID + ": " + e);
            }
        }
    }

    /**
     * Deletes the given storage directories with all they hold.
     */
    public static void cleanupSystemPatchEntities(ArrayList<String> storageLocations)
    {
        for (String storageLocation : storageLocations)
        {
            delete(new File(storageLocation));
        }
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                delete(child);
            }
        }
        file.delete();
    }
}
