/*
 * Stand-in for the patching SDK, which no registry serves: a small working replacement of the
 * members that this library calls, written for this project (see README.md).
 */
package oracle.opatch.opatchsdk;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.glcm.opatch.common.api.BasePatchFactory;

/**
 * The one home that this process patches. The home keeps a record folder per installed patch in
 * RECORDS, each holding a copy of the patch's metadata and files and the home files it replaced.
 */
public class OPatchContext
{
    static final String RECORDS = ".patch_storage";

    private static OPatchContext instance;

    private final File home;
    private File scratch;

    private OPatchContext(File home)
    {
        this.home = home;
        this.scratch = new File(new File(home, RECORDS), "logs");
    }

    /**
     * The context made by the first call since the last destroyContextReference; the home must
     * exist. The inventory pointer is not used by this stand-in.
     */
    public static synchronized OPatchContext getInstance(String oracleHome, String invPtrLoc) throws OPatchException
    {
        if (instance == null)
        {
            File home = new File(oracleHome);
            if (!home.isDirectory())
            {
                throw new OPatchException("The home " + oracleHome + " does not exist.");
            }
            instance = new OPatchContext(home);
        }
        return instance;
    }

    public static synchronized void destroyContextReference()
    {
        instance = null;
    }

    /**
     * Where session logs are written.
     */
    public void setCustomScratchWorkingdirectory(String directory)
    {
        this.scratch = new File(directory);
    }

    /**
     * Files are replaced whether a process holds them or not, so there is nothing to switch.
     */
    public void setFileBusyPatchingMode(boolean mode)
    {
    }

    public OPatchPatch[] getInstalledActivePatches() throws OPatchException
    {
        List<OPatchPatch> installed = new ArrayList<OPatchPatch>();
        File[] records = new File(this.home, RECORDS).listFiles();
        if (records != null)
        {
            Arrays.sort(records);
            for (File record : records)
            {
                if (new File(record, BasePatchFactory.PATCH_PROPERTIES).isFile())
                {
                    installed.add(new OPatchPatch(record.getPath()));
                }
            }
        }
        return installed.toArray(new OPatchPatch[installed.size()]);
    }

    /**
     * Null when no patch of this ID is installed.
     */
    public OPatchPatch getInstalledActivePatch(String id) throws OPatchException
    {
        File record = getRecord(id);
        return new File(record, BasePatchFactory.PATCH_PROPERTIES).isFile() ? new OPatchPatch(record.getPath()) : null;
    }

    File getHome()
    {
        return this.home;
    }

    File getScratch()
    {
        return this.scratch;
    }

    File getRecord(String id)
    {
        return new File(new File(this.home, RECORDS), id);
    }
}
