/*
 * Stand-in for the patching SDK, which no registry serves: a small working replacement of the
 * members that this library calls, written for this project (see README.md).
 */
package oracle.opatch.opatchsdk;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.glcm.opatch.common.api.BasePatchFactory;

/**
 * Analyses, applies and rolls back patches on the home of a context. A patch puts the files under
 * its files/ folder into the home at the same relative paths. Every report, apply and rollback
 * writes a session log in the context's scratch folder.
 */
public class OPatchTarget
{
    private static final String FILES = "files";
    private static final String BACKUP = "backup";

    private final OPatchContext context;
    private String lastSessionLogFile = "";

    public OPatchTarget(OPatchContext context)
    {
        this.context = context;
    }

    public OPatchContext getContext()
    {
        return this.context;
    }

    /**
     * The log of the last report, apply or rollback; empty before the first.
     */
    public String getLastSessionLogFile()
    {
        return this.lastSessionLogFile;
    }

    /**
     * Leaves out the patches already installed and checks the rest for files that an installed
     * patch of another ID, or another patch of the list, also ships.
     */
    public IAnalysisReport NApplyReport(OPatchPatch[] patches, OPatchNApplyOptions options)
            throws OPatchException, FailedPrereqException
    {
        StringBuilder log = begin("Apply analysis", patches, options);
        try
        {
            List<OPatchPatch> toApply = new ArrayList<OPatchPatch>();
            for (OPatchPatch patch : patches)
            {
                if (this.context.getInstalledActivePatch(patch.getPatchId()) == null)
                {
                    toApply.add(patch);
                }
            }
            if (toApply.isEmpty())
            {
                log.append("Every patch is installed already.\n");
                throw new FailedPrereqException("There are no patches that can be applied now.");
            }
            StringBuilder homeConflicts = new StringBuilder();
            StringBuilder patchConflicts = new StringBuilder();
            OPatchPatch[] installed = this.context.getInstalledActivePatches();
            for (int i = 0; i < toApply.size(); i++)
            {
                for (OPatchPatch other : installed)
                {
                    findConflicts(toApply.get(i), other, homeConflicts);
                }
                for (OPatchPatch other : toApply.subList(i + 1, toApply.size()))
                {
                    findConflicts(toApply.get(i), other, patchConflicts);
                }
            }
            Report report = new Report(toApply, new ArrayList<OPatchPatch>());
            report.check("CheckConflictAgainstOracleHome", homeConflicts, options.isForceConflict(), log);
            report.check("CheckConflictAmongPatches", patchConflicts, false, log);
            return report;
        }
        finally
        {
            end(log);
        }
    }

    public IAnalysisReport NRollbackReport(OPatchPatch[] patches) throws OPatchException, FailedPrereqException
    {
        return NRollbackReport(patches, new OPatchNRollbackOptions());
    }

    /**
     * Holds the given patches that are installed; its prerequisite fails when any is not.
     */
    public IAnalysisReport NRollbackReport(OPatchPatch[] patches, OPatchNRollbackOptions options)
            throws OPatchException, FailedPrereqException
    {
        StringBuilder log = begin("Rollback analysis", patches, options);
        try
        {
            List<OPatchPatch> toRollback = new ArrayList<OPatchPatch>();
            StringBuilder missing = new StringBuilder();
            for (OPatchPatch patch : patches)
            {
                if (this.context.getInstalledActivePatch(patch.getPatchId()) == null)
                {
                    missing.append("patch ").append(patch.getPatchId()).append(" is not installed; ");
                }
                else
                {
                    toRollback.add(patch);
                }
            }
            Report report = new Report(new ArrayList<OPatchPatch>(), toRollback);
            report.check("CheckPatchesInstalled", missing, false, log);
            return report;
        }
        finally
        {
            end(log);
        }
    }

    public void NApply(OPatchPatch[] patches) throws OPatchException
    {
        try
        {
            NApply(NApplyReport(patches, new OPatchNApplyOptions()));
        }
        catch (FailedPrereqException e)
        {
            throw new OPatchException(e.getMessage());
        }
    }

