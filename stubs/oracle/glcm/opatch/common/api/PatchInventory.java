/*
 * Stand-in for the patching SDK, which no registry serves: a small working replacement of the
 * members that this library calls, written for this project (see README.md).
 */
package oracle.glcm.opatch.common.api;

import java.util.Properties;

/**
 * The metadata of one patch folder, as read from its etc/config/patch.properties.
 */
public class PatchInventory
{
    private final String location;
    private final Properties properties;

    PatchInventory(String location, Properties properties)
    {
        this.location = location;
        this.properties = properties;
    }

    public String getLocation()
    {
        return this.location;
    }

    public String getPatchId()
    {
        return this.properties.getProperty("patch_id").trim();
    }

    /**
     * NORMAL unless the metadata names another mode.
     */
    public String getSqlStartupMode()
    {
        return this.properties.getProperty("sql_startup_mode", "NORMAL").trim();
    }

    public PatchChara getPatchChara()
    {
        return new PatchChara(this.properties.getProperty("content_type", "").trim());
    }

    /**
     * The characteristics of a patch; only its content type is kept.
     */
    public static class PatchChara
    {
        private final ContentType contentType;

        PatchChara(String contentType)
        {
            this.contentType = new ContentType(contentType);
        }

        public ContentType getContentType()
        {
            return this.contentType;
        }
    }

    /**
     * The content type, for example "jdk"; empty when the metadata names none.
     */
    public static class ContentType
    {
        private final String value;

        ContentType(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return this.value;
        }
    }
}
