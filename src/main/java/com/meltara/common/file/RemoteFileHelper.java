/*
 * Reads server connection settings from registry structures into ServerConfigBean objects, and
 * uses them to fetch a file over SFTP or FTP. Fetching goes through getFileFromRemoteServer, which
 * looks up a single keyed entry via getServerConfigBeanToGetFile and hands the bean to a client
 * chosen by its mode. Pushing is resolved against the list of push entries:
 * getServerConfigListToPushFile returns every entry whose pattern matches the file name, while
 * getServerConfigBeanToPushFile returns the first entry matching by pattern, file key or both.
 * Each lookup rereads the registry and builds fresh beans, so no state is shared between calls
 * apart from the logger.
 */
package com.meltara.common.file;

import com.meltara.common.base.FileParameter;
import com.meltara.common.file.bean.ServerConfigBean;
import com.meltara.common.registry.RegistryHelper;
import com.meltara.common.utilities.CommonUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class RemoteFileHelper {
	/**
	 * Shared by the push lookups to log each pattern tried against the file name and each pattern
	 * that matched.
	 */
	public static Logger logger = Logger.getLogger(RemoteFileHelper.class);

	/**
	 * Registry entity names: the push name holds a list of config maps scanned in order, and the
	 * get name holds maps looked up by a server key.
	 */
	public static final String REGISTRY_PUSHFILE_CONFIG = "server.remotefile.pushfileconfig";
	public static final String REGISTRY_GETFILE_CONFIG = "server.remotefile.getfileconfig";

	/**
	 * Map keys read from each registry config map; every value is cast to String, so a non-String
	 * value raises ClassCastException at the cast.
	 */
	public static final String ATTRIBUTE_PATTERN = "pattern";
	public static final String ATTRIBUTE_MODE = "mode";
	public static final String ATTRIBUTE_HOST = "host";
	public static final String ATTRIBUTE_PORT = "port";
	public static final String ATTRIBUTE_USERNAME = "username";
	public static final String ATTRIBUTE_PASSWORD = "password";
	public static final String ATTRIBUTE_PROXY_HOST = "proxyhost";
	public static final String ATTRIBUTE_PROXY_PORT = "proxyport";
	public static final String ATTRIBUTE_PROXY_USERNAME = "proxyusername";
	public static final String ATTRIBUTE_PROXY_PASSWORD = "proxypassword";
	public static final String ATTRIBUTE_PATH = "path";
	public static final String ATTRIBUTE_FILETYPE = "filetype";
	public static final String ATTRIBUTE_FILEKEY = "filekey";
	public static final String ATTRIBUTE_AUTHKEY = "authkey";

	/**
	 * Get File Contents from the server and name the file with input.
	 * 
	 * @param pSourceServerKey
	 * @param pFileName
	 * @return
	 */
	public static FileParameter getFileFromRemoteServer(String pSourceServerKey,
			String pFileName) throws Exception {
		// Stays null unless a client call returns data, which drives the not-found check below.
		byte[] lFileContents = null;
		FileParameter lFileParameter = new FileParameter();
		ServerConfigBean lServerConfigBean = getServerConfigBeanToGetFile(
				REGISTRY_GETFILE_CONFIG, pSourceServerKey);
		// With no host configured, nothing is read and the returned FileParameter keeps its
		// default contents and name, so callers get an empty result rather than an exception.
		if (CommonUtilities.hasValue(lServerConfigBean.getHost())) {
			// Only a mode equal to sftp in any letter case selects SFTP; a missing or different
			// mode, including null, falls through to the FTP client.
			if ("sftp".equalsIgnoreCase(lServerConfigBean.getMode())) {
				SFTPFileClient lSFTPFileClient = new SFTPFileClient(
						lServerConfigBean);
				lFileContents = lSFTPFileClient.readFileFromServer(pFileName);
			} else {
				FTPFileClient lFtpFileClient = new FTPFileClient(
						lServerConfigBean);
				lFileContents = lFtpFileClient.readFileFromServer(pFileName);
			}
			// A null result from either client is treated as a missing file and turned into an
			// exception naming the requested file.
			if (lFileContents == null) {
				throw new Exception("File (" + pFileName
						+ ") not found on server.");
			}

			lFileParameter.setContents(lFileContents);
			lFileParameter.setFileName(pFileName);
		}
		return lFileParameter;
	}

	/**
	 * Get configuration details to which server to connect and get the
	 * configured file. This file is retrieved based on the source key.
	 * 
	 * @param pEntityName
	 * @param pSourceServerKey
	 * @return
	 */
	public static ServerConfigBean getServerConfigBeanToGetFile(
			String pEntityName, String pSourceServerKey) {
		// Returned as-is when the registry has no structure for the key, so the caller sees a bean
		// with only its default field values.
		ServerConfigBean lServerConfigBean = new ServerConfigBean();

		HashMap lConfig = RegistryHelper.getInstance().getStructureUsingKey(
				pEntityName, pSourceServerKey);
		// These empty defaults are overwritten by the map reads below, which yield null for absent
		// keys; the hasValue checks then decide which fields reach the bean.
		String host = "";
		String proxyHost = "";
		String port = "";
		String proxyPort = "";
		String userName = "";
		String proxyUserName = "";
		String passWord = "";
		String proxyPassWord = "";
		String path = "";
		String fileType = "";
		String fileKey = "";
		String authKey = "";
		String mode = "";

		if (lConfig != null) {
			host = (String) lConfig.get(ATTRIBUTE_HOST);
			port = (String) lConfig.get(ATTRIBUTE_PORT);
			userName = (String) lConfig.get(ATTRIBUTE_USERNAME);
			passWord = (String) lConfig.get(ATTRIBUTE_PASSWORD);
			proxyHost = (String) lConfig.get(ATTRIBUTE_PROXY_HOST);
			proxyPort = (String) lConfig.get(ATTRIBUTE_PROXY_PORT);
			proxyUserName = (String) lConfig.get(ATTRIBUTE_PROXY_USERNAME);
			proxyPassWord = (String) lConfig.get(ATTRIBUTE_PROXY_PASSWORD);
			path = (String) lConfig.get(ATTRIBUTE_PATH);
			fileType = (String) lConfig.get(ATTRIBUTE_FILETYPE);
			fileKey = (String) lConfig.get(ATTRIBUTE_FILEKEY);
			authKey = (String) lConfig.get(ATTRIBUTE_AUTHKEY);
			mode = (String) lConfig.get(ATTRIBUTE_MODE);

			if (CommonUtilities.hasValue(host)) {
				lServerConfigBean.setHost(host);
			}
			if (CommonUtilities.hasValue(port)) {
				// Integer.parseInt throws NumberFormatException for a non-numeric port, so a
				// malformed registry value aborts the whole lookup; the same applies to the proxy
				// port.
				lServerConfigBean.setPort(Integer.parseInt(port));
			}
			if (CommonUtilities.hasValue(userName)) {
				lServerConfigBean.setUserName(userName);
			}
			if (CommonUtilities.hasValue(passWord)) {
				lServerConfigBean.setPassword(passWord);
			}
			if (CommonUtilities.hasValue(proxyHost)) {
				lServerConfigBean.setProxyHost(proxyHost);
			}
			if (CommonUtilities.hasValue(proxyPort)) {
				lServerConfigBean.setProxyPort(Integer.parseInt(proxyPort));
			}
			if (CommonUtilities.hasValue(proxyUserName)) {
				lServerConfigBean.setProxyUserName(proxyUserName);
			}
			if (CommonUtilities.hasValue(proxyPassWord)) {
				lServerConfigBean.setProxyPassword(proxyPassWord);
			}
			if (CommonUtilities.hasValue(path)) {
				lServerConfigBean.setPath(path);
			}
			if (CommonUtilities.hasValue(fileType)) {
				lServerConfigBean.setFileType(fileType);
			}
			if (CommonUtilities.hasValue(fileKey)) {
				lServerConfigBean.setFileKey(fileKey);
			}
			if (CommonUtilities.hasValue(authKey)) {
				lServerConfigBean.setAuthKey(authKey);
			}
			if (CommonUtilities.hasValue(mode)) {
				lServerConfigBean.setMode(mode);
			}
		}
		return lServerConfigBean;
	}

	/**
	 * Get server configuration details for the pushing the file from the local
	 * machine using the filename. Returns every configuration whose regex
	 * matches the file name.
	 * 
	 * @param pFileName
	 * @return
	 */
	public static List<ServerConfigBean> getServerConfigListToPushFile(
			String pFileName) {
		// Push entries are scanned in the order the registry returns them, which is also the order
		// of the resulting list.
		HashMap[] lPushFileConfig = RegistryHelper.getInstance()
				.getStructureList(REGISTRY_PUSHFILE_CONFIG);
		List<ServerConfigBean> lServerConfigList = new ArrayList<ServerConfigBean>();
		int lPtr = 0;
		for (; lPtr < lPushFileConfig.length; lPtr++) {
			HashMap lConfig = lPushFileConfig[lPtr];
			String lPatternStr = (String) lConfig.get(ATTRIBUTE_PATTERN);
			// Entries without a pattern cannot match a file name here, so they are skipped.
			// Patterns are recompiled on every call.
			if (!CommonUtilities.hasValue(lPatternStr)) {
				continue;
			}
			// matches() must cover the whole file name, not a substring; with pattern
			// MSDT[\d]{8}[\_]{1}[\d]{2}+\.DAT the name MSDT19112016_01.DAT matches, but the same
			// name with a prefix or suffix added does not.
			Pattern lPattern = Pattern.compile(lPatternStr);
			logger.info("Pattern : - " + lPatternStr + " <> File Name : - "
					+ pFileName);
			if (lPattern.matcher(pFileName).matches()) {
				logger.info("Matched specific regex :: " + lPatternStr + " :: "
						+ pFileName);
				// Each matching entry gets its own new bean, so several entries with overlapping
				// patterns all appear in the result; an empty list means no pattern matched.
				String patternConfig = "";
				String host = "";
				String proxyHost = "";
				String port = "";
				String proxyPort = "";
				String userName = "";
				String proxyUserName = "";
				String passWord = "";
				String proxyPassWord = "";
				String path = "";
				String fileType = "";
				String fileKey = "";
				String authKey = "";
				String mode = "";

				// Same field mapping as getServerConfigBeanToGetFile, with the pattern copied as
				// well so callers can tell which rule produced each bean.
				patternConfig = (String) lConfig.get(ATTRIBUTE_PATTERN);
				host = (String) lConfig.get(ATTRIBUTE_HOST);
				port = (String) lConfig.get(ATTRIBUTE_PORT);
				userName = (String) lConfig.get(ATTRIBUTE_USERNAME);
				passWord = (String) lConfig.get(ATTRIBUTE_PASSWORD);
				proxyHost = (String) lConfig.get(ATTRIBUTE_PROXY_HOST);
				proxyPort = (String) lConfig.get(ATTRIBUTE_PROXY_PORT);
				proxyUserName = (String) lConfig.get(ATTRIBUTE_PROXY_USERNAME);
				proxyPassWord = (String) lConfig.get(ATTRIBUTE_PROXY_PASSWORD);
				path = (String) lConfig.get(ATTRIBUTE_PATH);
				fileType = (String) lConfig.get(ATTRIBUTE_FILETYPE);
				fileKey = (String) lConfig.get(ATTRIBUTE_FILEKEY);
				authKey = (String) lConfig.get(ATTRIBUTE_AUTHKEY);
				mode = (String) lConfig.get(ATTRIBUTE_MODE);

				ServerConfigBean lServerConfigBean = new ServerConfigBean();
				if (CommonUtilities.hasValue(patternConfig)) {
					lServerConfigBean.setPattern(patternConfig);
				}
				if (CommonUtilities.hasValue(host)) {
					lServerConfigBean.setHost(host);
				}
				if (CommonUtilities.hasValue(port)) {
					lServerConfigBean.setPort(Integer.parseInt(port));
				}
				if (CommonUtilities.hasValue(userName)) {
					lServerConfigBean.setUserName(userName);
				}
				if (CommonUtilities.hasValue(passWord)) {
					lServerConfigBean.setPassword(passWord);
				}
				if (CommonUtilities.hasValue(proxyHost)) {
					lServerConfigBean.setProxyHost(proxyHost);
				}
				if (CommonUtilities.hasValue(proxyPort)) {
					lServerConfigBean.setProxyPort(Integer.parseInt(proxyPort));
				}
				if (CommonUtilities.hasValue(proxyUserName)) {
					lServerConfigBean.setProxyUserName(proxyUserName);
				}
				if (CommonUtilities.hasValue(proxyPassWord)) {
					lServerConfigBean.setProxyPassword(proxyPassWord);
				}
				if (CommonUtilities.hasValue(path)) {
					lServerConfigBean.setPath(path);
				}
				if (CommonUtilities.hasValue(fileType)) {
					lServerConfigBean.setFileType(fileType);
				}
				if (CommonUtilities.hasValue(fileKey)) {
					lServerConfigBean.setFileKey(fileKey);
				}
				if (CommonUtilities.hasValue(authKey)) {
					lServerConfigBean.setAuthKey(authKey);
				}
				if (CommonUtilities.hasValue(mode)) {
					lServerConfigBean.setMode(mode);
				}

				lServerConfigList.add(lServerConfigBean);
			}
		}
		return lServerConfigList;
	}

	/**
	 * Get server configuration details for the pushing the file from the local
	 * machine using the filename.
	 * 
	 * @param pFileName
	 * @return
	 */
	public static ServerConfigBean getServerConfigBeanToPushFile(
			String pFileName) {
		// Passing a null key leaves only the pattern branch of the two-argument lookup able to
		// match, so entries without a pattern are never chosen here.
		return getServerConfigBeanToPushFile(pFileName, null);
	}

	/**
	 * Get server configuration details for the pushing the file from the local
	 * machine using the filename and fileKey. If a file key is given it must
	 * equal the configured file key; if a regex is configured the filename
	 * must also match it. The first matching configuration is returned.
	 * 
	 * @param pFileName
	 * @param pFileKey
	 * @return
	 */
	public static ServerConfigBean getServerConfigBeanToPushFile(
			String pFileName, String pFileKey) {
		HashMap[] lPushFileConfig = RegistryHelper.getInstance()
				.getStructureList(REGISTRY_PUSHFILE_CONFIG);
		boolean lMatchFound = false;
		// Shared across loop iterations but filled only for the first matching entry because of
		// the break below; with no match it is returned with no fields set.
		ServerConfigBean lServerConfigBean = new ServerConfigBean();
		int lPtr = 0;
		for (; lPtr < lPushFileConfig.length; lPtr++) {
			HashMap lConfig = lPushFileConfig[lPtr];
			String lFileUniqueKey = (String) lConfig.get(ATTRIBUTE_FILEKEY);
			String lPatternStr = (String) lConfig.get(ATTRIBUTE_PATTERN);
			logger.info("Pattern : - " + lPatternStr + " <> File Name : - "
					+ pFileName);

			// The three branches below are checked in order. If a key is passed and the entry has
			// a pattern, both must agree; if a key is passed and the entry has no pattern, key
			// equality alone decides; with no key, only the pattern decides. With no key and no
			// pattern the flag stays false. Example: entries {pattern P, filekey A} then {filekey
			// B}, call with a name matching P and key B: the first fails on A versus B, the second
			// matches on key alone and is returned.
			boolean lPatternMatched = false;

			if (CommonUtilities.hasValue(lPatternStr)
					&& CommonUtilities.hasValue(pFileKey)) { // Both file key and
																// regex
																// expression is
																// provided.
				Pattern lPattern = Pattern.compile(lPatternStr);
				// pFileKey is the receiver of equals, so an entry with no file key simply fails to
				// match instead of throwing.
				lPatternMatched = lPattern.matcher(pFileName).matches()
						&& pFileKey.equals(lFileUniqueKey);
			} else if (CommonUtilities.hasValue(pFileKey)) { // only file key is
																// provided.
				lPatternMatched = pFileKey.equals(lFileUniqueKey);
			} else if (CommonUtilities.hasValue(lPatternStr)) { // only regex
																// expression is
																// provided.
				Pattern lPattern = Pattern.compile(lPatternStr);
				lPatternMatched = lPattern.matcher(pFileName).matches();
			}

			if (lPatternMatched == false) {
				continue;
			}

			// From here on the entry is copied field by field into the bean exactly as in the list
			// lookup.
			lMatchFound = true;
			logger.info("Matched specific regex :: " + lPatternStr + " :: "
					+ pFileName);
			String patternConfig = "";
			String host = "";
			String proxyHost = "";
			String port = "";
			String proxyPort = "";
			String userName = "";
			String proxyUserName = "";
			String passWord = "";
			String proxyPassWord = "";
			String path = "";
			String fileType = "";
			String fileKey = "";
			String authKey = "";
			String mode = "";

			patternConfig = (String) lConfig.get(ATTRIBUTE_PATTERN);
			host = (String) lConfig.get(ATTRIBUTE_HOST);
			port = (String) lConfig.get(ATTRIBUTE_PORT);
			userName = (String) lConfig.get(ATTRIBUTE_USERNAME);
			passWord = (String) lConfig.get(ATTRIBUTE_PASSWORD);
			proxyHost = (String) lConfig.get(ATTRIBUTE_PROXY_HOST);
			proxyPort = (String) lConfig.get(ATTRIBUTE_PROXY_PORT);
			proxyUserName = (String) lConfig.get(ATTRIBUTE_PROXY_USERNAME);
			proxyPassWord = (String) lConfig.get(ATTRIBUTE_PROXY_PASSWORD);
			path = (String) lConfig.get(ATTRIBUTE_PATH);
			fileType = (String) lConfig.get(ATTRIBUTE_FILETYPE);
			fileKey = (String) lConfig.get(ATTRIBUTE_FILEKEY);
			authKey = (String) lConfig.get(ATTRIBUTE_AUTHKEY);
			mode = (String) lConfig.get(ATTRIBUTE_MODE);
			if (CommonUtilities.hasValue(patternConfig)) {
				lServerConfigBean.setPattern(patternConfig);
			}
			if (CommonUtilities.hasValue(host)) {
				lServerConfigBean.setHost(host);
			}
			if (CommonUtilities.hasValue(port)) {
				lServerConfigBean.setPort(Integer.parseInt(port));
			}
			if (CommonUtilities.hasValue(userName)) {
				lServerConfigBean.setUserName(userName);
			}
			if (CommonUtilities.hasValue(passWord)) {
				lServerConfigBean.setPassword(passWord);
			}
			if (CommonUtilities.hasValue(proxyHost)) {
				lServerConfigBean.setProxyHost(proxyHost);
			}
			if (CommonUtilities.hasValue(proxyPort)) {
				lServerConfigBean.setProxyPort(Integer.parseInt(proxyPort));
			}
			if (CommonUtilities.hasValue(proxyUserName)) {
				lServerConfigBean.setProxyUserName(proxyUserName);
			}
			if (CommonUtilities.hasValue(proxyPassWord)) {
				lServerConfigBean.setProxyPassword(proxyPassWord);
			}
			if (CommonUtilities.hasValue(path)) {
				lServerConfigBean.setPath(path);
			}
			if (CommonUtilities.hasValue(fileType)) {
				lServerConfigBean.setFileType(fileType);
			}
			if (CommonUtilities.hasValue(fileKey)) {
				lServerConfigBean.setFileKey(fileKey);
			}
			if (CommonUtilities.hasValue(authKey)) {
				lServerConfigBean.setAuthKey(authKey);
			}
			if (CommonUtilities.hasValue(mode)) {
				lServerConfigBean.setMode(mode);
			}
			// Stops at the first matching entry, so when several entries qualify, registry order
			// decides which one is used.
			break;
		}
		return lServerConfigBean;
	}

	/**
	 * Standalone check of two file name patterns against sample names, printing whether each
	 * matches; it does not touch the registry or any server.
	 */
	public static void main(String[] arg) {
		// Requires MSDT, eight digits, one underscore, two digits and .DAT; {2}+ is a possessive
		// quantifier, which here matches exactly two digits like {2}.
		Pattern lPattern = Pattern
				.compile("MSDT[\\d]{8}[\\_]{1}[\\d]{2}+\\.DAT");
		String lFileName = "MSDT19112016_01.DAT";
		
		Pattern lPattern1 = Pattern
				.compile("MSEC[\\d]{8}[\\_]{1}[\\d]{2}+\\.DAT");
		String lFileName1 = "MSEC19112016_01.DAT";
		
		
		// Both samples follow their pattern's layout, so each check prints the matched message;
		// changing a digit count in a name would select the else branch.
		if (lPattern.matcher(lFileName).matches()) {
			System.out.println("Matched specific regex!." + lFileName + " :: "
					+ lPattern);
		} else {
			System.out.println("Not matched any regex!." + lFileName + " :: "
					+ lPattern);
		}
		
		
		if (lPattern1.matcher(lFileName1).matches()) {
			System.out.println("Matched specific regex!." + lFileName1 + " :: "
					+ lPattern1);
		} else {
			System.out.println("Not matched any regex!." + lFileName1 + " :: "
					+ lPattern1);
		}
		
	}
}
