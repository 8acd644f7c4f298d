/*
 * Recognises and reads system patches whose bundle.xml has type engsys, handing both the validity
 * check and the full read to SystemPatchBundleXML.read with that type.
 */
package oracle.opatchauto.core.patchanalyzer.systempatch.engsystempatch;

import oracle.opatchauto.core.patchanalyzer.PatchPackageException;
import oracle.opatchauto.core.patchanalyzer.systempatch.ISystemPatchGenerator;
import oracle.opatchauto.core.patchanalyzer.systempatch.SystemPatchBundleXML;

/**
 * Reads engineered-system patches: a bundle.xml of type "engsys".
 */
public class EngSystemPatchGenerator implements ISystemPatchGenerator
{
    private static final String TYPE = "engsys";

    public boolean isPatchValid(String patchLocation) throws PatchPackageException
    {
        // Validity passes false for sub-patch validation, and any non-null read counts as a valid
        // patch.
        return SystemPatchBundleXML.read(patchLocation, TYPE, false) != null;
    }

    public SystemPatchBundleXML generate(String patchLocation, boolean validateSubpatches) throws PatchPackageException
    {
        return SystemPatchBundleXML.read(patchLocation, TYPE, validateSubpatches);
    }
}
