// Stand-in for the host upgrade framework's ResourceBundleManager: reads the plug-in's messages.
package oracle.ias.upgrade;

import java.util.ResourceBundle;

public class ResourceBundleManager
{
  /** The plug-in's messages, shipped as oracle/ias/upgrade/Plugins.properties */
  public static String getPluginsString(String key)
  {
    return ResourceBundle.getBundle("oracle.ias.upgrade.Plugins").getString(key);
  }
}
