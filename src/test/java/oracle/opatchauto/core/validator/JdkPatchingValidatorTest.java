/*
 * Checks that a patch whose metadata has content_type=jdk is refused while java.home points into
 * the home's jdk folder. It does so through JdkPatchingValidator directly and through sessions
 * that apply, analyze and analyze for rollback. java.home is switched only inside the try and
 * restored in finally, so code that runs later sees the real value.
 */
package oracle.opatchauto.core.validator;

import static oracle.opatchauto.core.binary.Fixtures.patch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatchauto.core.binary.Fixtures;
import oracle.opatchauto.core.binary.PatchResult;
import oracle.opatchauto.core.binary.SessionPatches;
import oracle.opatchauto.core.binary.SessionResults;

public class JdkPatchingValidatorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refusesAJdkPatchWhileJavaRunsFromTheHomesJdk() throws Exception
    {
        File home = tmp.newFolder("home");
        String jdk = patch(new File(tmp.getRoot(), "j"), "patch_id=501\ncontent_type=jdk", "jdk/release");
        String other = patch(new File(tmp.getRoot(), "o"), "patch_id=502", "o.txt");
        List<OPatchPatch> patches = Arrays.asList(new OPatchPatch(jdk), new OPatchPatch(other));
        // With java.home still untouched no patch is refused, and the invalid list stays null
        // because it is only created on the first refusal.
        assertNull(JdkPatchingValidator.validate(patches, home.getPath()).getInvalidPatches());
        File installed = new File(tmp.getRoot(), "k");
        patch(new File(installed, "k1"), "patch_id=503\ncontent_type=jdk", "jdk/lib");
        patch(new File(installed, "k2"), "patch_id=507", "k2.txt");
        // Installs composite k (jdk member 503 plus 507) and one-off 502, so the rollback checks
        // below find an installed jdk patch.
        Fixtures.session(home, null).applyWithoutAnalyze(Fixtures.patches(installed.getPath(), other));

        String javaHome = System.getProperty("java.home");
        System.setProperty("java.home", new File(home, "jdk").getPath());
        try
        {
            JdkValidatorResult result = JdkPatchingValidator.validate(patches, home.getPath());
            assertEquals("FAILED", result.getResult());
            // Only jdk patch 501 is refused, and the overall result is "FAILED".
            assertEquals(Arrays.asList(patches.get(0)), result.getInvalidPatches());

            SessionResults results = Fixtures.session(home, null).apply(Fixtures.patches(jdk));
            PatchResult refused = results.getFailedPatches().get(0);
            // A session refuses it with a reason starting "This Patch is a jdk patch", and
            // jdk/release is never written.
            assertTrue(refused.getReason().startsWith("This Patch is a jdk patch"));
            assertNull(Fixtures.read(new File(home, "jdk/release")));

            // a refused patch gets its failure alone, beside the results of the others, and a
            // composite holding one is not patched
            File composite = new File(tmp.getRoot(), "c");
            patch(new File(composite, "m1"), "patch_id=505\ncontent_type=jdk", "jdk/m1");
            patch(new File(composite, "m2"), "patch_id=506", "m2.txt");
            String third = patch(new File(tmp.getRoot(), "t"), "patch_id=504", "t.txt");
            // A composite holding a jdk member gives a single result, not one per member.
            assertEquals(1, Fixtures.session(home, null).analyze(Fixtures.patches(composite.getPath()), false).getAllResults().size());
            SessionResults applied = Fixtures.session(home, null).apply(Fixtures.patches(jdk, composite.getPath(), third));
            // Three locations give three results, and the composite's jdk/m1 is never written.
            assertEquals(applied.collectSessionSummary(), 3, applied.getAllResults().size());
            assertNull(Fixtures.read(new File(home, "jdk/m1")));
            // The rollback analysis of installed composite k also gives a single result.
            assertEquals(1, Fixtures.session(home, null).analyze(Fixtures.patches(installed.getPath()), true).getAllResults().size());
            SessionPatches ids = new SessionPatches();
            ids.registerRollbackPatchID("503");
            ids.registerRollbackPatchID("502");
            // Rollback IDs 503 and 502 give two results in registration order, and jdk patch 503
            // is FAILED.
            List<PatchResult> rollback = Fixtures.session(home, null).analyzeForRollback(ids).getAllResults();
            assertEquals(2, rollback.size());
            assertEquals("503", rollback.get(0).getPatchID());
            assertEquals("FAILED", rollback.get(0).getResult());
        }
        finally
        {
            // Restores the saved java.home whether or not the checks above passed.
            System.setProperty("java.home", javaHome);
        }
    }
}
