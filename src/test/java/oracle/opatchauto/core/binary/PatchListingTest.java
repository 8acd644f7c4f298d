/*
 * Checks how SessionPatches classifies a patch location by its layout, and how
 * OPatchAutoBinaryUtil lists a composite's members against the patches already installed in a
 * home.
 */
package oracle.opatchauto.core.binary;

import static oracle.opatchauto.core.binary.Fixtures.patch;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.opatch.opatchsdk.OPatchContext;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.OPatchTarget;

/**
 * How patch locations are classified and listed against a home.
 */
public class PatchListingTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tellsThePatchTypeOfEachKindOfLocation() throws Exception
    {
        // a has its own patch.properties, which makes it ONE_OFF, while c has only member m1 with
        // one, which makes it COMPOSITE.
        String oneOff = patch(new File(tmp.getRoot(), "a"), "patch_id=101");
        patch(new File(tmp.getRoot(), "c/m1"), "patch_id=201");
        String system = Fixtures.systemPatch(new File(tmp.getRoot(), "s"), "3000", "engsys", "3001:database");
        File unreadable = tmp.newFolder("u");
        // A truncated bundle.xml gives UNKNOWN, as an empty folder does.
        Fixtures.write(new File(unreadable, "bundle.xml"), "<system_patch_bundle_xml");

        assertEquals(SessionPatches.PatchType.ONE_OFF, SessionPatches.getPatchType(oneOff));
        assertEquals(SessionPatches.PatchType.COMPOSITE, SessionPatches.getPatchType(new File(tmp.getRoot(), "c").getPath()));
        assertEquals(SessionPatches.PatchType.SYSTEM_PATCH, SessionPatches.getPatchType(system));
        assertEquals(SessionPatches.PatchType.UNKNOWN, SessionPatches.getPatchType(unreadable.getPath()));
        assertEquals(SessionPatches.PatchType.UNKNOWN, SessionPatches.getPatchType(tmp.newFolder("empty").getPath()));
    }

    @Test
    public void listsTheMembersToApplyAndToRollBackAgainstTheHome() throws Exception
    {
        File home = tmp.newFolder("home");
        String composite = new File(tmp.getRoot(), "c").getPath();
        String installed = patch(new File(composite, "m1"), "patch_id=201", "c1.txt");
        patch(new File(composite, "m2"), "patch_id=202", "c2.txt");
        // Only member m1 (201) is installed, leaving the composite half applied.
        Fixtures.session(home, null).applyWithoutAnalyze(Fixtures.patches(installed));
        OPatchTarget target = new OPatchTarget(OPatchContext.getInstance(home.getPath(), null));

        // For apply only members not yet in the home are listed, so m2 comes first; for rollback
        // only the installed 201 is listed.
        OPatchPatch toApply = OPatchAutoBinaryUtil.getPatchListFromPatchLocnForApply(target, composite, true).get(0);
        assertEquals(composite + File.separator + "m2", toApply.getPatchLocation());
        List<OPatchPatch> toRollback = OPatchAutoBinaryUtil.getPatchListFromPatchLocnForRollback(target, composite, true);
        assertEquals(1, toRollback.size());
        assertEquals("201", toRollback.get(0).getPatchId());
    }
}
