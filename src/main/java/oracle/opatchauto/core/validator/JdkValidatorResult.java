package oracle.opatchauto.core.validator;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.opatchsdk.OPatchPatch;

/**
 * The outcome of JdkPatchingValidator: "SUCCESSFUL" or "FAILED", the patches it refused and why.
 */
public class JdkValidatorResult
{
    private List<OPatchPatch> invalidPatches = null;
    private String result;
    private String errorMessage;

    /**
     * Null until the first invalid patch is added.
     */
    public List<OPatchPatch> getInvalidPatches()
    {
        return this.invalidPatches;
    }

    public void addInvalidPatches(OPatchPatch patch)
    {
        if (this.invalidPatches == null)
        {
            this.invalidPatches = new ArrayList<OPatchPatch>();
        }
        this.invalidPatches.add(patch);
    }

    public String getResult()
    {
        return this.result;
    }

    public void setResult(String result)
    {
        this.result = result;
    }

    public String getErrorMessage()
    {
        return this.errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }
}
