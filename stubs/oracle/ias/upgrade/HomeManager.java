// Stand-in for the host upgrade framework's HomeManager: answers with the paths the runner sets.
package oracle.ias.upgrade;

public class HomeManager
{
  private static String s_sourceHomePath;

  private static String s_destInstancePath;

  public static void setPaths(String sourceHomePath, String destInstancePath)
  {
    s_sourceHomePath = sourceHomePath;
    s_destInstancePath = destInstancePath;
  }

  /** The old release's home */
  public static String getSourceHomePath()
  {
    return s_sourceHomePath;
  }

  /** The new release's instance */
  public static String getDestInstancePath()
  {
    return s_destInstancePath;
  }
}
