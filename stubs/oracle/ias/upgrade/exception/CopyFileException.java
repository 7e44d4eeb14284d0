// Stand-in for the host upgrade framework's CopyFileException, thrown by CopyFile.
package oracle.ias.upgrade.exception;

public class CopyFileException extends Exception
{
  private static final long serialVersionUID = 1L;

  public CopyFileException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
