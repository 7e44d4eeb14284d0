package oracle.ias.upgrade.config.ovd;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import oracle.ias.upgrade.HomeManager;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.upgrade.config.ConfigUpgradeItem;
import oracle.ias.upgrade.exception.UpgradeException;

/**
 * The base upgrade class within which all the upgrade items are found. The host hands in what it
 * knows of the component; the rest is derived from the destination instance.
 */

public class OvdConfigUpgrade
{
  private static final String COMPONENT_TYPE = "ovd";

  /** The Logger object for this application */
  private final Logger m_logger = Logger.getLogger(OvdConfigUpgrade.class.getName());

  private final String m_componentName;

  /** The new release's home */
  private final String m_uaHome;

  private final boolean m_retainPorts;

  private final String m_tempDirectory;

  public OvdConfigUpgrade(String componentName, String uaHome, boolean retainPorts)
    throws IOException
  {
    m_componentName = componentName;
    m_uaHome = uaHome;
    m_retainPorts = retainPorts;
    m_tempDirectory = Files.createTempDirectory("ovdupgrade").toString();
  }

  /**
   * Runs the upgrade items in order; the server item goes first, because ConfUpgradeItem reads
   * the keystore that it found.
   * @param progress The upgrade progress context
   * @throws UpgradeException
   */
  public void doUpgrade(UpgradeProgress progress) throws UpgradeException
  {
    ServerConfUpgradeItem serverItem = new ServerConfUpgradeItem(this);
    ConfigUpgradeItem[] items = { serverItem, new ConfUpgradeItem(this, serverItem),
                                  new AdapterConfUpgradeItem(this) };
    for (ConfigUpgradeItem item : items)
    {
      item.doUpgrade(progress);
    }
  }

  public Logger getLogger()
  {
    return m_logger;
  }

  /** The component's config folder in the destination instance: config/OVD/name */
  public String getComponentDestConfigDir()
  {
    return HomeManager.getDestInstancePath() + File.separator + "config" + File.separator
      + COMPONENT_TYPE.toUpperCase() + File.separator + m_componentName;
  }

  public boolean isRetainPorts()
  {
    return m_retainPorts;
  }

  public String getTempDirectory()
  {
    return m_tempDirectory;
  }

  public String getUaHome()
  {
    return m_uaHome;
  }

  public String getComponentType()
  {
    return COMPONENT_TYPE;
  }

  public String getComponentName()
  {
    return m_componentName;
  }
}
