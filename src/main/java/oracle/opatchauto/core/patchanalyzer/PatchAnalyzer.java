/*
 * Decides what kind of system patch a patch directory holds and reads patch facts for opatchauto.
 * The constructor stores two generators in a TreeMap, engineering-system first and bundle second.
 * analyzePatch and isPatchvalid walk both generators in key order, while getPatchIDSFromBundleXML
 * and getSystemPatchID use only the engineering-system one. getInstalledPatch builds on
 * getPatchIDSFromBundleXML to find an installed sub-patch when the top-level id is not installed.
 * isJDKPatch and isJavaSessionStartedFromHome let callers tell when a JDK patch would touch the
 * JDK running this JVM.
 */
package oracle.opatchauto.core.patchanalyzer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.InvalidPatchMetadataException;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.PatchMetadataLoadingException;
import oracle.glcm.opatch.common.api.PatchNotFoundException;
import oracle.opatch.opatchsdk.OPatchContext;
import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.binary.OPatchAutoBinaryHelper;
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.patchanalyzer.systempatch.ISystemPatchGenerator;
import oracle.opatchauto.core.patchanalyzer.systempatch.SubpatchModel;
import oracle.opatchauto.core.patchanalyzer.systempatch.SystemPatchBundleXML;
import oracle.opatchauto.core.patchanalyzer.systempatch.bundlepatch.BundlePatchGenerator;
import oracle.opatchauto.core.patchanalyzer.systempatch.engsystempatch.EngSystemPatchGenerator;

/**
 * PatchAnalyzer will analyze the patches passed to opatchauto . This supports analyzing
 * Bundle Patch and Engineering System Patch
 */
public class PatchAnalyzer {

    /**
     * The keys set the order in which generators are tried: the TreeMap iterates in ascending key
     * order, so key 1 is always tried before key 2.
     */
    private static final byte ENG_SYS_PATCH = 1;
    private static final byte BUNDLE_PATCH  = 2;
    /**
     * Used both as the content-type value that marks a JDK patch and as the jdk directory name
     * under a home.
     */
    public static final String CONTENT_TYPE_JDK = new String("jdk");
    public static final String JRE = new String("jre");
    private Map<Byte,ISystemPatchGenerator> systempatchGenerator = new TreeMap<Byte,ISystemPatchGenerator>();

    public PatchAnalyzer() {
        systempatchGenerator.put(ENG_SYS_PATCH, new EngSystemPatchGenerator());
        systempatchGenerator.put(BUNDLE_PATCH, new BundlePatchGenerator());
    }

    /**
     * This method returns a PatchBundleXML object if the patch is valid.
     * If the patch is not a valid patch then a null is returned
     * @param patchLocation
     * @return SystemPatchBundleXML - object which contains the patchids and the sub-patch ids and the products.
     */
    public SystemPatchBundleXML analyzePatch(String patchLocation)
    {
        // Stays null when no generator accepts the location or every accepting generator yields
        // null, and the caller then receives null.
        SystemPatchBundleXML systemPatchBundle = null;
        Set<Byte> keySet = systempatchGenerator.keySet();

        for (Byte generatorKey : keySet)
        {
            try {
                ISystemPatchGenerator generator = systempatchGenerator.get(generatorKey);

                if (!generator.isPatchValid(patchLocation))
                {
                    continue;
                }
         
                // A valid patch whose generate returns null does not end the search, so the next
                // generator still gets a turn.
                systemPatchBundle = generator.generate(patchLocation, true);

                if (systemPatchBundle == null)
                    continue;

                break;
            } catch (PatchPackageException e)
            {
                // A throwing generator is logged and skipped, and the remaining generators are
                // still tried.
                OACLogger.severe(e.getLocalizedMessage());
            }
        }
        return systemPatchBundle;
    }

    public boolean isPatchvalid(String patchLocation)
    {
        boolean isPatchValid = false;
        Set<Byte> keySet = systempatchGenerator.keySet();

        for (Byte generatorKey : keySet)
        {
            try {
                ISystemPatchGenerator generator = systempatchGenerator.get(generatorKey);
                // The result comes from the first generator that accepts the location. If a
                // generator throws, the value from earlier iterations stays, and that value is
                // false because those generators did not accept.
                isPatchValid  = generator.isPatchValid(patchLocation);
                if (!isPatchValid)
                {
                    continue;
                }
                break;
            } catch (PatchPackageException e)
            {
                OACLogger.severe(e.getLocalizedMessage());
            }
        }
        return isPatchValid;
    }
    
