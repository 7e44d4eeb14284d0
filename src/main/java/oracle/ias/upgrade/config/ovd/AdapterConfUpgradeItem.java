/*
 * Copies the source home's adapter configuration into the component's destination config
 * directory, rewriting one plugin namespace URI along the way. The constructor points the item's
 * spec at the adapter file under the source home's conf directory. doUpgrade stores that spec and
 * a temp-directory path in fields, calls mergeAdapterXML to write a rewritten copy there, and then
 * copies that copy over the destination file. mergeAdapterXML reads both fields, so they must be
 * set before it is called.
 */
package oracle.ias.upgrade.config.ovd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.logging.Logger;

import oracle.ias.upgrade.HomeManager;
import oracle.ias.upgrade.ResourceBundleManager;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.upgrade.config.ConfigUpgradeItem;
import oracle.ias.upgrade.exception.CopyFileException;
import oracle.ias.upgrade.exception.UpgradeException;
import oracle.ias.upgrade.util.CopyFile;

import org.w3c.dom.DOMException;

/**
 *Class to perform adapter configuration upgrade.
 */

public class AdapterConfUpgradeItem extends ConfigUpgradeItem
{
  private static final long serialVersionUID = 1L;

  /** The base upgrade class within which all the upgrade items are found */
  private OvdConfigUpgrade m_configUpgrade = null;

  /** The Logger object for this application */
  private Logger logger = null;

  private String oldFilePath ;

  private String mergedFilePath = null;

  private static final String ADAPTER_CONFIG_FILE = "adapters.os_xml";

  private static final String ADAPTER_CONFIG_PATH_10=
    File.separator + "conf" + File.separator + "adapters.os_xml";

  public AdapterConfUpgradeItem(
      OvdConfigUpgrade configUpgrade
      ) throws UpgradeException 
  {
	    super(ADAPTER_CONFIG_FILE,
	          HomeManager.getSourceHomePath() + ADAPTER_CONFIG_PATH_10);
	    m_configUpgrade = configUpgrade; 
	    this.logger = configUpgrade.getLogger();     
	    setProgressUnits(3);
  }
  
  
  /**
   * Perform the upgrade
   * @param progress The upgrade progress context
   * @throws UpgradeException
   */
  public void doUpgrade(UpgradeProgress progress) throws UpgradeException
  {
    String destConfigDir = m_configUpgrade.getComponentDestConfigDir();
    String destFile =  destConfigDir + File.separator + ADAPTER_CONFIG_FILE;
    // The rewritten copy goes to the temp directory under this fixed name; only the copy step
    // below reads it back.
    String mrgdFile = m_configUpgrade.getTempDirectory() + 
                      File.separator + "adapter.os_xml" +"_merged" ;
    
    CopyFile util = new CopyFile();
    try
    {
      // mergeAdapterXML takes its input and output paths from these fields rather than from
      // parameters, so they are set before the call.
      oldFilePath = getSpec();
      mergedFilePath = mrgdFile;
          
      mergeAdapterXML();
      
      //copy merged file to destFile
      util.copyFile(mrgdFile, destFile, null, false);
      
    }
    catch (CopyFileException ex)
    {
      // Only the copy failure's message and cause are kept; the CopyFileException itself is not
      // chained.
      throw new UpgradeException(ex.getLocalizedMessage(), ex.getCause());
    }
    // Reached only when merge and copy both succeed; any exception skips the progress increment.
    progress.incCurrentCount();
  }
  
  public void mergeAdapterXML() throws 
                    UpgradeException 
  {
    String MSG=ResourceBundleManager.getPluginsString("OVD_ADP_MIGRATION_ERROR");
    BufferedReader reader = null;
    PrintWriter writer = null;
    try{
      String newstring = "http://xmlns.oracle.com/iam/management/ovd/config/plugins";
      String oldstring = "http://www.octetstring.com/schemas/Plugins";                                                                 
      File in =new File(oldFilePath);
      File out = new File(mergedFilePath);
      
      // Reader and writer both use UTF-8, so non-ASCII text passes through unchanged.
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(in),"UTF-8") );        
      writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(out),"UTF-8")) ;                            
      
      String line=null;
          
      while((line=reader.readLine())!=null)
      {
         // replaceAll treats oldstring as a regular expression, so each dot in it matches any
         // character, and println ends every line with the platform line separator.
         writer.println(line.replaceAll(oldstring, newstring));
      }
          
    }
    catch(IOException ie)
    {
        throw new UpgradeException(MSG, ie);
    }
    catch(DOMException de)
    {
        throw new UpgradeException(MSG, de);
    }
    finally{  
        try 
        {
          if ( reader != null )
            reader.close();
        } 
        catch ( IOException ioe )
        {
          throw new UpgradeException("Error Closing Reader",ioe);
        }       
      // Closing the PrintWriter flushes its buffer; without this the merged file could be left
      // partly written.
      if ( writer != null )
        writer.close();
    }
  }
}
