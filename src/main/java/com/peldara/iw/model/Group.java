/*
 * A node of the group tree: each group is keyed by its time_id and points to its parent through
 * parent_time_id, with level giving its depth. It renders in two XML forms. createElementNode and
 * addViewChildNode produce a group element with VISABLE for the view tree, and exportXML produces
 * a D_GROUP element without it. importFromXML reads the D_GROUP attributes, so visable keeps its
 * default after an import.
 */
package com.peldara.iw.model;

import java.io.Serializable;
import java.util.Date;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class Group implements Serializable, XMLIO {

	private static final long serialVersionUID = 1L;

	private int id;

	private String name;

	/**
	 * the key of a group (GROUP_TIME_ID), taken from the creation time
	 */
	private long time_id;

	/**
	 * The parent group's time_id, so the tree is linked by key rather than by id.
	 */
	private long parent_time_id;

	/**
	 * tree level, 1 = top level group
	 */
	private int level = 1;

	/**
	 * shown (VISABLE) in the user's group tree
	 */
	private boolean visable = true;

	public Group() {
	}

	public Group(String name) {
		this.name = name;
	}

	/**
	 * Sets time_id to the current time in milliseconds since the epoch and returns it, so the
	 * caller can use it as the new key.
	 */
	public long genreateTime_id() {
		this.time_id = new Date().getTime();
		return this.time_id;
	}

	// a detached tree node; the caller adds it to its parent
	public Element createElementNode() {
		return addAttributeXML(DocumentHelper.createElement("group"));
	}

	// a tree node added under root
	public Element addViewChildNode(Element root) {
		// Returns null on a null root, whereas exportXML just writes nothing.
		if (root == null) {
			return null;
		}
		return addAttributeXML(root.addElement("group"));
	}

	/**
	 * Adds the six attributes and returns the same element, which both callers hand back
	 * unchanged.
	 */
	private Element addAttributeXML(Element node) {
		return node.addAttribute("GROUP_ID", String.valueOf(id))
			.addAttribute("GROUP_NAME", name)
			.addAttribute("GROUP_TIME_ID", String.valueOf(time_id))
			.addAttribute("PARENT_TIME_ID", String.valueOf(parent_time_id))
			.addAttribute("TREE_LEVEL", String.valueOf(level))
			.addAttribute("VISABLE", String.valueOf(visable));
	}

	/**
	 * Writes the same attributes as the view node except VISABLE.
	 */
	public void exportXML(Element root) {
		if (null != root) {
			root.addElement("D_GROUP")
				.addAttribute("GROUP_ID", String.valueOf(id))
				.addAttribute("GROUP_NAME", name)
				.addAttribute("GROUP_TIME_ID", String.valueOf(time_id))
				.addAttribute("PARENT_TIME_ID", String.valueOf(parent_time_id))
				.addAttribute("TREE_LEVEL", String.valueOf(level));
		}
	}

	/**
	 * Reads the name first, then the numbers in order. A missing or bad number throws and is
	 * swallowed, leaving that field and the later ones at their old values, so a D_GROUP without
	 * TREE_LEVEL keeps level 1 on a new object.
	 */
	public void importFromXML(Node node) {
		try {
			name = node.valueOf("@GROUP_NAME");
			id = Integer.parseInt(node.valueOf("@GROUP_ID"));
			time_id = Long.parseLong(node.valueOf("@GROUP_TIME_ID"));
			parent_time_id = Long.parseLong(node.valueOf("@PARENT_TIME_ID"));
			level = Integer.parseInt(node.valueOf("@TREE_LEVEL"));
		} catch (Exception e) {}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTime_id() {
		return time_id;
	}

	public void setTime_id(long time_id) {
		this.time_id = time_id;
	}

	public long getParent_time_id() {
		return parent_time_id;
	}

	public void setParent_time_id(long parent_time_id) {
		this.parent_time_id = parent_time_id;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isVisable() {
		return visable;
	}

	public void setVisable(boolean visable) {
		this.visable = visable;
	}
}
