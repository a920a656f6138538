package com.meltara.common.file.sftp;

import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

/**<p>Class Name : SSHUserInfo.java</p>
 * <p>Description: Implementation Class of JSch UserInfo</p>
 */

public class SSHUserInfo implements UserInfo, UIKeyboardInteractive {

    /**
     * <p>Function Name: promptKeyboardInteractive</p>
     */
    public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt, boolean[] echo) {
        return null;
    }

    /**
     * 
     * <p>Function Name: getPassphrase</p>
     */
    public String getPassphrase () {
        return null;
    }

    /**
     * 
     * <p>Function Name: getPassword</p>
     */
    public String getPassword () {
        return null;
    }

    /**
     * 
     * <p>Function Name: promptPassphrase</p>
     *
     * @param message
     */
    public boolean promptPassphrase ( String message ) {
        return false;
    }

    /**
     * 
     * <p>Function Name: promptPassword</p>
     *
     * @param message
     */
    public boolean promptPassword ( String message ) {
        return false;
    }

    /**
     * 
     * <p>Function Name: promptYesNo</p>
     *
     * @param message
     */
    public boolean promptYesNo ( String message ) {
        return false;
    }

    /**
     * 
     * <p>Function Name: showMessage</p>
     *
     * @param message
     */
    public void showMessage ( String message ) {
    }
}
