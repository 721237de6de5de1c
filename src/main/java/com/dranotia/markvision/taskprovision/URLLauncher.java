package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.LabelResourceManager;

import core.Element;
import core.ListElem;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class URLLauncher
{
    public URLLauncher ()
    {
    }

    public void launchURL ( OutputConduit oc, String u, final VisualProxy proxy )
    {
        try
        {
            URL url;

            if ( u.startsWith ("file://") )
            {
                String relURL = u.substring (u.indexOf ("://") + 3);
                File file = new File (relURL);

                if ( file.canRead () )
                {
                    try
                    {
                        // Mac OS gets the file://localhost form of the URL
                        if ( System.getProperty ("os.name").startsWith ("Mac OS") )
                            url = new URL ("file://localhost" + file.getAbsolutePath ());
                        else
                            url = new URL ("file", "", file.getCanonicalPath ());
                    }
                    catch ( IOException ioe )
                    {
                        // Reached when getCanonicalPath fails or the file URL is malformed, since
                        // MalformedURLException is an IOException.
                        String host = oc.getConduitHost ();
                        url = new URL ("http://" + host + ":9180/markvision/" + relURL);
                    }
                }
                else
                {
                    String host = oc.getConduitHost ();
                    url = new URL ("http://" + host + ":9180/markvision/" + relURL);
                }
            }
            else
                url = new URL (u);

            // Copied into a final variable so the anonymous listener can read it.
            final URL finalUrl = url;

            oc.callRule ("AppLaunchConduit.LaunchURL", new ListElem ().add (finalUrl), new RuleListener ()
            {
                public void ruleFailed ( RuleException r )
                {
                    proxy.eventOccurred (URLLauncher.this, LabelResourceManager.getLabelResource ("Label").getString ("ErrorLoadingURL")
                        + ": " + finalUrl.toExternalForm (), MVEventListener.EVENT_ERRORMESSAGE);
                }

                // A successful launch needs no action.
                public void ruleSucceeded ( String rule, ListElem params, Element e )
                {
                }
            });
        }
        catch ( MalformedURLException mue )
        {
            proxy.eventOccurred (this, LabelResourceManager.getLabelResource ("Label").getString ("ErrorLoadingURL") + ": " + u, MVEventListener.EVENT_ERRORMESSAGE);
        }
    }
}
