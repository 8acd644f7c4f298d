/*
 * Tests PatchAnalyzer on system patches built by Fixtures: reading a bundle.xml with the generator
 * for its type, mapping sub-patch IDs to target types, and finding a patch installed in a home by
 * its own ID or by its bundle's ID. setUp builds engsys bundle 3000, whose 3001 targets cluster
 * and database and whose 3002 targets database.
 */
package oracle.opatchauto.core.patchanalyzer;

import static oracle.opatchauto.core.binary.Fixtures.systemPatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.opatch.opatchsdk.OPatchContext;
import oracle.opatchauto.core.binary.Fixtures;
import oracle.opatchauto.core.patchanalyzer.systempatch.SystemPatchBundleXML;

public class PatchAnalyzerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final PatchAnalyzer analyzer = new PatchAnalyzer();
    private String engsys;

    @Before
    public void setUp() throws Exception
    {
        this.engsys = systemPatch(new File(tmp.getRoot(), "e"), "3000", "engsys", "3001:cluster,database", "3002:database");
    }

    @Test
    public void analyzesSystemPatchesWithTheGeneratorOfTheirType() throws Exception
    {
        String bundle = systemPatch(new File(tmp.getRoot(), "b"), "4000", "bundle", "4001:database");
        String broken = systemPatch(new File(tmp.getRoot(), "x"), "5000", "engsys", "5001:database");
        // Without 5001's patch.properties the sub-patch cannot be read, and analyzePatch returns
        // null rather than throwing.
        new File(broken, "5001/etc/config/patch.properties").delete();

        SystemPatchBundleXML bundleXml = this.analyzer.analyzePatch(this.engsys);
        assertEquals("3000", bundleXml.getPatchID());
        // Target types keep their bundle.xml order.
        assertEquals(Arrays.asList("cluster", "database"), bundleXml.getSubpatchList().get(0).getTargetTypes());
        assertEquals("4000", this.analyzer.analyzePatch(bundle).getPatchID());
        assertNull(this.analyzer.analyzePatch(broken));
        // A bundle-typed patch is valid, but the temporary root, which has no bundle.xml, is not.
        assertTrue(this.analyzer.isPatchvalid(bundle));
        assertFalse(this.analyzer.isPatchvalid(tmp.getRoot().getPath()));
        // getSystemPatchID gives the ID only for the engsys type and null for the bundle type.
        assertEquals("3000", this.analyzer.getSystemPatchID(this.engsys));
        assertNull(this.analyzer.getSystemPatchID(bundle));
    }

    @Test
    public void readsSubPatchIdsByTargetType() throws Exception
    {
        // A null filter keys every target type, and each list follows sub_patch order, so 3001
        // appears under both cluster and database.
        Map<String, List<String>> all = this.analyzer.getPatchIDSFromBundleXML(this.engsys, null);
        assertEquals(Arrays.asList("3001"), all.get("cluster"));
        assertEquals(Arrays.asList("3001", "3002"), all.get("database"));
        // A filter list keeps only the target types it names.
        Map<String, List<String>> filtered = this.analyzer.getPatchIDSFromBundleXML(this.engsys, Arrays.asList("cluster"));
        assertEquals(Collections.singleton("cluster"), filtered.keySet());

        // A truncated bundle.xml makes the read throw PatchPackageException with a message
        // starting "Unable to read".
        Fixtures.write(new File(this.engsys, "bundle.xml"), "<system_patch_bundle_xml");
        try
        {
            this.analyzer.getPatchIDSFromBundleXML(this.engsys, null);
            fail("an unreadable bundle.xml was read");
        }
        catch (PatchPackageException e)
        {
            assertTrue(e.getMessage().startsWith("Unable to read"));
        }
    }

    @Test
    public void findsAnInstalledPatchByItsIdOrThroughItsStoredBundle() throws Exception
    {
        File home = tmp.newFolder("home");
        String system = systemPatch(new File(tmp.getRoot(), "s"), "6000", "engsys", "6001:database", "6002:cluster");
        // The database target type installs 6001 alone, since 6002 targets cluster.
        Fixtures.session(home, "database").apply(Fixtures.patches(system));
        OPatchContext context = OPatchContext.getInstance(home.getPath(), null);

        // Bundle ID 6000 resolves through its stored bundle to the installed member 6001; 6002 was
        // never installed, so it gives null.
        assertEquals("6001", this.analyzer.getInstalledPatch(context, home.getPath(), "6000").getPatchId());
        assertEquals("6001", this.analyzer.getInstalledPatch(context, home.getPath(), "6001").getPatchId());
        assertNull(this.analyzer.getInstalledPatch(context, home.getPath(), "6002"));
    }
}
