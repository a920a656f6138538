package com.meltara.common.file.bean;

/**
 * It is bean class for server configuration(FTP or SFTP)
 *
 */
public class ServerConfigBean {

    /** Ftp mode */
    public static final String MODE_FTP = "ftp";
    /** SFtp mode */
    public static final String MODE_SFTP = "sftp";
    /** Fille type ascii */
    public static final String FILETYPE_ASCII = "ascii";
    /**Fille type binary */
    public static final String FILETYPE_BINARY = "binary";

    private String pattern;
    private String mode;
    private String host;
    private int port;
    private String userName;
    private String password;
    private String proxyHost;
    private int proxyPort;
    private String proxyUserName;
    private String proxyPassword;
    private String path;
    private String fileType;
    private String fileKey;
    private String authKey;

    /**
     * Return filename pattern
     * @return
     */
    public String getPattern() {
        return pattern;
    }
    /**
     * Set file name pattern
     * @param pPattern
     */
    public void setPattern(String pPattern) {
        pattern = pPattern;
    }
    /**
     * Return secure mode ftp/sftp
     * @return
     */
    public String getMode() {
        return mode;
    }
    /**
     * Set secure mode
     * @param pMode
     */
    public void setMode(String pMode) {
        mode = pMode;
    }
    /**
     * Return the host address
     * @return
     */
    public String getHost() {
        return host;
    }
    /**
     * Set host address
     * @param pHost
     */
    public void setHost(String pHost) {
        host = pHost;
    }
    /**
     * Return server port
     * @return
     */
    public int getPort() {
        return port;
    }
    /**
     * Set the server port
     * @param pPort
     */
    public void setPort(int pPort) {
        port = pPort;
    }
    /**
     * Return the login user id
     * @return
     */
    public String getUserName() {
        return userName;
    }
    /**
     * Set login user id
     * @param pUserName
     */
    public void setUserName(String pUserName) {
        userName = pUserName;
    }
    /**
     * Return the login password
     * @return
     */
    public String getPassword() {
        return password;
    }
    /**
     * Set login password
     * @param pPassword
     */
    public void setPassword(String pPassword) {
        password = pPassword;
    }
    /**
     * Return proxy host address
     * @return
     */
    public String getProxyHost() {
        return proxyHost;
    }
    /**
     * Set proxy host address
     * @param pProxyHost
     */
    public void setProxyHost(String pProxyHost) {
        proxyHost = pProxyHost;
    }
    /**
     * Return the proxy port
     * @return
     */
    public int getProxyPort() {
        return proxyPort;
    }
    /**
     * Set proxy port
     * @param pProxyPort
     */
    public void setProxyPort(int pProxyPort) {
        proxyPort = pProxyPort;
    }
    /**
     * Return the proxy user name
     * @return
     */
    public String getProxyUserName() {
        return proxyUserName;
    }
    /**
     * Set proxy user id
     * @param pProxyUserName
     */
    public void setProxyUserName(String pProxyUserName) {
        proxyUserName = pProxyUserName;
    }
    /**
     * Return proxy user password
     * @return
     */
    public String getProxyPassword() {
        return proxyPassword;
    }
    /**
     * Set proxy user password
     * @param pProxyPassword
     */
    public void setProxyPassword(String pProxyPassword) {
        proxyPassword = pProxyPassword;
    }
    /**
     * Return the file path
     * @return
     */
    public String getPath() {
        return path;
    }
    /**
     * Set file path
     * @param pPath
     */
    public void setPath(String pPath) {
        path = pPath;
    }
    /**
     * Return the file type (ascii/binary)
     * @return
     */
    public String getFileType() {
        return fileType;
    }
    /**
     * Set file type
     * @param pFileType
     */
    public void setFileType(String pFileType) {
        fileType = pFileType;
    }
    /**
     * Get the File key
     * @return
     */
    public String getFileKey() {
        return fileKey;
    }
    /**
     * Set the file key
     * @param pFileKey
     */
    public void setFileKey(String pFileKey) {
        fileKey = pFileKey;
    }
    /**
     * Get the authorization key
     * @return
     */
    public String getAuthKey() {
        return authKey;
    }
    /**
     * Set the authorization key
     * @param pAuthKey
     */
    public void setAuthKey(String pAuthKey) {
        authKey = pAuthKey;
    }
}
