package oracle.opatchauto.core.patchanalyzer.systempatch;

import oracle.opatchauto.core.patchanalyzer.PatchPackageException;

/**
 * Recognises one type of system patch and reads its bundle.xml.
 */
public interface ISystemPatchGenerator
{
    /**
     * False when the location holds no bundle.xml of this generator's type.
     */
    boolean isPatchValid(String patchLocation) throws PatchPackageException;

    /**
     * The bundle at the location, or null when it is of another type. With validateSubpatches,
     * every sub-patch it lists must be a patch folder in the location.
     */
    SystemPatchBundleXML generate(String patchLocation, boolean validateSubpatches) throws PatchPackageException;
}
