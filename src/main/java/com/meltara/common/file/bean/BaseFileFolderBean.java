package com.meltara.common.file.bean;

/**
 * One entry of a remote directory listing: a file, a folder or the "Back" entry. The path is the
 * full path with '/' written as '^'.
 */
public class BaseFileFolderBean {

	private String name;

	private String displayName;

	private Boolean type;

	private String path;

	public String getName() {
		return name;
	}

	public void setName(String pName) {
		name = pName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String pDisplayName) {
		displayName = pDisplayName;
	}

	/** TRUE for a folder or the "Back" entry, FALSE for a file. */
	public Boolean getType() {
		return type;
	}

	public void setType(Boolean pType) {
		type = pType;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String pPath) {
		path = pPath;
	}

}
