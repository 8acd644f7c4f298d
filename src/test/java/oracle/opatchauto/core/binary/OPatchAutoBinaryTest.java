/*
 * Drives OPatchAutoBinary through apply, rollback, analysis and their no-analysis variants on a
 * home made fresh for each test, then checks the returned SessionResults, the home's files and the
 * installed patch count. setUp gives the home a lib/a.txt reading "original" and builds three
 * locations: one-off a (101, shipping lib/a.txt), one-off b (102, shipping b.txt) and composite c
 * whose members m1 (201) and m2 (202) ship c1.txt and c2.txt. Every shipped file holds
 * "folder:file", so a file's text shows which patch wrote it. Most calls build a new session
 * through Fixtures.session, so no state carries over between the steps of a test except what sits
 * in the home.
 */
package oracle.opatchauto.core.binary;

import static oracle.opatchauto.core.binary.Fixtures.patch;
import static oracle.opatchauto.core.binary.Fixtures.patches;
import static oracle.opatchauto.core.binary.Fixtures.read;
import static oracle.opatchauto.core.binary.Fixtures.session;
import static oracle.opatchauto.core.binary.Fixtures.systemPatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test a job of OPatchAutoBinary, on a home and patches made in a temporary folder.
 */
public class OPatchAutoBinaryTest
{
    /**
     * A new temporary root per test keeps homes and patches from leaking between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File home;
    private File storage;
    private String a;
    private String b;
    private String c;

    @Before
    public void setUp() throws Exception
    {
        this.home = tmp.newFolder("home");
        // The storage folder is derived from the home path; the system patch tests look there for
        // the kept bundle.xml.
        this.storage = new File(OPatchAutoBinaryHelper.getOPatchAutoStorageLocation(this.home.getPath()));
        // Applying a replaces this text with "a:lib/a.txt" and rolling back restores it, so the
        // file shows which of the two happened.
        Fixtures.write(new File(this.home, "lib/a.txt"), "original");
        this.a = patch(new File(tmp.getRoot(), "a"), "patch_id=101", "lib/a.txt");
        this.b = patch(new File(tmp.getRoot(), "b"), "patch_id=102", "b.txt");
        // c has no metadata of its own; the two member folders with patch.properties make it a
        // composite.
        this.c = new File(tmp.getRoot(), "c").getPath();
        patch(new File(this.c, "m1"), "patch_id=201", "c1.txt");
        patch(new File(this.c, "m2"), "patch_id=202", "c2.txt");
    }

    /**
     * A null target type; tests set flags on these options before building their own
     * OPatchAutoBinary.
     */
    private PatchingSessionOptions options()
    {
        return new PatchingSessionOptions(this.home.getPath(), null);
    }

    /**
     * Reads the home's patch levels from a new session; tests check the "Patches installed in the
     * home: N" opening.
     */
    private String installed() throws Exception
    {
        return session(this.home, null).getHomePatchLevels().collectSessionSummary();
    }

    /**
     * Adds rollback IDs to a SessionPatches that may already hold locations, and returns the same
     * object so one call can mix both.
     */
    private static SessionPatches ids(SessionPatches patches, String... ids)
    {
        for (String id : ids)
        {
            patches.registerRollbackPatchID(id);
        }
        return patches;
    }

    @Test
    public void reportsTheHomePatchLevel() throws Exception
    {
        assertTrue(installed().startsWith("Patches installed in the home: 0"));
        session(this.home, null).applyWithoutAnalyze(patches(this.a));
        // An applied one-off is listed by its ID beside its folder under the home's
        // .patch_storage.
        assertTrue(installed().contains("101 : " + new File(this.home, ".patch_storage/101").getPath()));
    }

    @Test
    public void analyzesForApplyInOneReportAndPatchesNothing() throws Exception
    {
        // One result per location (a and c give 2), while the sorted ID list names each composite
        // member: 101, 201, 202.
        SessionResults results = session(this.home, null).analyzeForApply(patches(this.a, this.c));
        assertEquals(2, results.getSuccessfulPatches().size());
        assertEquals(Arrays.asList("101", "201", "202"), results.getSortedListofPatchIDs());

        PatchingSessionOptions options = options();
        // With analyze set, apply only analyses: isNAnalysis is true, lib/a.txt stays "original"
        // and nothing is installed.
        options.setAnalyze(true);
        SessionResults analysis = new OPatchAutoBinary(options).apply(patches(this.a, this.c));
        assertTrue(analysis.isNAnalysis());
        assertEquals(2, analysis.getSuccessfulPatches().size());
        assertEquals("original", read(new File(this.home, "lib/a.txt")));
        assertTrue(installed().startsWith("Patches installed in the home: 0"));
    }

