package oracle.opatchauto.core.binary;

/**
 * The outcome of a session of OPatchAutoBinary, summed up for its caller.
 */
public interface OPatchBinarySessionResult
{
    String collectSessionSummary();
}
