/*
 * Builds one bean of each kind, exports each under its section of a document, writes that document
 * to text and parses it back with dom4j. For each import XPath it fills a fresh bean from the node
 * and exports it again, then compares the XML text. A column dropped on import or not written on
 * export makes the two strings differ.
 */
package com.peldara.iw.model;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.junit.Test;

/**
 * the tool's DB export (CentralTool.exportProcess) then import (ImportSettingDlg.importProcess):
 * every bean read back from the file writes out the same element again
 */
public class ModelXmlTest {

	/**
	 * Serializing and reparsing makes the import read parsed nodes, as it would from a saved file.
	 */
	private static String write(Document doc) throws Exception {
		StringWriter out = new StringWriter();
		XMLWriter writer = new XMLWriter(out);
		writer.write(doc);
		writer.close();
		return out.toString();
	}

	// import the one node at xpath into a fresh bean of cls and export it again
	private static String reExport(Document file, String xpath, Class<? extends XMLIO> cls) throws Exception {
		// Exactly one node must match; the XPath is the failure message.
		List<?> nodes = file.selectNodes(xpath);
		assertEquals(xpath, 1, nodes.size());
		// Each bean class needs a no-argument constructor for this reflective creation.
		XMLIO obj = cls.getDeclaredConstructor().newInstance();
		obj.importFromXML((Node) nodes.get(0));
		// A throwaway parent "S": exportXML adds one child, which is taken back and serialized.
		Element section = DocumentHelper.createElement("S");
		obj.exportXML(section);
		return ((Element) section.elements().get(0)).asXML();
	}

	@Test
	public void exportThenImportKeepsEveryColumn() throws Exception {
		// Distinct ids and time ids in every bean make a swapped or dropped column show up in the
		// comparison.
		Group g = new Group("plant");
		g.setId(3);
		g.setTime_id(1500000000001L);
		g.setParent_time_id(1500000000000L);
		g.setLevel(2);

		User u = new User();
		u.setId(4);
		u.setLoginAccount("op");
		u.setPassword("5f933566e6a228758725650790720349");
		u.setUserName("Operator");
		u.setUserPower(1);
		u.setUserTimeId(1500000000002L);
		u.setParentTimeId(1500000000003L);
		u.setUserEnable(0);

		UserGroup ug = new UserGroup();
		ug.setUserGroupId(5);
		// UserGroup and DeviceGroup reuse u's and g's time ids, so each value must survive the
		// round trip in both beans.
		ug.setUserTimeId(1500000000002L);
		ug.setGroupTimeId(1500000000001L);

		DeviceGroup dg = new DeviceGroup();
		dg.setDeviceGroupId(6);
		dg.setDeviceId(7);
		dg.setGroupId(3);
		dg.setMacAddress("00:90:e8:00:00:01");
		dg.setGroupTimeId(1500000000001L);

		Property p = new Property();
		p.setId(8);
		p.setKey(Property.PortField[2]);
		p.setValue("4001");

		// as CentralTool.exportProcess lays the file out
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("OnCellCentral");
		Element properties = root.addElement("PROPERTIES");
		Element deviceGroups = root.addElement("DEVICE_GROUPS");
		Element dgroups = root.addElement("D_GROUPS");
		Element users = root.addElement("USERS");
		Element usersGroups = root.addElement("USER_GROUPS");
		p.exportXML(properties);
		dg.exportXML(deviceGroups);
		g.exportXML(dgroups);
		u.exportXML(users);
		ug.exportXML(usersGroups);

		// Reads back the text write produced, so every check below runs on parsed nodes.
		Document file = new SAXReader().read(new StringReader(write(doc)));

		// the XPaths of ImportSettingDlg.importProcess
		String[] xpaths = { "//OnCellCentral/PROPERTIES/PROPERTY", "//OnCellCentral/DEVICE_GROUPS/DEVICE_GROUP",
				"//OnCellCentral/D_GROUPS/D_GROUP", "//OnCellCentral/USERS/LOGIN_USER",
				"//OnCellCentral/USER_GROUPS/USER_GROUP" };
		// Listed in the same order as xpaths: bean i is imported from xpaths[i].
		List<Class<? extends XMLIO>> beans = List.of(Property.class, DeviceGroup.class, Group.class, User.class,
				UserGroup.class);
		for (int i = 0; i < xpaths.length; i++) {
			// asXML is compared as text, so the re-export must match element name, attributes and
			// content.
			assertEquals(xpaths[i], file.selectSingleNode(xpaths[i]).asXML(), reExport(file, xpaths[i], beans.get(i)));
		}
	}
}