    /**
     * Copies each patch's files into the home, saving the home files they replace, and records
     * the patch as installed.
     */
    public void NApply(IAnalysisReport report) throws OPatchException
    {
        List<OPatchPatch> patches = report.getNApplyPatches();
        StringBuilder log = begin("Apply", patches.toArray(new OPatchPatch[patches.size()]), "those of its analysis");
        try
        {
            refuseFailedPrereqs(report);
            for (OPatchPatch patch : patches)
            {
                File record = this.context.getRecord(patch.getPatchId());
                File source = new File(patch.getPatchLocation(), FILES);
                for (String file : listFiles(source))
                {
                    File homeFile = new File(this.context.getHome(), file);
                    if (homeFile.isFile())
                    {
                        copy(homeFile, new File(record, BACKUP + File.separator + file));
                    }
                    copy(new File(source, file), new File(record, FILES + File.separator + file));
                    copy(new File(source, file), homeFile);
                    log.append("Patch ").append(patch.getPatchId()).append(" put ").append(homeFile).append('\n');
                }
                copy(new File(patch.getPatchLocation(), BasePatchFactory.PATCH_PROPERTIES),
                        new File(record, BasePatchFactory.PATCH_PROPERTIES));
                log.append("Patch ").append(patch.getPatchId()).append(" is installed.\n");
            }
        }
        catch (OPatchException e)
        {
            log.append(e.getMessage()).append('\n');
            throw e;
        }
        finally
        {
            end(log);
        }
    }

    public void NRollback(OPatchPatch[] patches) throws OPatchException
    {
        try
        {
            NRollback(NRollbackReport(patches));
        }
        catch (FailedPrereqException e)
        {
            throw new OPatchException(e.getMessage());
        }
    }

    /**
     * Puts back the home files that each patch replaced, deletes those it added and drops its
     * record.
     */
    public void NRollback(IAnalysisReport report) throws OPatchException
    {
        List<OPatchPatch> patches = report.getNRollbackPatches();
        StringBuilder log = begin("Rollback", patches.toArray(new OPatchPatch[patches.size()]), "those of its analysis");
        try
        {
            refuseFailedPrereqs(report);
            for (OPatchPatch patch : patches)
            {
                File record = this.context.getRecord(patch.getPatchId());
                if (!new File(record, BasePatchFactory.PATCH_PROPERTIES).isFile())
                {
                    throw new OPatchException("Patch " + patch.getPatchId() + " is not installed.");
                }
                for (String file : listFiles(new File(record, FILES)))
                {
                    File saved = new File(record, BACKUP + File.separator + file);
                    File homeFile = new File(this.context.getHome(), file);
                    if (saved.isFile())
                    {
                        copy(saved, homeFile);
                        log.append("Patch ").append(patch.getPatchId()).append(" restored ").append(homeFile).append('\n');
                    }
                    else
                    {
                        homeFile.delete();
                        log.append("Patch ").append(patch.getPatchId()).append(" deleted ").append(homeFile).append('\n');
                    }
                }
                delete(record);
                log.append("Patch ").append(patch.getPatchId()).append(" is rolled back.\n");
            }
        }
        catch (OPatchException e)
        {
            log.append(e.getMessage()).append('\n');
            throw e;
        }
        finally
        {
            end(log);
        }
    }

    private static void refuseFailedPrereqs(IAnalysisReport report) throws OPatchException
    {
        for (Map.Entry<OPatchPatchPrereq, StatusCheck> prereq : report.getPrereqResults().entrySet())
        {
            if (prereq.getValue().getStatusCode() != 0)
            {
                throw new OPatchException("Prerequisite " + prereq.getKey() + " " + prereq.getValue());
            }
        }
    }

