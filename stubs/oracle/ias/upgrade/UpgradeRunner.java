// Stand-in for the host upgrade framework's part: sets up the homes, runs the plug-in, prints the progress.
package oracle.ias.upgrade;

import oracle.ias.upgrade.config.ovd.OvdConfigUpgrade;

public class UpgradeRunner
{
  /**
   * Arguments: source home, destination instance, instance name, new release's home, component
   * name, retain ports (true or false).
   */
  public static void main(String[] args) throws Exception
  {
    if (args.length != 6)
    {
      System.err.println("usage: UpgradeRunner SOURCE_HOME DEST_INSTANCE INSTANCE_NAME NEW_HOME COMPONENT RETAIN_PORTS");
      System.exit(2);
    }
    HomeManager.setPaths(args[0], args[1]);
    Environment.setInstanceName(args[2]);
    UpgradeProgress progress = new UpgradeProgress();
    new OvdConfigUpgrade(args[4], args[3], Boolean.parseBoolean(args[5])).doUpgrade(progress);
    System.out.println("progress: " + progress.getCurrentCount());
  }
}
