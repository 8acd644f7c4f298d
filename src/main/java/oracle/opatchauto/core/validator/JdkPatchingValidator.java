/*
 * Fails a patching run when any given patch carries JDK content and this JVM is running from the
 * jdk under the target home. Each patch location goes through PatchAnalyzer.isJDKPatch and then
 * isJavaSessionStartedFromHome. Matching patches are added to the result before its status and
 * message are set.
 */
package oracle.opatchauto.core.validator;

import java.util.List;

import oracle.glcm.opatch.common.api.InvalidPatchMetadataException;
import oracle.glcm.opatch.common.api.PatchMetadataLoadingException;
import oracle.glcm.opatch.common.api.PatchNotFoundException;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.patchanalyzer.PatchAnalyzer;

public class JdkPatchingValidator {

    public static JdkValidatorResult validate(List<OPatchPatch> patches, String oracleHome)
            throws PatchMetadataLoadingException, InvalidPatchMetadataException, PatchNotFoundException {

        PatchAnalyzer analyzer = new PatchAnalyzer();
        JdkValidatorResult result = new JdkValidatorResult();

        for (OPatchPatch patch : patches) {
            if (analyzer.isJDKPatch(patch.getPatchLocation())) {
                OACLogger.info("Patch " + patch.getPatchLocation() +" is a jdk patch");
                // The home check does not depend on the patch, so it gives the same answer for
                // every JDK patch in one call.
                if (analyzer.isJavaSessionStartedFromHome(oracleHome)) {
                    result.addInvalidPatches(patch);
                }
            }
        }

        // FAILED, with the home named in the message, is chosen whenever getInvalidPatches returns
        // non-null; otherwise the result is SUCCESSFUL.
        if (null != result.getInvalidPatches()) {
            result.setResult("FAILED");
            result.setErrorMessage("This Patch is a jdk patch and cannot be applied on " + oracleHome
                    + " when jdk from same path is used for patching.");
        } else {
            result.setResult("SUCCESSFUL");
        }
        return result;
    }
}
