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
        assertNull(JdkPatchingValidator.validate(patches, home.getPath()).getInvalidPatches());

        String javaHome = System.getProperty("java.home");
        System.setProperty("java.home", new File(home, "jdk").getPath());
        try
        {
            JdkValidatorResult result = JdkPatchingValidator.validate(patches, home.getPath());
            assertEquals("FAILED", result.getResult());
            assertEquals(Arrays.asList(patches.get(0)), result.getInvalidPatches());

            SessionResults results = Fixtures.session(home, null).apply(Fixtures.patches(jdk));
            PatchResult refused = results.getFailedPatches().get(0);
            assertTrue(refused.getReason().startsWith("This Patch is a jdk patch"));
            assertNull(Fixtures.read(new File(home, "jdk/release")));
        }
        finally
        {
            System.setProperty("java.home", javaHome);
        }
    }
}
