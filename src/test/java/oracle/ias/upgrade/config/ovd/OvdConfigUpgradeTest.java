/*
 * Checks the OVD configuration upgrade end to end on a fresh copy of a sample tree with a source
 * home, a destination instance and a new release's home. Each test copies the tree again and
 * resets the static paths and instance name, then runs either the whole upgrade or single items in
 * the order the upgrade needs them, server item first. The tests then read back the written files,
 * the credential properties file and the counter in UpgradeProgress.
 */
package oracle.ias.upgrade.config.ovd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.ias.upgrade.Environment;
import oracle.ias.upgrade.HomeManager;
import oracle.ias.upgrade.ResourceBundleManager;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.upgrade.exception.UpgradeException;
import oracle.ias.upgrade.util.CopyFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** Runs the upgrade on a copy of stubs/sample, set up as the runner sets it up. */
public class OvdConfigUpgradeTest
{
  /**
   * Namespace expected for the pl prefix, both in the upgraded adapters.os_xml and on the merged
   * server root.
   */
  private static final String NEW_PLUGINS = "http://xmlns.oracle.com/iam/management/ovd/config/plugins";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Path source;
  private Path instance;
  private Path config;
  private Path home;
  private final UpgradeProgress progress = new UpgradeProgress();

  @Before
  public void copySample() throws Exception
  {
    Path root = tmp.getRoot().toPath();
    // The recursive copy gives every test its own files, so one test's writes never reach another.
    new CopyFile().copyFile(Paths.get("stubs", "sample").toString(), root.toString(), null, true);
    source = root.resolve("source");
    instance = root.resolve("instance");
    config = instance.resolve("config/OVD/ovd1");
    home = root.resolve("home");
    // HomeManager and Environment hold static state, so it must be set before any upgrade object
    // is built.
    HomeManager.setPaths(source.toString(), instance.toString());
    // The instance name is the first part of the credential key: "inst1" + "ovd1" +
    // "adminCredential" gives the key checked below.
    Environment.setInstanceName("inst1");
  }

  private OvdConfigUpgrade upgrade(boolean retainPorts) throws Exception
  {
    // Each call makes a new upgrade object, and with it a new temporary directory.
    return new OvdConfigUpgrade("ovd1", home.toString(), retainPorts);
  }

  @Test
  public void wholeUpgradeRunsAllThreeItems() throws Exception
  {
    upgrade(false).doUpgrade(progress);
    // Each of the three items, server, conf and adapters, is expected to advance the counter once.
    assertEquals(3, progress.getCurrentCount());
  }

  @Test
  public void adaptersGetTheNewPluginNamespace() throws Exception
  {
    upgrade(false).doUpgrade(progress);
    String adapters = read(config.resolve("adapters.os_xml"));
    assertTrue(adapters.contains("xmlns:pl=\"" + NEW_PLUGINS + "\""));
    // No trace of the word octetstring may remain anywhere in the rewritten file.
    assertFalse(adapters.contains("octetstring"));
  }

  @Test
  public void confFilesKeystoresDataMappingsAndMissingLibrariesAreCopied() throws Exception
  {
    upgrade(false).doUpgrade(progress);
    for (String file : new String[] { "htaccess", "htgroup", "htpasswd", "acls.os_xml",
                                      "schema.user.xml", "krb5.conf", "krb5login.conf" })
      assertEquals("old " + file + "\n", read(config.resolve(file)));
    // The keystore that the server item found in the old server config (conf/server.jks, see
    // below) lands as keystores/adapters.jks.
    assertEquals(read(source.resolve("conf/server.jks")),
                 read(config.resolve("keystores/adapters.jks")));
    Path component = instance.resolve("ovd/ovd1");
    assertTrue(Files.exists(component.resolve("data/local.ldif")));
    assertTrue(Files.exists(component.resolve("mappings/Sample.mapping")));
    assertTrue(Files.exists(component.resolve("plugins/lib/custom.jar")));
    // common.jar also exists in the new home's plugin folder, so it is left out; custom.jar is
    // only in the source home, so it is copied.
    assertFalse(Files.exists(component.resolve("plugins/lib/common.jar")));
  }

