// Stand-in for the host upgrade framework's ConfigUpgradeItem: only the members the plug-in calls.
package oracle.ias.upgrade.config;

import java.io.Serializable;

import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.upgrade.exception.UpgradeException;

/** One upgrade step: a name, the source it works on (its spec) and the progress it reports. */
public abstract class ConfigUpgradeItem implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String m_name;

  private final String m_spec;

  private int m_progressUnits;

  protected ConfigUpgradeItem(String name, String spec)
  {
    m_name = name;
    m_spec = spec;
  }

  public String getSpec()
  {
    return m_spec;
  }

  public void setProgressUnits(int units)
  {
    m_progressUnits = units;
  }

  public abstract void doUpgrade(UpgradeProgress progress) throws UpgradeException;
}
