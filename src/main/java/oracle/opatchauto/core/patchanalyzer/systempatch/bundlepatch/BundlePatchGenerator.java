/*
 * Recognises and reads bundle patches by passing the type "bundle" to SystemPatchBundleXML.read,
 * so only a bundle.xml whose root is system_patch_bundle_xml with type="bundle" matches.
 */
package oracle.opatchauto.core.patchanalyzer.systempatch.bundlepatch;

import oracle.opatchauto.core.patchanalyzer.PatchPackageException;
import oracle.opatchauto.core.patchanalyzer.systempatch.ISystemPatchGenerator;
import oracle.opatchauto.core.patchanalyzer.systempatch.SystemPatchBundleXML;

/**
 * Reads bundle patches: a bundle.xml of type "bundle".
 */
public class BundlePatchGenerator implements ISystemPatchGenerator
{
    private static final String TYPE = "bundle";

    public boolean isPatchValid(String patchLocation) throws PatchPackageException
    {
        // Sub-patches are not checked here, so a bundle whose listed sub-patch folders are missing
        // still counts as valid; only an unreadable bundle.xml throws.
        return SystemPatchBundleXML.read(patchLocation, TYPE, false) != null;
    }

    public SystemPatchBundleXML generate(String patchLocation, boolean validateSubpatches) throws PatchPackageException
    {
        return SystemPatchBundleXML.read(patchLocation, TYPE, validateSubpatches);
    }
}
