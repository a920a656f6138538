package com.meltara.common.base;

/**
 * One uploaded (or remotely fetched) file: its name as sent, its content type and its bytes.
 */
public class FileParameter {

	private String fileName;

	private String contentType;

	private byte[] contents;

	public FileParameter() {
	}

	public FileParameter(String pFileName, String pContentType, byte[] pContents) {
		fileName = pFileName;
		contentType = pContentType;
		contents = pContents;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String pFileName) {
		fileName = pFileName;
	}

	/**
	 * The file name without the directories a browser may send, with either separator.
	 */
	public String getFileNameWithoutPath() {
		if (fileName == null) return null;
		int lPos = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return fileName.substring(lPos + 1);
	}

	public String getContentType() {
		return contentType;
	}

	public byte[] getContents() {
		return contents;
	}

	public void setContents(byte[] pContents) {
		contents = pContents;
	}

}
