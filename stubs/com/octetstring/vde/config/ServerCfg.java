// Stand-in for the directory server library's ServerCfg: a live view over a server.os_xml document.
// The element names are this stand-in's own: one child of the root per value, repeated schemaFile
// children, host, port, secure and groupUrl inside adminService.
package com.octetstring.vde.config;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServerCfg
{
  private Element m_root;

  public void readConfig(Element root)
  {
    m_root = root;
  }

  public Element getRootElement()
  {
    return m_root;
  }

  public String getAdminGroupUrl()
  {
    return text(admin(), "groupUrl");
  }

  public int getAdminPort()
  {
    return Integer.parseInt(text(admin(), "port"));
  }

  public boolean isAdminSecure()
  {
    return Boolean.parseBoolean(text(admin(), "secure"));
  }

  public String getAdminHost()
  {
    return text(admin(), "host");
  }

  public String getServerVersion()
  {
    return text(m_root, "version");
  }

  public void setServerVersion(String version)
  {
    set("version", version);
  }

  public String getType()
  {
    return text(m_root, "type");
  }

  public void setType(String type)
  {
    set("type", type);
  }

  public String getName()
  {
    return text(m_root, "name");
  }

  public void setName(String name)
  {
    set("name", name);
  }

  public List<String> getSchemaFile()
  {
    List<String> files = new ArrayList<String>();
    for (Element schema : children(m_root, "schemaFile"))
    {
      files.add(schema.getTextContent());
    }
    return files;
  }

  public void setSchemaFile(List<String> files)
  {
    removeNode("schemaFile");
    for (String file : files)
    {
      add("schemaFile", file);
    }
  }

  public String getACLFile()
  {
    return text(m_root, "aclFile");
  }

  public void setACLFile(String file)
  {
    set("aclFile", file);
  }

  public String getAdaptersFile()
  {
    return text(m_root, "adaptersFile");
  }

  public void setAdapterFile(String file)
  {
    set("adaptersFile", file);
  }

  public String getListenerFile()
  {
    return text(m_root, "listenersFile");
  }

  public void setListenerFile(String file)
  {
    set("listenersFile", file);
  }

  public String getTLSKeyStore()
  {
    return text(m_root, "tlsKeyStore");
  }

  public void setTLSKeyStore(String keyStore)
  {
    set("tlsKeyStore", keyStore);
  }

  public String getTLSPass()
  {
    return text(m_root, "tlsPassword");
  }

  public void setTLSPass(String password)
  {
    set("tlsPassword", password);
  }

  public String getTrustStore()
  {
    return text(m_root, "trustStore");
  }

  public void setTrustStore(String trustStore)
  {
    set("trustStore", trustStore);
  }

  public void setTrustStorePassword(String password)
  {
    set("trustStorePassword", password);
  }

  /** Removes every child of the root with this name. */
  public void removeNode(String name)
  {
    for (Element child : children(m_root, name))
    {
      m_root.removeChild(child);
    }
  }

  public void addRuleSet(String file)
  {
    add("ruleSet", file);
  }

  private Element admin()
  {
    List<Element> admin = children(m_root, "adminService");
    return admin.isEmpty() ? null : admin.get(0);
  }

  /** The direct children of parent with this name, in the root's namespace. */
  private List<Element> children(Element parent, String name)
  {
    List<Element> found = new ArrayList<Element>();
    for (Node node = parent == null ? null : parent.getFirstChild(); node != null;
         node = node.getNextSibling())
    {
      if (node instanceof Element && name.equals(node.getLocalName())
          && m_root.getNamespaceURI().equals(node.getNamespaceURI()))
      {
        found.add((Element) node);
      }
    }
    return found;
  }

  private String text(Element parent, String name)
  {
    List<Element> found = children(parent, name);
    return found.isEmpty() ? null : found.get(0).getTextContent();
  }

  private void set(String name, String value)
  {
    List<Element> found = children(m_root, name);
    if (found.isEmpty())
    {
      add(name, value);
    }
    else
    {
      found.get(0).setTextContent(value);
    }
  }

  private void add(String name, String value)
  {
    String prefix = m_root.getPrefix();
    Element child = m_root.getOwnerDocument().createElementNS(m_root.getNamespaceURI(),
        prefix == null ? name : prefix + ":" + name);
    child.setTextContent(value);
    m_root.appendChild(child);
  }
}
