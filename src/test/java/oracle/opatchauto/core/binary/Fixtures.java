package oracle.opatchauto.core.binary;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Makes patches and sessions on disk, in the layout that README.md describes, for the tests.
 */
public class Fixtures
{
    /**
     * A one-off patch in dir with these metadata lines, shipping the given files; each file holds
     * "folder:file".
     */
    public static String patch(File dir, String properties, String... files) throws IOException
    {
        write(new File(dir, "etc/config/patch.properties"), properties);
        for (String file : files)
        {
            write(new File(dir, "files/" + file), dir.getName() + ":" + file);
        }
        return dir.getPath();
    }

    /**
     * A system patch in dir; each sub-patch, given as "id:type,type", is a one-off shipping id.txt.
     */
    public static String systemPatch(File dir, String id, String type, String... subpatches) throws IOException
    {
        StringBuilder xml = new StringBuilder("<system_patch_bundle_xml patch_id=\"" + id + "\" type=\"" + type + "\">");
        for (String subpatch : subpatches)
        {
            String[] parts = subpatch.split(":");
            xml.append("<sub_patch patch_id=\"" + parts[0] + "\">");
            for (String targetType : parts[1].split(","))
            {
                xml.append("<target_type>" + targetType + "</target_type>");
            }
            xml.append("</sub_patch>");
            patch(new File(dir, parts[0]), "patch_id=" + parts[0], parts[0] + ".txt");
        }
        write(new File(dir, "bundle.xml"), xml + "</system_patch_bundle_xml>");
        return dir.getPath();
    }

    public static SessionPatches patches(String... locations)
    {
        SessionPatches patches = new SessionPatches();
        for (String location : locations)
        {
            patches.registerPatch(location);
        }
        return patches;
    }

    public static OPatchAutoBinary session(File home, String targetType) throws Exception
    {
        return new OPatchAutoBinary(new PatchingSessionOptions(home.getPath(), targetType));
    }

    public static void write(File file, String text) throws IOException
    {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The text of the file, or null when there is none.
     */
    public static String read(File file) throws IOException
    {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }
}
