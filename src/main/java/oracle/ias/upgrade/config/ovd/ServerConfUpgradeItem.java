/*
 * Upgrades the server.os_xml configuration by rewriting the source file's two old namespace URIs
 * to the new ones and then merging it with the destination's newly installed file. doUpgrade sets
 * process-wide system properties for the instance, the component and the JPS configuration. It
 * then assigns the path fields and runs mergeServerXML, which loads both files into ServerCfg
 * objects, carries selected values over from the new file, strips conf/ prefixes, drops unwanted
 * elements and writes a merged temp file. That merged file is then copied over the destination
 * file. Admin settings, the keystore and the TLS password read during the merge are left in the
 * public fields.
 */
package oracle.ias.upgrade.config.ovd;

import com.octetstring.vde.config.ServerCfg;
import com.octetstring.vde.util.CSFUtil;
import com.octetstring.vde.util.PasswordEncryptor;
import com.octetstring.vde.util.VDEPropertyMgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.ias.upgrade.Environment;
import oracle.ias.upgrade.HomeManager;
import oracle.ias.upgrade.ResourceBundleManager;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.upgrade.config.ConfigUpgradeItem;
import oracle.ias.upgrade.exception.CopyFileException;
import oracle.ias.upgrade.exception.UpgradeException;
import oracle.ias.upgrade.util.CopyFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Migration of server.os_xml file.
 * 
 */
public class ServerConfUpgradeItem extends ConfigUpgradeItem {

    private static final long   serialVersionUID   = 1L;

    /**
     * Supplies the logger, the directories, the component name and the retain-ports flag. It is
     * set once in the constructor.
     */
    private OvdConfigUpgrade    m_configUpgrade    = null;

    private Logger              logger             = null;

    /**
     * Source file, taken from getSpec() in doUpgrade. It is the input of the first namespace
     * rewrite.
     */
    private String              oldFilePath;

    /**
     * Destination file, which is parsed as the new configuration and overwritten at the end of
     * doUpgrade.
     */
    private String              newFilePath;

    /**
     * Output of the first namespace rewrite and input of the second.
     */
    private String              tempServerFile;

    /**
     * Output of the second rewrite, which is parsed, edited and then rewritten in place by
     * writeDocument.
     */
    private String              mergedFilePath     = null;

    public String               host;

    public String               groupurl;

    /**
     * Set only when retainPort is true, as the decimal text of the old admin port; otherwise it
     * stays null.
     */
    public String               adminPort;

    public String               adminAlias         = null;

    public boolean              retainPort         = false;

    public boolean              secure             = false;

    /**
     * After the merge this holds the old TLS password, passed through PasswordEncryptor.d when it
     * began with "{OMASK}".
     */
    public String               password;

    /**
     * Keystore path from the old file, kept before the merged configuration takes the new file's
     * keystore.
     */
    public String               keystore           = null;

    /**
     * Namespace aware so that the namespace-qualified lookups in getChildElement match elements.
     */
    private final DocumentBuilder m_documentBuilder;

    private final Transformer     m_transformer;

    /**
     * Set in doUpgrade. Together with m_compName it forms the credential key in setAdminCred, so
     * mergeServerXML relies on doUpgrade having run first.
     */
    private String                m_instName;

    private String                m_compName;

    private static final String SERVER_CONFIG_FILE = "server.os_xml";

    /**
     * Resolves to the source home followed by /conf/server.os_xml, using the platform separator.
     */
    private static final String SERVER_CONFIG_PATH_10 = File.separator + "conf"
            + File.separator + "server.os_xml";

