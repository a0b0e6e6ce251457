/*
 * Subclasses the SWT Text widget so that every appended line is prefixed with a "yyyy/MM/dd
 * HH:mm:ss" timestamp and also sent to the debug log. Overriding checkSubclass allows this
 * subclass, which SWT widgets would otherwise reject.
 */
package com.iw.tool;

import com.peldara.iw.LazyLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class IwTextArea extends Text {

    static final String PACKAGE_PREFIX = "org.eclipse.swt.widgets.";
    static final String PACKAGE_PREFIX_IW = "com.iw.tool";
    
    public static boolean isValidClass (Class<? extends IwTextArea> clazz) {
        String name = clazz.getName ();
        int index = name.lastIndexOf ('.');
        // Accepts a class whose package is exactly org.eclipse.swt.widgets, or whose full name
        // contains com.iw.tool; e.g. com.iw.tool.IwTextArea passes the second test.
        boolean ret = name.substring (0, index + 1).equals (PACKAGE_PREFIX);
        boolean ret_iw = name.contains(PACKAGE_PREFIX_IW);
        return ret || ret_iw;
    }

    public IwTextArea (Composite parent, int style) {
        super (parent, style);
    }
    
    @Override
    public void append(String string) {
        String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime());
        // The timestamp is joined to the text with no separator, so callers supply their own
        // spacing and line breaks.
        String message = timeStamp + string;
        super.append(message);
        LazyLog.debug(this,message);
    }

    protected void checkSubclass () {
        if (!isValidClass (this.getClass())) SWT.error (SWT.ERROR_INVALID_SUBCLASS);
    }

}
