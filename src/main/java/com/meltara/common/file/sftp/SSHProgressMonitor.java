/*
 * Shows SFTP transfer progress in a Swing progress dialog. init resets the byte counters and opens
 * a dialog scaled 0 to 100, count adds the bytes transferred and redraws only when the whole
 * percentage rises, and end closes the dialog. count returns false once the user cancels, which
 * tells JSch to abort the transfer.
 */
package com.meltara.common.file.sftp;

import com.jcraft.jsch.SftpProgressMonitor;

import javax.swing.ProgressMonitor;

/** <p>Class Name  : SSHProgressMonitor.java</p>
 * <p>Description : Progress monitor for SFTP transfers</p>
 */

public class SSHProgressMonitor implements SftpProgressMonitor {

    ProgressMonitor monitor;
    long count = 0;
    long max = 0;

    /**
     * <p>Function Name: init</p>
     */
    public void init(int op, String src, String dest, long max) {
        this.max = max;
        monitor = new ProgressMonitor ( null, ( ( op == SftpProgressMonitor.PUT ) ? "put" : "get" ) + ": " + src, "", 0,
            100 );
        count = 0;
        // Starting below zero makes the first count call always update the dialog.
        percent = -1;
        monitor.setProgress ( ( int ) this.count );
        monitor.setMillisToDecideToPopup ( 1000 );
    }

    private long percent = -1;

    /**
     * <p>Function Name: count</p>
     */
    public boolean count(long count) {
        this.count += count;

        // Integer division truncates: with max 2000, running totals of 25 and 39 both give 1, so
        // the second call returns early without redrawing.
        if ( percent >= this.count * 100 / max ) {
            return true;
        }
        percent = this.count * 100 / max;

        monitor.setNote ( "Completed " + this.count + "(" + percent + "%) out of " + max + "." );
        monitor.setProgress ( ( int ) percent );

        return !( monitor.isCanceled () );
    } // -- END-count
    
    /**
     * <p>Function Name: end</p>
     */
    @Override
    public void end() {
        monitor.close ();
    }

}
