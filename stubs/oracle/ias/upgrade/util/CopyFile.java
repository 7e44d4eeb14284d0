// Stand-in for the host upgrade framework's CopyFile: copies files and folder trees.
package oracle.ias.upgrade.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;

import oracle.ias.upgrade.exception.CopyFileException;

public class CopyFile
{
  /**
   * Copies src to the file dst, or into dst when that is an existing folder. With recursive, a
   * folder src is copied as a whole tree onto dst. Missing parent folders are created.
   */
  public void copyFile(String src, String dst, FileFilter filter, boolean recursive)
    throws CopyFileException
  {
    File from = new File(src);
    File to = new File(dst);
    if (to.isDirectory() && !from.isDirectory())
    {
      to = new File(to, from.getName());
    }
    try
    {
      if (!from.exists())
      {
        throw new NoSuchFileException(src);
      }
      copy(from, to, filter, recursive);
    }
    catch (IOException ex)
    {
      throw new CopyFileException("Cannot copy " + src + " to " + dst, ex);
    }
  }

  private void copy(File from, File to, FileFilter filter, boolean recursive) throws IOException
  {
    Files.createDirectories(to.getAbsoluteFile().getParentFile().toPath());
    if (recursive && from.isDirectory())
    {
      Files.createDirectories(to.toPath());
      for (File child : from.listFiles(filter))
      {
        copy(child, new File(to, child.getName()), filter, true);
      }
      return;
    }
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}
