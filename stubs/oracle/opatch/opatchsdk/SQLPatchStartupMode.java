/*
 * Stand-in for the patching SDK, which no registry serves: a small working replacement of the
 * members that this library calls, written for this project (see README.md).
 */
package oracle.opatch.opatchsdk;

/**
 * How a database must be started to take a patch's SQL changes.
 */
public enum SQLPatchStartupMode
{
    NORMAL,
    UPGRADE
}
