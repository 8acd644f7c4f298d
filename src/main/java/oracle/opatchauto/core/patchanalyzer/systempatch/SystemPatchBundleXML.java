package oracle.opatchauto.core.patchanalyzer.systempatch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.patchanalyzer.PatchPackageException;

/**
 * The bundle.xml of a system patch: its ID and its sub-patches in order. Each sub-patch is the
 * subfolder of the system patch named by its ID.
 * <pre>
 * &lt;system_patch_bundle_xml patch_id="3000" type="engsys"&gt;
 *   &lt;sub_patch patch_id="3001"&gt;&lt;target_type&gt;database&lt;/target_type&gt;&lt;/sub_patch&gt;
 * &lt;/system_patch_bundle_xml&gt;
 * </pre>
 */
public class SystemPatchBundleXML
{
    private static final String BUNDLE_XML = "bundle.xml";
    private static final String ROOT = "system_patch_bundle_xml";

    private final String patchID;
    private final List<SubpatchModel> subpatchList;

    public SystemPatchBundleXML(String patchID, List<SubpatchModel> subpatchList)
    {
        this.patchID = patchID;
        this.subpatchList = subpatchList;
    }

    public String getPatchID()
    {
        return this.patchID;
    }

    public List<SubpatchModel> getSubpatchList()
    {
        return this.subpatchList;
    }

    /**
     * Reads the bundle.xml at the location when it is of the given type; null when there is none
     * or it is of another type. With validateSubpatches, a listed sub-patch that is no patch
     * folder in the location throws.
     */
    public static SystemPatchBundleXML read(String patchLocation, String type, boolean validateSubpatches)
            throws PatchPackageException
    {
        File bundleXml = new File(patchLocation, BUNDLE_XML);
        if (!bundleXml.isFile())
        {
            return null;
        }
        Element root;
        try
        {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(bundleXml).getDocumentElement();
        }
        catch (Exception e)
        {
            throw new PatchPackageException("Unable to read " + bundleXml + ": " + e.getMessage());
        }
        if (!ROOT.equals(root.getTagName()) || !type.equals(root.getAttribute("type")))
        {
            return null;
        }
        List<SubpatchModel> subpatches = new ArrayList<SubpatchModel>();
        NodeList subpatchNodes = root.getElementsByTagName("sub_patch");
        for (int i = 0; i < subpatchNodes.getLength(); i++)
        {
            Element subpatch = (Element) subpatchNodes.item(i);
            String subpatchID = subpatch.getAttribute("patch_id");
            if (validateSubpatches && (OPatchAutoBinaryUtil.getOpatchPatch(patchLocation + File.separator + subpatchID) == null))
            {
                throw new PatchPackageException("The sub-patch " + subpatchID + " listed in " + bundleXml
                        + " is not a patch in " + patchLocation);
            }
            List<String> targetTypes = new ArrayList<String>();
            NodeList targetTypeNodes = subpatch.getElementsByTagName("target_type");
            for (int j = 0; j < targetTypeNodes.getLength(); j++)
            {
                targetTypes.add(targetTypeNodes.item(j).getTextContent().trim());
            }
            subpatches.add(new SubpatchModel(subpatchID, targetTypes));
        }
        return new SystemPatchBundleXML(root.getAttribute("patch_id"), subpatches);
    }
}