  @Test
  public void serverXmlIsMergedAndRootUserStored() throws Exception
  {
    ServerConfUpgradeItem item = new ServerConfUpgradeItem(upgrade(false));
    item.doUpgrade(progress);
    // A namespace-aware parser is needed here; without it getNamespaceURI and
    // getElementsByTagNameNS find nothing.
    Document merged = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
      .parse(config.resolve("server.os_xml").toFile());
    assertEquals("http://xmlns.oracle.com/iam/management/ovd/config/server",
                 merged.getDocumentElement().getNamespaceURI());
    assertEquals(NEW_PLUGINS, merged.getDocumentElement().getAttribute("xmlns:pl"));
    assertEquals(Arrays.asList("11.1"), values(merged, "version"));
    assertEquals(Arrays.asList("managed"), values(merged, "type"));
    assertEquals(Arrays.asList("ovd1"), values(merged, "name"));
    assertEquals(Arrays.asList("keystores/keys.jks"), values(merged, "tlsKeyStore"));
    assertEquals(Arrays.asList("keystores/trust.jks"), values(merged, "trustStore"));
    // Order counts: the source's schemas come first, then the new release's additions.
    assertEquals(Arrays.asList("schema.core.xml", "schema.user.xml", "schema.diameter.xml",
                               "schema.eus.xml", "schema.oim.xml", "schema.triton.xml"),
                 values(merged, "schemaFile"));
    assertEquals(Arrays.asList("acls.os_xml"), values(merged, "aclFile"));
    assertEquals(Arrays.asList("adapters.os_xml"), values(merged, "adaptersFile"));
    assertEquals(Arrays.asList("listeners.os_xml"), values(merged, "listenersFile"));
    assertEquals(Arrays.asList("tls-secret"), values(merged, "tlsPassword"));
    assertEquals(Arrays.asList("tls-secret"), values(merged, "trustStorePassword"));
    // Each of these must be gone entirely after the merge; the name is passed as the assertion
    // message.
    for (String removed : new String[] { "logging", "rootUser", "adminService" })
      assertEquals(removed, 0, values(merged, removed).size());
    assertEquals(Arrays.asList("ruleset.os_xml"), values(merged, "ruleSet"));

    Properties store = new Properties();
    try (InputStream in = new FileInputStream(
           instance.resolve("config/JPS/credentials.properties").toFile()))
    {
      store.load(in);
    }
    // Each stored credential adds both a .user and a .password entry, so 4 means exactly two
    // credentials.
    assertEquals(4, store.size());
    assertEquals("cn=rootadmin", store.getProperty("inst1ovd1adminCredential.user"));
    assertEquals("admin-secret", store.getProperty("inst1ovd1adminCredential.password"));
    // The second key is a 64-character hex digest, the length of a SHA-256 hash written as hex.
    assertTrue(store.stringPropertyNames().stream()
      .anyMatch(key -> key.matches("[0-9a-f]{64}\\.password")));

    // These fields hold what the server item read from the old admin settings; ConfUpgradeItem
    // takes its keystore from here.
    assertEquals("ldap.example.test", item.host);
    assertEquals("cn=admins,dc=example,dc=test", item.groupurl);
    assertTrue(item.secure);
    assertEquals("conf/server.jks", item.keystore);
  }

