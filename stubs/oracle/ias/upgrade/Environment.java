// Stand-in for the host upgrade framework's Environment: answers with the instance name the runner sets.
package oracle.ias.upgrade;

public class Environment
{
  private static final Environment s_environment = new Environment();

  private static String s_instanceName;

  public static Environment getEnvironment()
  {
    return s_environment;
  }

  public static void setInstanceName(String instanceName)
  {
    s_instanceName = instanceName;
  }

  public String getInstanceName()
  {
    return s_instanceName;
  }
}