    @Test
    public void appliesOneOffCompositeAndSystemPatchForTheTargetType() throws Exception
    {
        // 3001 targets cluster and database, 3002 only cluster, and the session's target type is
        // database.
        String s = systemPatch(new File(tmp.getRoot(), "s"), "3000", "engsys", "3001:cluster,database", "3002:cluster");
        SessionResults results = session(this.home, "database").apply(patches(this.a, this.c, s));

        // Three successes (a, c and 3001); 3002 is skipped and reported by its folder s/3002,
        // since its types lack database.
        assertEquals(3, results.getSuccessfulPatches().size());
        assertEquals(s + File.separator + "3002", results.getSkippedPatches().get(0).getPatchLocn());
        assertEquals("a:lib/a.txt", read(new File(this.home, "lib/a.txt")));
        assertEquals("m2:c2.txt", read(new File(this.home, "c2.txt")));
        assertEquals("3001:3001.txt", read(new File(this.home, "3001.txt")));
        assertNull(read(new File(this.home, "3002.txt")));
        // The system patch's bundle.xml is kept in storage under the bundle ID 3000.
        assertTrue(new File(this.storage, "3000/bundle.xml").isFile());
    }

    @Test
    public void analyzesForRollbackByLocationAndIdInOneReport() throws Exception
    {
        session(this.home, null).applyWithoutAnalyze(patches(this.a, this.b));
        // Location a and ID 102 share one report; the location's result comes first, so the ID's
        // result is at index 1.
        SessionResults results = session(this.home, null).analyzeForRollback(ids(patches(this.a), "102"));

        assertEquals(2, results.getSuccessfulPatches().size());
        assertEquals("102", results.getSuccessfulPatches().get(1).getPatchID());
        assertEquals(Arrays.asList("101", "102"), results.getSortedListofPatchIDs());
        assertTrue(installed().startsWith("Patches installed in the home: 2"));
    }

    @Test
    public void rollsBackByLocationByIdAndBySystemPatchId() throws Exception
    {
        // Both sub-patches target database, but the session below has a null target type and still
        // installs a, b, 3001 and 3002, hence the count of 4.
        String s = systemPatch(new File(tmp.getRoot(), "s"), "3000", "engsys", "3001:cluster,database", "3002:database");
        session(this.home, null).apply(patches(this.a, this.b, s));
        assertTrue(installed().startsWith("Patches installed in the home: 4"));

        // Rolling back bundle ID 3000 removes both its members, so location a, ID 102 and 3000
        // give four successes and the home ends empty.
        SessionResults results = session(this.home, null).rollback(ids(patches(this.a), "102", "3000"));

        // The full session summary is the assertion message, so a wrong count prints the whole
        // report.
        assertEquals(results.collectSessionSummary(), 4, results.getSuccessfulPatches().size());
        assertEquals("original", read(new File(this.home, "lib/a.txt")));
        assertNull(read(new File(this.home, "b.txt")));
        assertNull(read(new File(this.home, "3001.txt")));
        assertTrue(installed().startsWith("Patches installed in the home: 0"));
        assertFalse(new File(this.storage, "3000").exists());
    }

    @Test
    public void analyzesEachPatchInItsOwnReport() throws Exception
    {
        session(this.home, null).applyWithoutAnalyze(patches(this.b));
        // Apply mode: b is already installed and skipped, while a and c succeed, giving 2.
        SessionResults apply = session(this.home, null).analyze(patches(this.a, this.c, this.b), false);
        assertEquals(2, apply.getSuccessfulPatches().size());
        assertEquals(this.b, apply.getSkippedPatches().get(0).getPatchLocn());

        // Rollback mode gives one result per entry, locations before IDs: b succeeds, a is skipped
        // as not installed, ID 102 succeeds again in its own report, and unknown ID 999 is
        // skipped.
        SessionResults rollback = session(this.home, null).analyze(ids(patches(this.b, this.a), "102", "999"), true);
        List<PatchResult> all = rollback.getAllResults();
        assertEquals(PatchResult.SUCCESSFUL, all.get(0).getResult());
        assertEquals(this.a, all.get(1).getPatchLocn());
        assertEquals(PatchResult.SKIPPED, all.get(1).getResult());
        assertEquals(PatchResult.SUCCESSFUL, all.get(2).getResult());
        assertEquals(PatchResult.SKIPPED, all.get(3).getResult());
    }

