// Stand-in for the host upgrade framework's UpgradeProgress: counts the finished upgrade items.
package oracle.ias.upgrade;

public class UpgradeProgress
{
  private int m_currentCount;

  public void incCurrentCount()
  {
    m_currentCount++;
  }

  public int getCurrentCount()
  {
    return m_currentCount;
  }
}
