package oracle.opatchauto.core.patchanalyzer.systempatch;

import java.util.List;

/**
 * One sub-patch of a system patch, with the target types it is meant for.
 */
public class SubpatchModel
{
    private final String patchID;
    private final List<String> targetTypes;

    public SubpatchModel(String patchID, List<String> targetTypes)
    {
        this.patchID = patchID;
        this.targetTypes = targetTypes;
    }

    public String getPatchID()
    {
        return this.patchID;
    }

    public List<String> getTargetTypes()
    {
        return this.targetTypes;
    }
}
