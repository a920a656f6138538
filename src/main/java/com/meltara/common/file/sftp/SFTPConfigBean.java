/*
 * Holds one immutable transfer setting, a source folder paired with a destination host, its login,
 * port and key. It also carries an extension list whose meaning flips between blacklist and
 * whitelist. Every value is fixed at construction and only read afterwards.
 */
package com.meltara.common.file.sftp;

/**
 * One (source folder, destination host) setting of the SFTPClient service. A type of "black" makes
 * the extension list a blacklist; anything else makes it a whitelist.
 */
public class SFTPConfigBean {

	private final String srcPath;

	private final String destPath;

	private final String successPath;

	private final String extensions;

	private final String type;

	private final String user;

	private final String password;

	private final String host;

	private final int port;

	private final String key;

	public SFTPConfigBean(String pSrcPath, String pDestPath, String pSuccessPath, String pExtensions, String pType,
			String pUser, String pPassword, String pHost, Integer pPort, String pKey) {
		srcPath = pSrcPath;
		destPath = pDestPath;
		successPath = pSuccessPath;
		extensions = pExtensions;
		type = pType;
		user = pUser;
		password = pPassword;
		host = pHost;
		// A null port falls back to 22, the standard SSH port, so a setting with no port given
		// connects there.
		port = (pPort == null) ? 22 : pPort.intValue();
		key = pKey;
	}

	public String getSrcPath() {
		return srcPath;
	}

	public String getDestPath() {
		return destPath;
	}

	public String getSuccessPath() {
		return successPath;
	}

	public String getExtensions() {
		return extensions;
	}

	/**
	 * The comparison ignores case, so "Black" also counts; a null or any other type gives false,
	 * which means a whitelist.
	 */
	public boolean isBlack() {
		return "black".equalsIgnoreCase(type);
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getKey() {
		return key;
	}

}
