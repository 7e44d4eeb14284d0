// Stand-in for the host upgrade framework's UpgradeException.
package oracle.ias.upgrade.exception;

public class UpgradeException extends Exception
{
  private static final long serialVersionUID = 1L;

  public UpgradeException(String message)
  {
    super(message);
  }

  public UpgradeException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
