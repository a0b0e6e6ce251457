package com.peldara.iw.model;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * a bean that writes itself as one element (attributes = DB columns) under root
 * and reads itself back from such an element (DB export/import of the tool)
 */
public interface XMLIO {

	/**
	 * The shown implementations do nothing when root is null.
	 */
	public void exportXML(Element root);

	public void importFromXML(Node node);
}
