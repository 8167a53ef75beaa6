/*
 * Immutable result of an AM-ID lookup that Gson fills from the lookup server's JSON reply in
 * LinkFileAmidConverter.
 */
package ch.abacus.abaclient.client.parsing.linkfile;

public class LinkFileAmidInfo
{

    private final String mClient;
    private final String mDescription;
    private final boolean mExists;
    private final String mUrl;

    public LinkFileAmidInfo(final String client, final String description, final boolean exists, final String url)
    {
        this.mClient = client;
        this.mDescription = description;
        this.mExists = exists;
        this.mUrl = url;
    }

    public String getClient()
    {
        return mClient;
    }

    public String getDescription()
    {
        return mDescription;
    }

    /**
     * If this is false, the converter rejects the result even when a URL is present.
     */
    public boolean isExists()
    {
        return mExists;
    }

    /**
     * The converter also rejects a null or empty URL.
     */
    public String getUrl()
    {
        return mUrl;
    }

}
