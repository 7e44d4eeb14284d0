package oracle.ias.upgrade.config.ovd;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import oracle.ias.upgrade.HomeManager;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.upgrade.config.ConfigUpgradeItem;
import oracle.ias.upgrade.exception.CopyFileException;
import oracle.ias.upgrade.exception.UpgradeException;
import oracle.ias.upgrade.util.CopyFile;

/**
 * Upgrades the ovd configuration files, keystores, data, mappings and
 * plugin libraries from the source home to the destination instance.
 */

public class ConfUpgradeItem extends ConfigUpgradeItem
{
  private static final long serialVersionUID = 1L;

  /** The base upgrade class within which all the upgrade items are found */
  private OvdConfigUpgrade m_configUpgrade = null;
  /** contains reference to Server upgrade item to get keystore details **/
  private ServerConfUpgradeItem m_serverUpgradItem = null;
  /** The Logger object for this application */
  private Logger logger = null;
  

  /**
   * The keys must run 0 to size-1 with no gaps, because doUpgrade looks them up by loop index.
   * Each entry holds the destination file name followed by the source path relative to the source
   * home.
   */
  private Map<Integer, String[]> params=new HashMap<Integer, String[]>();

  private static final String HTACCESS_CONFIG_FILE = "htaccess";
  private static final String HTGROUP_CONFIG_FILE = "htgroup";
  private static final String HTPASSWD_CONFIG_FILE = "htpasswd";
  private static final String ACLS_CONFIG_FILE = "acls.os_xml";
  private static final String SCHEMAUSER_CONFIG_FILE = "schema.user.xml";
  private static final String KRB5_CONFIG_FILE="krb5.conf";  
  private static final String KRB5LOGIN_CONFIG_FILE="krb5login.conf";  
  private static final String KEYS_ADPCONFIG_FILE="adapters.jks";
  
  private static final String DST_KEYS_CONFIG_FILE="keys.jks";
  

  private static final String HTACCESS_CONFIG_PATH_10 = 
    File.separator + "conf" + File.separator + "htaccess";

  private static final String HTGROUP_CONFIG_PATH_10 = 
    File.separator + "conf" + File.separator + "htgroup";

  private static final String HTPASSWD_CONFIG_PATH_10 = 
    File.separator + "conf" + File.separator + "htpasswd";

  private static final String ACLS_CONFIG_PATH_10 = 
    File.separator + "conf" + File.separator + "acls.os_xml";

  private static final String SCHEMAUSER_CONFIG_PATH_10 = 
    File.separator + "conf" + File.separator + "schema.user.xml";
 
  private static final String KRB5_CONFIG_PATH_10 = 
    File.separator + "conf" + File.separator + "krb5.conf";
  private static final String KRB5LOGIN_CONFIG_PATH_10 = 
    File.separator + "conf" + File.separator + "krb5login.conf";
  
  private String m_srcKeysConfigFile=null;
  

