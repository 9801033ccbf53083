/*
 * Hands a URL to the platform through the MIDlet and returns its answer.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class UrlLauncher
{
    public static final boolean requestUrl(MIDlet app, String url) throws Exception
    {
        return app.platformRequest(url);
    }
}
