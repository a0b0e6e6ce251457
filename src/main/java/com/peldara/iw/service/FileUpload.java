/*
 * Stores uploaded files in the fileUploadTmp directory of the web application and keeps a database
 * row for each through FileUploadDAO. uploadFw writes the bytes under a time-prefixed name and
 * records its disk path, public path and description, while deleteUploadFw removes both the file
 * and its row. Each listing, upload and delete returns the full current file list, and a failed
 * upload returns null.
 */
package com.peldara.iw.service;

import com.peldara.iw.db.dao.FileUploadDAO;
import com.peldara.iw.model.UploadFile;

import flex.messaging.FlexContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServlet;

public class FileUpload extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Resolved once per instance through the Flex servlet context; getRealPath returns null when
	 * the path cannot be mapped to disk, and uploadFw then returns null.
	 */
	private String absoluteDiskPath = FlexContext.getServletConfig()
			.getServletContext().getRealPath("/fileUploadTmp");

	public FileUpload() {
		super();
	}

	public List<UploadFile> getFiles() {
		FileUploadDAO fileUploadDAO = new FileUploadDAO();
		return fileUploadDAO.getAllFileUpload();
	}

	public List<UploadFile> uploadFw(String fileName, String desc, byte[] data) {

		if (absoluteDiskPath == null)
			return null;

		// Reject names that would leave the upload directory
		if (fileName != null && (fileName.contains("/") || fileName.contains("\\")))
			return null;

		StringBuffer fileLocation = new StringBuffer();
		// hh is the 12-hour clock field, so 15:04:05 and 03:04:05 both format as 030405.
		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd-hhmmss");
		Date date = new Date();
		String strDate = sdFormat.format(date);
		fileLocation.append(absoluteDiskPath);
		// A null fileName is appended as the text "null".
		fileLocation.append("/" + strDate + "_" + fileName);
		try {
			// The same prefixed name is used for the file on disk, the stored filename and the
			// public path, so the stored name is what deleteUploadFw needs.
			FileOutputStream saveFile = new FileOutputStream(fileLocation.toString());
			saveFile.write(data);
			saveFile.flush();
			saveFile.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
		UploadFile file = new UploadFile();
		file.setFilename(strDate + "_" + fileName);
		file.setCurrentPath(fileLocation.toString());
		file.setPublishPath("/fileUploadTmp/" + strDate + "_" + fileName);
		file.setDescription(desc);
		file.setCreatetime(new Timestamp(currentTime.getTime()));

		FileUploadDAO fileUploadDAO = new FileUploadDAO();
		fileUploadDAO.addFileUploadRow(file);

		return fileUploadDAO.getAllFileUpload();

	}

	public List<UploadFile> deleteUploadFw(String fileName) {

		// The File is built before the name check, but it is only deleted when it exists and the
		// name has no path separator.
		File file = new File(absoluteDiskPath + "/" + fileName);
		FileUploadDAO fileUploadDAO = new FileUploadDAO();
		// Only delete files directly inside the upload directory
		boolean unsafeName = fileName != null && (fileName.contains("/") || fileName.contains("\\"));
		if (file.exists() && !unsafeName) {
			file.delete();
			// The row is removed whether or not file.delete succeeded.
			fileUploadDAO.delFileUploadByName(fileName);
		}
		return fileUploadDAO.getAllFileUpload();

	}

}