    /**
     * Appends each file that both patches ship, when their IDs differ.
     */
    private static void findConflicts(OPatchPatch patch, OPatchPatch other, StringBuilder conflicts)
    {
        if (patch.getPatchId().equals(other.getPatchId()))
        {
            return;
        }
        List<String> otherFiles = listFiles(new File(other.getPatchLocation(), FILES));
        for (String file : listFiles(new File(patch.getPatchLocation(), FILES)))
        {
            if (otherFiles.contains(file))
            {
                conflicts.append("patches ").append(patch.getPatchId()).append(" and ").append(other.getPatchId())
                        .append(" both ship ").append(file).append("; ");
            }
        }
    }

    /**
     * The files below root as paths relative to it, in name order; none when root is missing.
     */
    private static List<String> listFiles(File root)
    {
        List<String> files = new ArrayList<String>();
        File[] children = root.listFiles();
        if (children != null)
        {
            Arrays.sort(children);
            for (File child : children)
            {
                if (child.isDirectory())
                {
                    for (String file : listFiles(child))
                    {
                        files.add(child.getName() + File.separator + file);
                    }
                }
                else
                {
                    files.add(child.getName());
                }
            }
        }
        return files;
    }

    private static void copy(File from, File to) throws OPatchException
    {
        try
        {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            throw new OPatchException("Cannot copy " + from + " to " + to + ": " + e);
        }
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                delete(child);
            }
        }
        file.delete();
    }

    private static StringBuilder begin(String session, OPatchPatch[] patches, Object options)
    {
        StringBuilder log = new StringBuilder(session).append(" session\nOptions: ").append(options).append('\n');
        for (OPatchPatch patch : patches)
        {
            log.append("Given patch ").append(patch.getPatchId()).append(" at ").append(patch.getPatchLocation()).append('\n');
        }
        return log;
    }

    /**
     * Writes the session log to a new file in the scratch folder and makes it the last one.
     */
    private void end(StringBuilder log) throws OPatchException
    {
        try
        {
            File scratch = this.context.getScratch();
            scratch.mkdirs();
            File logFile = File.createTempFile("opatch_session_", ".log", scratch);
            Files.write(logFile.toPath(), log.toString().getBytes(StandardCharsets.UTF_8));
            this.lastSessionLogFile = logFile.getPath();
        }
        catch (IOException e)
        {
            throw new OPatchException("Cannot write the session log: " + e);
        }
    }

    /**
     * The status of one prerequisite: code 0 passed, 1 failed.
     */
    public static class StatusCheck
    {
        private final int statusCode;
        private final String detail;

        StatusCheck(int statusCode, String detail)
        {
            this.statusCode = statusCode;
            this.detail = detail;
        }

        public int getStatusCode()
        {
            return this.statusCode;
        }

        @Override
        public String toString()
        {
            return (this.statusCode == 0) ? "passed" : "failed: " + this.detail;
        }
    }

    private static class Report implements IAnalysisReport
    {
        private final HashMap<OPatchPatchPrereq, StatusCheck> prereqs = new HashMap<OPatchPatchPrereq, StatusCheck>();
        private final List<OPatchPatch> applyPatches;
        private final List<OPatchPatch> rollbackPatches;

        Report(List<OPatchPatch> applyPatches, List<OPatchPatch> rollbackPatches)
        {
            this.applyPatches = applyPatches;
            this.rollbackPatches = rollbackPatches;
        }

        /**
         * Records a prerequisite that passes when nothing was found against it, or when it is
         * waived, and logs its status.
         */
        void check(String name, StringBuilder found, boolean waived, StringBuilder log)
        {
            StatusCheck status = new StatusCheck((found.length() == 0 || waived) ? 0 : 1, found.toString());
            this.prereqs.put(new OPatchPatchPrereq(name), status);
            log.append("Prerequisite ").append(name).append(": ").append(status).append('\n');
        }

        public HashMap<OPatchPatchPrereq, StatusCheck> getPrereqResults()
        {
            return this.prereqs;
        }

        public List<OPatchPatch> getNApplyPatches()
        {
            return this.applyPatches;
        }

        public List<OPatchPatch> getNRollbackPatches()
        {
            return this.rollbackPatches;
        }
    }
}