  @Test
  public void listenerKeystoreAndAdminPortOnlyWhenPortsAreRetained() throws Exception
  {
    // Both passes use the same folders and counter, so the server file is put back at the end of
    // each pass.
    for (boolean retain : new boolean[] { false, true })
    {
      OvdConfigUpgrade upgrade = upgrade(retain);
      ServerConfUpgradeItem item = new ServerConfUpgradeItem(upgrade);
      item.doUpgrade(progress);
      new ConfUpgradeItem(upgrade, item).doUpgrade(progress);
      // The admin port is read only when ports are retained, and stays null otherwise.
      assertEquals(retain ? "4400" : null, item.adminPort);
      assertEquals(retain, Files.exists(config.resolve("keystores/keys.jks")));
      // The server item rewrites server.os_xml, so the next pass needs the sample copy again.
      Files.copy(Paths.get("stubs/sample/instance/config/OVD/ovd1/server.os_xml"),
                 config.resolve("server.os_xml"), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  @Test
  public void missingAdaptersFileFailsAndLeavesTheDestinationUntouched() throws Exception
  {
    Files.delete(source.resolve("conf/adapters.os_xml"));
    assertUpgradeFails("OVD_ADP_MIGRATION_ERROR");
    // The server and conf items finish before the adapters item fails, so the counter stops at 2.
    assertEquals(2, progress.getCurrentCount());
    // A failed adapter migration writes no adapters.os_xml at all.
    assertFalse(Files.exists(config.resolve("adapters.os_xml")));
  }

  @Test
  public void missingPluginLibraryFoldersListNothing() throws Exception
  {
    deleteLib(home.resolve("ovd/plugins/lib"));
    OvdConfigUpgrade upgrade = upgrade(false);
    ServerConfUpgradeItem item = new ServerConfUpgradeItem(upgrade);
    item.doUpgrade(progress);
    new ConfUpgradeItem(upgrade, item).doUpgrade(progress);
    // With the new home's library folder gone, common.jar no longer counts as present there, so it
    // is copied.
    assertTrue(Files.exists(instance.resolve("ovd/ovd1/plugins/lib/common.jar")));
    deleteLib(source.resolve("plugins/lib"));
    // A second conf run with both library folders removed must still finish: server + conf + conf
    // = 3.
    new ConfUpgradeItem(upgrade, item).doUpgrade(progress);
    assertEquals(3, progress.getCurrentCount());
  }

  @Test
  public void serverXmlWithoutRootUserStoresNoCredential() throws Exception
  {
    Path server = source.resolve("conf/server.os_xml");
    // (?s) lets . match line breaks, so the whole rootUser element is cut out even when it spans
    // lines.
    Files.write(server, read(server).replaceAll("(?s)<rootUser>.*</rootUser>", "")
                .getBytes(StandardCharsets.UTF_8));
    upgrade(false).doUpgrade(progress);
    assertEquals(3, progress.getCurrentCount());
    // Without a root user no credential is stored, so the properties file is never created.
    assertFalse(Files.exists(instance.resolve("config/JPS/credentials.properties")));
  }

  private static void deleteLib(Path lib)
  {
    // listFiles gives null for a missing folder, so lib must exist when this is called.
    for (File jar : lib.toFile().listFiles())
      jar.delete();
    lib.toFile().delete();
  }

  private void assertUpgradeFails(String messageKey) throws Exception
  {
    try
    {
      upgrade(false).doUpgrade(progress);
      // fail throws an AssertionError, which the catch below does not take, so a finished upgrade
      // fails the test.
      fail();
    }
    catch (UpgradeException ex)
    {
      // The message must equal the bundle text for the key, not only contain it.
      assertEquals(ResourceBundleManager.getPluginsString(messageKey), ex.getMessage());
    }
  }

  private static String read(Path file) throws Exception
  {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }

  private static List<String> values(Document doc, String name)
  {
    List<String> values = new ArrayList<String>();
    // The "*" matches any namespace, and the search covers the whole document, not just the root's
    // children.
    NodeList found = doc.getElementsByTagNameNS("*", name);
    for (int i = 0; i < found.getLength(); i++)
      values.add(found.item(i).getTextContent());
    return values;
  }
}