    /**
     * Groups the sub-patch ids of an engineering-system patch by target type, keeping only types
     * named in filters. Example: sub-patch A has types [x, y] and sub-patch B has [x]; filters [x]
     * give {x: [A, B]}, and no filters give {x: [A, B], y: [A]}. A location that generator rejects
     * yields an empty map, and exceptions from generate reach the caller.
     */
    public Map<String, List<String>> getPatchIDSFromBundleXML (String patchLocation, List<String> filters) throws PatchPackageException {
        Map<String, List<String>> resultMap = new HashMap<String, List<String>>();
        SystemPatchBundleXML esysBundle = null;
        ISystemPatchGenerator engSyspatchGenerator = systempatchGenerator.get(ENG_SYS_PATCH);
        if (engSyspatchGenerator.isPatchValid(patchLocation)) {
                esysBundle = engSyspatchGenerator.generate(patchLocation, false);
                if (esysBundle == null) {
                    return resultMap;
                }
                List<SubpatchModel> subpatchList = esysBundle.getSubpatchList();
                if(subpatchList != null){
                    for (SubpatchModel subPatchXml : subpatchList) {
                        List<String> targetTypeList = subPatchXml.getTargetTypes();
                        if (targetTypeList != null) {
                            for (String targetType : targetTypeList) {
                                // An empty or missing filter list accepts every target type
                                if (filters == null || filters.isEmpty() || filters.contains(targetType)) {
                                    // Each type's list is created on first use, and a sub-patch
                                    // with several types is added to the list of each one.
                                    if (!resultMap.containsKey(targetType)) {
                                            resultMap.put(targetType, new ArrayList<String>());
                                        }
                                        List<String> patchIds = resultMap.get(targetType);
                                        patchIds.add(subPatchXml.getPatchID());
                                }
                            }
                        }
                    }
                }
        }
        return resultMap;
    }
    
    /**
     * Gives the top-level id only for engineering-system patches. It returns null for any other
     * location or when generation yields nothing.
     */
    public String getSystemPatchID (String patchLocation) throws PatchPackageException {
        SystemPatchBundleXML esysBundle = null;
        ISystemPatchGenerator engSyspatchGenerator = systempatchGenerator.get(ENG_SYS_PATCH);
        if (engSyspatchGenerator.isPatchValid(patchLocation)) {
            esysBundle = engSyspatchGenerator.generate(patchLocation, false);
        }
        return esysBundle == null ? null : esysBundle.getPatchID();
    }
    
    public boolean isJDKPatch(String opatchLocation) throws PatchMetadataLoadingException, InvalidPatchMetadataException, PatchNotFoundException {
        boolean isJDKPatch = false;
        // A null or empty location is reported as not a JDK patch without loading any metadata.
        if (null != opatchLocation && !"".equals(opatchLocation))
        {
            Patch patch = BasePatchFactory.instance().createPatch(opatchLocation);
            for (PatchInventory pi:patch.getPatchInventories())
            {
                // One inventory with content type jdk is enough to mark the patch. The loop keeps
                // going, but later inventories cannot reset the flag.
                if (pi.getPatchChara().getContentType().getValue().equals(CONTENT_TYPE_JDK))
                {
                    isJDKPatch = true;
                }
            }
           
            if (isJDKPatch)
            {
                OACLogger.info("Patch " + patch.getPatchId() +" is a jdk patch");
            }
        }
        return isJDKPatch;
    }
    
    /**
     * Returns the installed active patch for id. Failing that, it returns an installed sub-patch
     * named in the bundle.xml kept for id under this home's opatchauto storage location. It
     * returns null when id is null or nothing installed is found.
     */
    public OPatchPatch getInstalledPatch (OPatchContext context, String oracleHome, String id) 
        throws PatchMetadataLoadingException, InvalidPatchMetadataException, PatchNotFoundException, OPatchException{
        OPatchPatch patch = null;
        
        if (null != id)
        {
            // First check if the patch with patchId is installed
            OPatchPatch opatch = context.getInstalledActivePatch(id);
            
                if (null != opatch)
                {
                    patch = opatch;
                } else {
                    // Get the bundle xml to find out if the patch consists of a sub patch. If so check if the sub patch is installed. 
                    String bundle_locn = OPatchAutoBinaryHelper.getOPatchAutoStorageLocation(oracleHome) + File.separator + id;
                    File bundleXml = new File(bundle_locn, "bundle.xml");
                    if (bundleXml.exists()) 
                    {
                        try {
                            // An empty filter list lets every target type count, so all sub-patch
                            // ids are gathered.
                            Map<String, List<String>> bundleEntries = getPatchIDSFromBundleXML(bundle_locn, new ArrayList<String>());
                            if (null != bundleEntries && bundleEntries.size() > 0)
                            {
                                // The same sub-patch can be listed for every component, so collect the ids in a set
                                Set<String> subPatchIds = new HashSet<String>();
                                for (List<String> subIds : bundleEntries.values())
                                {
                                    subPatchIds.addAll(subIds);
                                }
                                // When several sub-patches are installed, the last one met wins,
                                // and HashSet iteration order decides which one that is.
                                for (String subPatchId : subPatchIds)
                                {
                                    OPatchPatch subPatch = context.getInstalledActivePatch(subPatchId);
                                    if (null != subPatch)
                                    {
                                        patch = subPatch;
                                    }
                                }

                            }
                        }catch(Exception e)
                        {
                            // Errors while reading the bundle are ignored.

                        }
                    }
                }
            
        }
        return patch;
    }

    public boolean isJavaSessionStartedFromHome(String home)
    {
        // Example: for home /u01/oh with / as the separator, this returns true only if
        // comparePaths matches java.home to /u01/oh/jdk/jre or /u01/oh/jdk.
        if (!OPatchAutoBinaryUtil.comparePaths(System.getProperty("java.home"), home + File.separator + CONTENT_TYPE_JDK + File.separator + JRE)
                && ! OPatchAutoBinaryUtil.comparePaths(System.getProperty("java.home"), home + File.separator + CONTENT_TYPE_JDK) )
        {
            return false;
        }
        return true;
    }
    
}
