package com.iw.tool;

import java.io.File;
import java.io.FileInputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.ini4j.Ini;
import org.ini4j.Profile;

public class About extends Dialog {

	public Shell sShell = null;
	private Button button = null;
	private Group group = null;
	private Label lblProductNameOcm;
	private Label lblVersion = null;
	private Label label3 = null;
	/**
	 * Default shown when settings.ini cannot be opened or read.
	 */
	String version = "1.0 Build 08121610";

	public About(Shell parent, int style) {
		super(parent, style);

		try {
			Ini ini = new Ini();
			File path = new File(".");
			// The path is resolved against the process working directory, not the location of the
			// class or jar.
			File file = new File(path.getCanonicalPath() + "/" + "settings.ini");

			FileInputStream fis = new FileInputStream(file);
			ini.load(fis);
			Profile.Section sec = ini.get("SERVER");
			if (sec != null) {
				version = sec.get("version");
			}
			fis.close();

		} catch (Exception e1) {
			// a missing or unreadable settings file keeps the default version
		}
		// This must run after the ini read, because createGroup copies the current version into
		// the label.
		createSShell();
	}

	public About(Shell parent) {

		this(parent, SWT.NULL);

	}

	public void open() {
		sShell.open();
	}

	/**
	 * Behaves the same as open.
	 */
	public void show() {
		sShell.open();
	}

	public void close() {
		sShell.close();
	}

	/**
	 * This method initializes sShell
	 */
	private void createSShell() {
		Shell parent = getParent();

		sShell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);

		sShell.setText(SString.STR("STR_ABOUT"));
		sShell.setSize(new Point(327, 176));
		// With a null layout, every widget is placed by the absolute pixel bounds set on it.
		sShell.setLayout(null);

		button = new Button(sShell, SWT.NONE);
		// At y=120 the button sits below the group, which ends at 10+104=114.
		button.setBounds(new Rectangle(250, 120, 61, 22));
		button.setText(SString.STR("STR_OK"));

		createGroup();
		
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				sShell.close();
			}
		});
	}

	/**
	 * This method initializes group
	 * 
	 */
	private void createGroup() {
		group = new Group(sShell, SWT.NONE);
		group.setLayout(null);
		group.setBounds(new Rectangle(22, 10, 288, 104));
		
		lblProductNameOcm = new Label(group, SWT.NONE);
		lblProductNameOcm.setText("Product Name: OCM Server tool");
		lblProductNameOcm.setBounds(new Rectangle(22, 18, 276, 17));
		
		lblVersion = new Label(group, SWT.NONE);
		lblVersion.setBounds(new Rectangle(20, 45, 278, 12));
		// The version is read once, here; changing the field later does not update the label.
		lblVersion.setText(SString.STR("STR_VERSION_DOT")+" "+version);
		
		label3 = new Label(group, SWT.NONE);
		label3.setBounds(new Rectangle(22, 70, 276, 16));
		label3.setText(SString.STR("STR_COPY_RIGHT"));
	}

}