    @Test
    public void patchesWithoutAnalysisAndStopsOnPatchFailure() throws Exception
    {
        // x (103) ships b.txt, the same file as the installed b, so it conflicts.
        String conflicting = patch(new File(tmp.getRoot(), "x"), "patch_id=103", "b.txt");
        session(this.home, null).applyWithoutAnalyze(patches(this.b));
        PatchingSessionOptions options = options();
        // With stopOnPatchFailure set, the first failure makes every later patch in the session
        // SKIPPED.
        options.setStopOnPatchFailure(true);

        // x fails first, so a is skipped and lib/a.txt keeps its text.
        SessionResults apply = new OPatchAutoBinary(options).applyWithoutAnalyze(patches(conflicting, this.a));
        assertEquals(PatchResult.FAILED, apply.getAllResults().get(0).getResult());
        assertEquals(PatchResult.SKIPPED, apply.getAllResults().get(1).getResult());
        assertEquals("original", read(new File(this.home, "lib/a.txt")));

        // The rollback of b succeeds; c, never applied here, is reported SKIPPED.
        SessionResults rollback = new OPatchAutoBinary(options).rollbackWithoutAnalyze(patches(this.b, this.c));
        assertEquals(PatchResult.SUCCESSFUL, rollback.getAllResults().get(0).getResult());
        assertEquals(PatchResult.SKIPPED, rollback.getAllResults().get(1).getResult());
        assertNull(read(new File(this.home, "b.txt")));
    }

    @Test
    public void patchesFromAnalysisResultsOfItsOwnModeOnly() throws Exception
    {
        OPatchAutoBinary session = session(this.home, null);
        // analyze in apply mode returns SessionResults that applyWithoutAnalyze takes as its
        // input; c's member m1 writes c1.txt.
        SessionResults applied = session.applyWithoutAnalyze(session.analyze(patches(this.a, this.c), false));
        assertEquals(2, applied.getSuccessfulPatches().size());
        assertEquals("m1:c1.txt", read(new File(this.home, "c1.txt")));
        try
        {
            // Results from an apply are refused for rollback with BinarySessionException carrying
            // INVALID_ANALYZE_RESULT.
            session.rollbackWithoutAnalyze(applied);
            fail("apply results were taken for rollback");
        }
        catch (BinarySessionException e)
        {
            assertEquals(BinarySessionErrorID.INVALID_ANALYZE_RESULT.getValue(), e.getErrorValue());
        }
        // A rollback-mode analysis of c is accepted and gives one success for the whole composite.
        SessionResults rolledBack = session.rollbackWithoutAnalyze(session.analyzeForRollback(patches(this.c)));
        assertEquals(1, rolledBack.getSuccessfulPatches().size());
        assertNull(read(new File(this.home, "c1.txt")));
    }

    @Test
    public void conflictFailsAnalysisAndStopOnPrereqFailureSkipsTheRest() throws Exception
    {
        String conflicting = patch(new File(tmp.getRoot(), "x"), "patch_id=103", "b.txt");
        session(this.home, null).applyWithoutAnalyze(patches(this.b));
        PatchingSessionOptions options = options();
        // With stopOnPrereqFailure set, x's failed conflict check makes the later apply skip a as
        // well.
        options.setStopOnPrereqFailure(true);
        OPatchAutoBinary session = new OPatchAutoBinary(options);

        SessionResults analysis = session.analyze(patches(conflicting, this.a), false);
        // The failure reason names the CheckConflictAgainstOracleHome check.
        assertTrue(analysis.getFailedPatches().get(0).getReason().contains("CheckConflictAgainstOracleHome"));
        SessionResults results = session.applyWithoutAnalyze(analysis);
        assertEquals(this.a, results.getSkippedPatches().get(0).getPatchLocn());
        assertEquals("original", read(new File(this.home, "lib/a.txt")));
    }

    @Test
    public void refusesRollbackIdWhoseBundleIsIncomplete() throws Exception
    {
        String s = systemPatch(new File(tmp.getRoot(), "s"), "3000", "engsys", "3001:database", "3002:database");
        session(this.home, "database").apply(patches(s, this.a));

        // ID 3001 alone is refused because bundle 3000's other installed member 3002 is not in the
        // list; the skip reason names [3002] and 3001.txt stays in the home.
        SessionResults results = session(this.home, "database").rollback(ids(patches(this.a), "3001"));
        assertTrue(results.getSkippedPatches().get(0).getReason().startsWith("Dependent patch ids [3002] are missing"));
        assertEquals("3001:3001.txt", read(new File(this.home, "3001.txt")));
        // the registered location is still analysed and rolled back
        assertEquals(this.a, results.getSuccessfulPatches().get(0).getPatchLocn());
        assertEquals("original", read(new File(this.home, "lib/a.txt")));

        // Called directly, the validator returns one result per ID in order: with both members
        // listed, 3002 maps to bundle 3000 and passes, while the uninstalled 555 maps to no
        // bundle.
        List<BundlePatchRollbackValidator.ValidationResult> validation = new BundlePatchRollbackValidator()
                .validate(Arrays.asList("3001", "3002", "555"), this.home.getPath(), "database");
        assertEquals("3000", validation.get(1).getBundlePatchId());
        assertTrue(validation.get(1).isPassed());
        assertNull(validation.get(2).getBundlePatchId());
    }
}
