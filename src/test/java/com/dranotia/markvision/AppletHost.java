package com.dranotia.markvision;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * Does a browser's part for the applets (mvp.MvpInit, statusclient.StatusClient,
 * NotebookApplet), which no browser plug-in hosts any more: the codebase is this machine's
 * http://localhost:9180/markvision/, the parameters come as name=value arguments, the applet is
 * shown in a window of the page's width and height, then init() is called, the page laid out
 * again and start() called.
 * Closing the window ends the process.
 * <p>
 * Usage: AppletHost appletClass width=W height=H [name=value ...]
 */
public class AppletHost implements AppletStub
{
  private Hashtable _parameters = new Hashtable();

  public static void main(String[] args) throws Exception
  {
    String[] parameters = new String[args.length - 1];
    System.arraycopy(args, 1, parameters, 0, parameters.length);
    start(args[0], parameters);
  }

  /**
   * @return the applet, after init() and start()
   */
  public static Applet start(String appletClass, String[] parameters) throws Exception
  {
    AppletHost host = new AppletHost();
    for (int i = 0; i < parameters.length; i++)
    {
      int equals = parameters[i].indexOf('=');
      host._parameters.put(parameters[i].substring(0, equals), parameters[i].substring(equals + 1));
    }
    Applet applet = (Applet) Class.forName(appletClass).getConstructor().newInstance();
    applet.setStub(host);

    JFrame page = new JFrame(appletClass);
    page.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    page.getContentPane().add(applet);
    page.setSize(Integer.parseInt(host.getParameter("width")), Integer.parseInt(host.getParameter("height")));
    page.setVisible(true);

    applet.init();
    page.validate();
    applet.start();
    return applet;
  }

  public String getParameter(String name)
  {
    return (String) _parameters.get(name);
  }

  public URL getCodeBase()
  {
    try
    {
      return new URL("http://localhost:9180/markvision/");
    }
    catch (MalformedURLException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public URL getDocumentBase()
  {
    return getCodeBase();
  }

  public boolean isActive()
  {
    return true;
  }

  public AppletContext getAppletContext()
  {
    return null;
  }

  public void appletResize(int width, int height)
  {
  }
}