  /**
   * Creates the upgrade item for the ovd configuration files.
   * 
   * @param configUpgrade
   *          The base upgrade class within which all the upgrade items are
   *          found
   * @param item
   *          The server upgrade item providing the keystore details
   * @throws UpgradeException
   */
  public ConfUpgradeItem(
      OvdConfigUpgrade configUpgrade, ServerConfUpgradeItem item
      ) throws UpgradeException 
  {
	  super("",HomeManager.getSourceHomePath());
	  m_configUpgrade = configUpgrade; 
	  m_serverUpgradItem = item;
	  this.logger = configUpgrade.getLogger();
	  params.put(0,new String[]{HTACCESS_CONFIG_FILE,HTACCESS_CONFIG_PATH_10});
	  params.put(1,new String[]{HTGROUP_CONFIG_FILE ,HTGROUP_CONFIG_PATH_10});
	  params.put(2,new String[]{HTPASSWD_CONFIG_FILE, HTPASSWD_CONFIG_PATH_10});
	  params.put(3,new String[]{ACLS_CONFIG_FILE,ACLS_CONFIG_PATH_10});
	  params.put(4,new String[]{SCHEMAUSER_CONFIG_FILE,SCHEMAUSER_CONFIG_PATH_10});
	  params.put(5,new String[]{KRB5_CONFIG_FILE,KRB5_CONFIG_PATH_10});
          params.put(6,new String[]{KRB5LOGIN_CONFIG_FILE,KRB5LOGIN_CONFIG_PATH_10});

      setProgressUnits(3);
  }
  
  
  /**
   * Perform the upgrade
   * @param progress The upgrade progress context
   * @throws UpgradeException
   */
  public void doUpgrade(UpgradeProgress progress) throws UpgradeException
  {

    // The keystore name comes from the server item when the upgrade runs, so that item must have
    // set it before this item runs.
    m_srcKeysConfigFile = m_serverUpgradItem.keystore;

    String destConfigDir = m_configUpgrade.getComponentDestConfigDir();
    CopyFile util = new CopyFile();
    try
    {

      //for listener
      String dstLstnrfile = destConfigDir + File.separator + "keystores" + File.separator+ DST_KEYS_CONFIG_FILE;
      //for adapters
      String dstAdpfile = destConfigDir + File.separator + "keystores" + File.separator + KEYS_ADPCONFIG_FILE;
      //Source keystore file
      String srcKeysConfigFile   = getSpec() + File.separator + m_srcKeysConfigFile;
      // The listener keystore is copied only when ports are retained. The adapter keystore below
      // is always copied from the same source file.
      if(m_configUpgrade.isRetainPorts()){
        util.copyFile(srcKeysConfigFile, dstLstnrfile, null, false);        
      }
      util.copyFile(srcKeysConfigFile, dstAdpfile, null, false);            
      for(int i=0;i<params.size();i++)
      {
        // Files that come from the source conf directory land directly in the destination config
        // directory.
        String file=File.separator+params.get(i)[0];
        String dstFile = destConfigDir + file;
        String srcFile = getSpec()+ File.separator + params.get(i)[1];
        util.copyFile(srcFile, dstFile, null, false);
      }
      //Copy data and mappings folders
      String dstDir = HomeManager.getDestInstancePath() + 
                File.separator + m_configUpgrade.getComponentType() + 
                File.separator + m_configUpgrade.getComponentName();
      File ohPluginLibDir = new File(m_configUpgrade.getUaHome()
                      + File.separator + "ovd" 
                      + File.separator + "plugins" 
                      + File.separator + "lib");
      try
      {
        util.copyFile(getSpec() + File.separator + "data", dstDir
                + File.separatorChar + "data", null, true);
        util.copyFile(getSpec() + File.separator + "mappings", dstDir
                + File.separatorChar + "mappings", null, true);
        
        //Copy only plugin libraries not already present in the Oracle home
        File srcPluginLibDir = new File(getSpec()
        + File.separator + "plugins" 
        + File.separator + "lib");
        // A missing plugins/lib directory lists nothing, so it counts as an empty one.
        List<File> srcPluginLibFiles = Arrays.asList(
                Objects.requireNonNullElse(srcPluginLibDir.listFiles(), new File[0]));
        List<File> ohPluginLibFiles = Arrays.asList(
                Objects.requireNonNullElse(ohPluginLibDir.listFiles(), new File[0]));
        boolean notInOracleHome = true;
        for(int i = 0; i < srcPluginLibFiles.size(); i++)
        {
          notInOracleHome = true;
          for(int j = 0 ; j < ohPluginLibFiles.size() ; j++)
          {
            // Libraries are matched by file name only. A source library is skipped whenever the
            // Oracle home has a file with the same name, even if the contents differ.
            if(ohPluginLibFiles.get(j).getName().equals(srcPluginLibFiles.get(i).getName()))
            {
              notInOracleHome = false;
            }
          }
          if(notInOracleHome == true)
          {
            // The destination is the plugins/lib directory under the instance, not a file path.
            util.copyFile(getSpec()+ File.separator 
                            + "plugins" + File.separator + "lib" + File.separator 
                            + srcPluginLibFiles.get(i).getName(), dstDir
                            + File.separatorChar + "plugins" 
                            + File.separator + "lib", null, false);
          }
        }

      }
      catch (CopyFileException ex)
      {
        throw new UpgradeException(ex.getLocalizedMessage(), ex.getCause());
      }
    }
    catch (Exception ex)
    {
      // Every failure, including the UpgradeException from the inner catch, is rewrapped keeping
      // its message, with the failure itself as the cause.
      throw new UpgradeException( ex.getLocalizedMessage(),ex);
    }
    // Progress is counted once, and only after every copy has succeeded.
    progress.incCurrentCount();
  }
  
}
