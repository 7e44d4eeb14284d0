// Stand-in for the directory server library's CSFUtil: instead of the credential store that the
// system property oracle.security.jps.config points to, it keeps the entries in a plain
// properties file, credentials.properties, in that config file's folder.
package com.octetstring.vde.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class CSFUtil
{
  /** Stores the user and password under key, as key.user and key.password. */
  public static void setAdminCred(String user, String password, String key) throws IOException
  {
    File folder = new File(System.getProperty("oracle.security.jps.config")).getParentFile();
    folder.mkdirs();
    File store = new File(folder, "credentials.properties");
    Properties entries = new Properties();
    if (store.exists())
    {
      try (InputStream in = new FileInputStream(store))
      {
        entries.load(in);
      }
    }
    entries.setProperty(key + ".user", user);
    entries.setProperty(key + ".password", password);
    try (OutputStream out = new FileOutputStream(store))
    {
      entries.store(out, null);
    }
  }
}
