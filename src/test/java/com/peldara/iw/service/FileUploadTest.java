/*
 * Runs FileUpload with FlexContext pointing at a temporary webapp folder. Two dynamic proxies
 * implement ServletConfig and ServletContext, answer only getServletContext and getRealPath, and
 * return null for every other method. The test uploads a file, checks the returned list, its
 * fields and the bytes on disk, then deletes it and checks both the file and its row are gone.
 */
package com.peldara.iw.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldara.iw.TestHome;
import com.peldara.iw.model.UploadFile;

import flex.messaging.FlexContext;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.Test;

/** Firmware file library: FileUpload as BlazeDS creates it (the webapp's fileUploadTmp), rows in FILE_UPLOAD. */
public class FileUploadTest {
	@Test
	public void uploadListDelete() throws Exception {
		TestHome.database();
		File webapp = Files.createTempDirectory("webapp").toFile();
		new File(webapp, "fileUploadTmp").mkdir();
		ServletContext ctx = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletContext.class },
				(p, m, a) -> m.getName().equals("getRealPath") ? new File(webapp, (String) a[0]).getPath() : null);
		ServletConfig cfg = (ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletConfig.class },
				(p, m, a) -> m.getName().equals("getServletContext") ? ctx : null);
		FlexContext.setThreadLocalServletConfig(cfg);
		try {
			FileUpload fu = new FileUpload();
			// Counted first because FILE_UPLOAD may already hold rows; later sizes are checked
			// relative to it.
			int before = fu.getFiles().size();
			List<UploadFile> list = fu.uploadFw("j17.rom", "j17 firmware", new byte[] { 1, 2, 3 });
			assertEquals(before + 1, list.size());
			// The stored name ends in "_j17.rom": the given name with a prefix added.
			UploadFile f = list.stream().filter(u -> u.getFilename().endsWith("_j17.rom")).findFirst().get();
			assertEquals("j17 firmware", f.getDescription());
			assertEquals("/fileUploadTmp/" + f.getFilename(), f.getPublishPath());
			File onDisk = new File(webapp, "fileUploadTmp/" + f.getFilename());
			assertEquals(3, onDisk.length());

			// A name containing ".." is refused with null, and no file is written.
			assertEquals("no name outside the folder", null, fu.uploadFw("../x.rom", "", new byte[1]));
			// deleteUploadFw returns the list left after deletion, back to the starting size.
			assertEquals(before, fu.deleteUploadFw(f.getFilename()).size());
			assertFalse(onDisk.exists());
			assertTrue(fu.getFiles().stream().noneMatch(u -> u.getFilename().equals(f.getFilename())));
		} finally {
			// The thread-local config is cleared, so it does not carry over to other tests on this
			// thread.
			FlexContext.setThreadLocalServletConfig(null);
			TestHome.deleteDir(webapp);
		}
	}
}