    public ServerConfUpgradeItem(OvdConfigUpgrade configUpgrade)
            throws UpgradeException {
        super(SERVER_CONFIG_FILE, HomeManager.getSourceHomePath()
                        + SERVER_CONFIG_PATH_10);
        m_configUpgrade = configUpgrade;
        logger = configUpgrade.getLogger();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // A failure creating either the parser or the transformer becomes an UpgradeException,
            // so a constructed item always has both.
            m_documentBuilder = factory.newDocumentBuilder();
            // Do not resolve external entities or DTDs of the configuration files
            m_documentBuilder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Returning an empty source rather than null keeps the parser from falling
                    // back to its default entity resolution.
                    return new InputSource(new StringReader(""));
                }
            });
            TransformerFactory transFactory = TransformerFactory.newInstance();
            m_transformer = transFactory.newTransformer();
            // The output is UTF-8, matching the encoding _replaceElement uses to read and write.
            m_transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            m_transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        } catch (Exception ex) {
            throw new UpgradeException(ResourceBundleManager.getPluginsString("OVD_XML_ERROR"),
                    ex);
        }
        setProgressUnits(3);
    }

    public void doUpgrade(UpgradeProgress progress) throws UpgradeException {
        retainPort = m_configUpgrade.isRetainPorts();

        String destConfigDir = m_configUpgrade.getComponentDestConfigDir();
        String destFile = destConfigDir + File.separator + SERVER_CONFIG_FILE;

        tempServerFile = m_configUpgrade.getTempDirectory() + File.separator +
            "tempServerFile";
        String mrgdFile = m_configUpgrade.getTempDirectory() + File.separator +
            "server.os_xml_merged";
        CopyFile util = new CopyFile();
        // These properties are set before mergeServerXML so that library code running during the
        // merge, such as the credential store calls, can read them.
        System.setProperty("idm.oracle.home", 
                m_configUpgrade.getUaHome());
        StringBuilder sb = new StringBuilder();
        String jpsLocation = HomeManager.getDestInstancePath();
        // An instance path of /x gives /x/config/JPS/jps-config-jse.xml, always joined with
        // forward slashes.
        String jpsConfig = sb.append(jpsLocation).append("/config").
            append("/JPS").append("/jps-config-jse.xml").toString();
        System.setProperty("oracle.security.jps.config",
                jpsConfig);
        Environment env = Environment.getEnvironment();
        m_compName = m_configUpgrade.getComponentName();
        m_instName  = env.getInstanceName();
        System.setProperty("oracle.instance.name", m_instName);
        System.setProperty("oracle.component.name",m_compName);
        // The path fields must be assigned before mergeServerXML, which reads only fields. The
        // destination is replaced only after the merge succeeds.
        try {
            oldFilePath = getSpec();
            newFilePath = destFile;
            mergedFilePath = mrgdFile;
            mergeServerXML();
            util.copyFile(mergedFilePath, newFilePath, null, false);
        } catch (CopyFileException ex) {
            // The copy failure is rethrown with its message and its underlying cause.
            throw new UpgradeException(ex.getLocalizedMessage(),
                    ex.getCause());
        }
        // Reached only when no exception was thrown; if the merge or copy fails, the property
        // still names the JPS file.
        System.setProperty("oracle.security.jps.config", "");
        progress.incCurrentCount();
    }

    public void mergeServerXML() throws UpgradeException {
        try {
            // Replace old namespaces with new ones
            _replaceElement(oldFilePath, tempServerFile,
                    "http://www.octetstring.com/schemas/Plugins",
                    "http://xmlns.oracle.com/iam/management/ovd/config/plugins");
            // Reads the first rewrite's output, so mergedFilePath ends up with both namespace
            // replacements.
            _replaceElement(tempServerFile, mergedFilePath,
                    "http://www.octetstring.com/schemas/Server",
                    "http://xmlns.oracle.com/iam/management/ovd/config/server");
            // The document, not the ServerCfg, is what writeDocument writes at the end of this
            // method.
            Document oldServerDoc = 
                parseConfiguration(new File(mergedFilePath));
            ServerCfg oldServerCfg = new ServerCfg();
            oldServerCfg.readConfig(oldServerDoc.getDocumentElement());

            Document newServerDoc = 
                parseConfiguration(new File(newFilePath));
            ServerCfg newServerCfg = new ServerCfg();
            newServerCfg.readConfig(newServerDoc.getDocumentElement());

            // Admin Port,AdminGroupUrl,AdminSecure and AdminHost
            if (oldServerCfg.getAdminGroupUrl() != null && 
                !oldServerCfg.getAdminGroupUrl().equals("")) {
                // A null or empty group URL leaves groupurl at whatever it held before.
                groupurl = oldServerCfg.getAdminGroupUrl();
            }
            if (retainPort) {
                // For example, a port of 4389 becomes "4389".
                adminPort = Integer.toString(oldServerCfg.getAdminPort());
            }
            secure = oldServerCfg.isAdminSecure();
            host = oldServerCfg.getAdminHost();

            // Server Version
            oldServerCfg.setServerVersion(newServerCfg.getServerVersion());

            // Root user name and password
            setAdminCred(oldServerCfg);
            
            // Schema files
            List <String> schemalist = new LinkedList <String> ();
            // Only entries that begin with "conf/" are kept, with the prefix stripped, so
            // "conf/schema.user.xml" becomes "schema.user.xml" and other entries are dropped. The
            // four fixed names are then appended, so an old entry with one of those names appears
            // twice.
            for (String schema : oldServerCfg.getSchemaFile()) {
                if (schema.startsWith("conf/")) {
                    schemalist.add(schema.substring(5));
                } 
            }
            schemalist.add("schema.diameter.xml");
            schemalist.add("schema.eus.xml");
            schemalist.add("schema.oim.xml");
            schemalist.add("schema.triton.xml");

            oldServerCfg.setSchemaFile(schemalist);

            // ACL file
            if (oldServerCfg.getACLFile().startsWith("conf/")){
                // The same prefix rule applies to the ACL, adapters and listener files, except
                // that a value without the prefix is kept unchanged rather than dropped.
                oldServerCfg.setACLFile(
                        oldServerCfg.getACLFile().substring(5));
            } 

            // Adapters file
            if (oldServerCfg.getAdaptersFile().startsWith("conf/")){
                oldServerCfg.setAdapterFile(
                        oldServerCfg.getAdaptersFile().substring(5));
            } 

            // Listener files
            if (oldServerCfg.getListenerFile().startsWith("conf/")){
                oldServerCfg.setListenerFile(
                        oldServerCfg.getListenerFile().substring(5));
            } 

            // Type and Name
            oldServerCfg.setType(newServerCfg.getType());
            // The type and name always come from the new file.
            oldServerCfg.setName(newServerCfg.getName());

            // Key store
            keystore = oldServerCfg.getTLSKeyStore();
            // The old keystore was saved in the keystore field just before this replacement.
            oldServerCfg.setTLSKeyStore(newServerCfg.getTLSKeyStore());

            // TLS password
            password = oldServerCfg.getTLSPass();
            if (password.startsWith("{OMASK}")) {
                 // Only values that begin with "{OMASK}" are passed to PasswordEncryptor.d; any
                 // other value is used as it is.
                 password = PasswordEncryptor.d(password);
            }
            oldServerCfg.setTLSPass(password);

            // TrustStore and truststore Password
            oldServerCfg.setTrustStore(newServerCfg.getTrustStore());
            // The trust store password is set to the same value as the TLS password.
            oldServerCfg.setTrustStorePassword(password);

            // Remove Unwanted Elements
            oldServerCfg.removeNode("logging");
            // rootUser is removed only after setAdminCred has read its name and password, so the
            // two steps must stay in this order.
            oldServerCfg.removeNode("rootUser");
            oldServerCfg.removeNode("adminService");

            // Rule set file
            oldServerCfg.addRuleSet("ruleset.os_xml");
            // Overwrites the same merged file this document was parsed from.
            writeDocument(oldServerDoc, new File(mergedFilePath));
        } catch (Exception e) {
            // Any failure here, including a parse error, a missing value or a credential store
            // error, is reported under the single OVD_SERVER_MIGRATION_ERROR message.
            throw new UpgradeException(ResourceBundleManager.getPluginsString("OVD_SERVER_MIGRATION_ERROR"),
                    e);
        }
    }

    /**
     * Copies infile to outfile line by line in UTF-8, replacing text as it goes. A null search or
     * replacement string throws before any file is opened.
     */
    private void _replaceElement(String infile, String outfile,
            String oldstring, String newstring) throws IOException, UpgradeException {

        BufferedReader reader = null;
        PrintWriter writer = null;

        try {
            if (oldstring == null || newstring == null) {
                throw new UpgradeException(
                        "Error merging 10g and 11g server.os_xml");
            }
            File in = new File (infile);
            File out = new File (outfile);
            reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(in), "UTF-8"));
            writer = new PrintWriter(
                    new OutputStreamWriter(new FileOutputStream(out), "UTF-8"));
            String line = null;

            while ((line = reader.readLine()) != null ) {
                // replaceAll treats oldstring as a regular expression, and each line is matched on
                // its own. println ends every line with the platform line separator.
                writer.println(line.replaceAll(oldstring, newstring));
            }

        } finally {
            // Both streams are closed even when reading or writing fails.
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Reads the root user's name and password and stores them twice through CSFUtil: once under
     * the SHA hash of the key and once under the plain key.
     */
    private void setAdminCred(ServerCfg oldServerCfg) throws Exception {
        Element rootElem = oldServerCfg.getRootElement();
        Element rootUserElem = getChildElement(rootElem, "rootUser");
        Element rootUserName = null;
        Element rootPwd = null;
        
        if (rootUserElem != null) {
            rootUserName = getChildElement(rootUserElem, "name");
            rootPwd = getChildElement(rootUserElem, "password");
        }
        // Without a root user name and password there is no admin credential to store.
        if (rootUserName == null || rootPwd == null) {
            // A missing rootUser, name or password element makes this return without storing
            // anything.
            return;
        }
        
        // The names are joined without a separator, so instance "inst1" and component "ovd1" give
        // "inst1ovd1" before the value of getCSFKA is appended.
        String path = m_instName + m_compName;
        
        String ovdPassKey = PasswordEncryptor.doSHA ( path +
                VDEPropertyMgr.getCSFKA());
        String nonHashedOvdPassKey = path + VDEPropertyMgr.getCSFKA();
        CSFUtil.setAdminCred(rootUserName.getTextContent(), 
                rootPwd.getTextContent(), ovdPassKey);
        CSFUtil.setAdminCred(rootUserName.getTextContent(), 
                rootPwd.getTextContent(), nonHashedOvdPassKey);

    }

    private Element getChildElement(Element root, String name) {
        Element childElement = null;
        String nsURI = root.getNamespaceURI();
        // getElementsByTagNameNS searches all descendants, not only direct children, in document
        // order, using the parent's own namespace.
        NodeList elementList = root.getElementsByTagNameNS(nsURI, name);

        if (elementList.getLength() > 0) {
            childElement = (Element) elementList.item(0);
        }
        // Returns the first match, or null when there is none.
        return childElement;
    }

    private Document parseConfiguration(File source) throws SAXException,
            IOException {
        Document document = null;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(source);
            // The document is parsed from the File itself, and the stream is closed in finally.
            document = m_documentBuilder.parse(source);

        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return document;
    }

    /**
     * Transforms the whole document into filePath, replacing any existing content. A
     * TransformerException is rethrown as an IOException that keeps the original as its cause.
     */
    public void writeDocument(Document document, File filePath)
                throws IOException {
        OutputStream outputStream = null;
        try {

            outputStream = new FileOutputStream(filePath);
            m_transformer.transform(new DOMSource(document), new StreamResult(
                    outputStream));
        } catch (TransformerException e) {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        } finally {
            if (outputStream != null) {
                // The stream is closed whether the transform succeeds or fails.
                outputStream.close();
            }
        }
    }
}
