/*
 * Panel with a toolbar over a read-only log text area. The Console and File checkboxes attach or
 * detach log4j appenders for the text area and a dated log file; Console also redirects System.out
 * and System.err into the area. The level combo applies one level to every current logger. An
 * optional command field passes its words to registered ICheatHandlers. Construction ends by
 * selecting both checkboxes, so both outputs are enabled through itemStateChanged before the
 * constructor returns.
 */
package com.meltara.common.gui;

import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.FormatHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class LogPanel extends JPanel implements ActionListener, ItemListener 
{
    /**
     * System property naming the log root folder; if it is absent, getLogFileName uses ./logs.
     */
    public static final String LOGFOLDER = "LogFolder";
    
    private static final String TEXT_FULL_SCREEN = "Full Screen";
    private static final String TEXT_RESTORE = "Restore";
    
    public static final String SPACE = " ";

    private JTextArea logTextArea;
    private JCheckBox logConsole;
    private JCheckBox logFile;
    private JComboBox cmbLogLevel;
    private javax.swing.JButton btnLogClear;
    private javax.swing.JButton btnLogFull;
    /**
     * The streams in place before console logging was enabled, restored when it is disabled.
     */
    private PrintStream defaultOut;
    private PrintStream defaultErr;
    private TextAreaLogger textAreaLogger;
    private TextAreaAppender textAreaAppender;
    private FileAppender fileAppender;

    private JTextField txtCheatField;
    private JButton btnRunCheat;
    
    /**
     * Receives full-screen button events. If it is null, the button is never created and
     * getBtnLogFull returns null.
     */
    private ActionListener logFullActionListener;
    private String logFileName;
    
    /**
     * Created on the first addCheatHandler; null means no handlers are registered.
     */
    private ArrayList cheatHandlers;
    
    public LogPanel(ActionListener pActionListener, String pLogFileName) 
    {
        super();
        this.logFullActionListener = pActionListener;
        this.logFileName = pLogFileName;
        initializeComponent();
    }        

    /**
     * Initialize the contained components for the panel.
     */
    private void initializeComponent() 
    {
        this.setLayout(new BorderLayout());
        this.setBorder(BorderFactory.createLineBorder(Color.GRAY,1));

        JToolBar lToolBar = new JToolBar();
        
        logConsole = new JCheckBox("Console");
        logConsole.addItemListener(this);
        lToolBar.add(logConsole);
        logFile = new JCheckBox("File");
        logFile.addItemListener(this);
        lToolBar.add(logFile);

        btnLogClear = new JButton("Clear"); 
        btnLogClear.addActionListener(this);
        lToolBar.add(btnLogClear);
        
        if (this.logFullActionListener != null) {
            btnLogFull = new JButton(TEXT_FULL_SCREEN); 
            btnLogFull.addActionListener(this.logFullActionListener);
            lToolBar.add(btnLogFull);
        }
        
        lToolBar.addSeparator();
        
        lToolBar.add(new JLabel("Level : "));
        // The entry order fixes the indexes: 0 ERROR, 1 INFO, 2 DEBUG.
        cmbLogLevel = new JComboBox(new String[] { Level.ERROR.toString(), Level.INFO.toString(), Level.DEBUG.toString() });
        String lLogLevel = System.getProperty("LogLevel");
        // The LogLevel property is parsed as an index into that list, e.g. -DLogLevel=2 selects
        // DEBUG. Without it, INFO is selected.
        if(CommonUtilities.hasValue(lLogLevel)) {
            cmbLogLevel.setSelectedIndex(Integer.parseInt(lLogLevel));
        } else {
            cmbLogLevel.setSelectedIndex(1);
        }
        // The listener is added after the initial selection, so setSelectedIndex does not trigger
        // setLogLevel. The level is applied once, explicitly, at the end of setup.
        cmbLogLevel.addActionListener(this);
        cmbLogLevel.setMaximumSize(cmbLogLevel.getPreferredSize());
        lToolBar.add(cmbLogLevel);
        
        lToolBar.addSeparator();
        
        // The command field and Run button stay hidden until a handler is registered.
        txtCheatField = new JTextField();
        txtCheatField.setVisible(false);
        lToolBar.add(txtCheatField);
        
        btnRunCheat = new JButton("Run");
        btnRunCheat.addActionListener(this);
        btnRunCheat.setVisible(false);
        lToolBar.add(btnRunCheat);
        
        this.add(lToolBar,BorderLayout.NORTH);

        logTextArea = new JTextArea();
        logTextArea.setEditable(false);
        logTextArea.setColumns(85);
        Font lFont = getFont();
        logTextArea.setFont(new Font(lFont.getName(), lFont.getStyle(), 10));

        JScrollPane lScrollPane = new JScrollPane(logTextArea);
        lScrollPane.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Console Log"), BorderFactory.createEmptyBorder(2,2,2,2)));
        lScrollPane.setWheelScrollingEnabled(true);
        this.add(lScrollPane,BorderLayout.CENTER);

        // The checkboxes start unselected, so selecting them fires itemStateChanged and enables
        // both outputs. This must come after logTextArea exists, because console logging wraps it.
        this.logConsole.setSelected(true);
        this.logFile.setSelected(true);
        setLogLevel();
    }

    /**
     * Each call appends, so adding the same handler twice makes it consulted twice. The first call
     * also reveals the command controls.
     */
    public void addCheatHandler(ICheatHandler pCheatHandler) 
    {
        if(cheatHandlers == null) {
            cheatHandlers = new ArrayList();
        }
        cheatHandlers.add(pCheatHandler);
        this.txtCheatField.setVisible(true);
        this.btnRunCheat.setVisible(true);
    }
    
    public JButton getBtnLogFull() 
    {
        return btnLogFull;
    }

    /* 
     * (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent pActionEvent) 
    {
        if(pActionEvent.getSource() == btnLogClear) {
            logTextArea.setText("");
        } else if(pActionEvent.getSource() == cmbLogLevel) {
            setLogLevel();
        } else if(pActionEvent.getSource() == btnRunCheat) {
            runCheat();
        }
    }
    
    /**
     * Passes the entered command to the handlers until one accepts it;
     * shows the help of all handlers if none does.
     */
    private void runCheat() {
        // Handlers are tried in registration order and the loop stops at the first that returns
        // true. A throwing handler has its message printed, then the next handler is tried. If
        // none accepts the words, every registered handler shows its help.
        int lCount = cheatHandlers == null ? 0 : cheatHandlers.size();
        boolean lHandled = false;
        ICheatHandler lCheatHandler;
        String[] lArguments = CommonUtilities.splitString(this.txtCheatField.getText(), SPACE);
        
        for(int lPtr=0;!lHandled && lPtr<lCount;++lPtr) {
            lCheatHandler = (ICheatHandler)cheatHandlers.get(lPtr);
            if(lCheatHandler != null) {
                try {
                    lHandled = lCheatHandler.handleCheat(lArguments);
                } catch (Exception lException) {
                    System.out.println(lException.getMessage());
                    lException.printStackTrace();
                }
            }
        }
        if(!lHandled) {
            for(int lPtr=0;lPtr<lCount;++lPtr) {
                lCheatHandler = (ICheatHandler)cheatHandlers.get(lPtr);
                if(lCheatHandler != null) {
                    lCheatHandler.showCheatHelp();
                }
            }
        } 
    }

    private void setLogLevel() 
    {
        // A name log4j does not recognise falls back to INFO.
        Level lNewLevel = Level.toLevel(cmbLogLevel.getSelectedItem().toString(), Level.INFO);
        Logger lLogger;
        // Only loggers that exist at this moment are changed; loggers created afterwards are not
        // touched by this call.
        Enumeration lLoggers = Logger.getRootLogger().getLoggerRepository().getCurrentLoggers();
        while(lLoggers.hasMoreElements()) {
            lLogger = (Logger)lLoggers.nextElement();
            lLogger.setLevel(lNewLevel);
        }
    }

    /**
     * @param pMainVisible
     */
    public void setLogButtonLabel(boolean pMainVisible) 
    {
        // true shows "Full Screen"; false, when the main panel is hidden, shows "Restore".
        this.btnLogFull.setText(pMainVisible ? TEXT_FULL_SCREEN : TEXT_RESTORE);
    }

    /* (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent pEvent) 
    {
        if(pEvent.getSource() == this.logConsole) {
            // Any state change other than DESELECTED counts as enabling.
            enableDisableConsoleLogging(pEvent.getStateChange() != ItemEvent.DESELECTED);
        } else if(pEvent.getSource() == this.logFile) {
            enableDisableFileLogging(pEvent.getStateChange() != ItemEvent.DESELECTED);
        }
    }

    /**
     * @param pEnable
     */
    private void enableDisableFileLogging(boolean pEnable) 
    {
        // The file appender is created once and reused on each re-check. If creation failed it
        // stays null, nothing is attached, and the next check retries.
        if(pEnable) {
            if(this.fileAppender == null) {
                try {
                    // The file is opened in append mode. Its path is fixed when it is first
                    // enabled, so the date folder does not change later.
                    this.fileAppender = new FileAppender(new PatternLayout("%d{HH:mm:ss} %-5p [%t]:%m%n"), getLogFileName(), true);
                } catch (IOException lIOException) {
                    System.out.println("Error in enabling file logging.");
                    lIOException.printStackTrace();
                }
            }
            if(this.fileAppender != null) {
                Logger.getRootLogger().addAppender(this.fileAppender);
            }
        } else {
            if(this.fileAppender != null) {
                Logger.getRootLogger().removeAppender(this.fileAppender);
            }
        }
    }
    
    /**
     * The TextAreaLogger and its appender are created once and reused. Enabling replaces
     * System.out and System.err with the TextAreaLogger, so println output appears in the panel.
     * Disabling restores the saved streams and detaches the appender.
     */
    private void enableDisableConsoleLogging(boolean pEnable) 
    {
        if(pEnable) {
            if(this.textAreaLogger == null) {
                this.textAreaLogger = new TextAreaLogger(this.logTextArea, 500);
            }
            if(this.textAreaAppender == null) {
                this.textAreaAppender = new TextAreaAppender(this.textAreaLogger);
                this.textAreaAppender.setLayout(new PatternLayout("%d{HH:mm:ss} %-5p [%t]:%m%n"));
            }
            Logger.getRootLogger().addAppender(this.textAreaAppender);
            // The current streams are saved on every enable, just before they are replaced.
            this.defaultOut = System.out;
            this.defaultErr = System.err;
            System.setOut(this.textAreaLogger);
            System.setErr(this.textAreaLogger);
            
        } else {
            System.setOut(this.defaultOut);
            System.setErr(this.defaultErr);
            if(this.textAreaAppender != null) {
                Logger.getRootLogger().removeAppender(this.textAreaAppender);
            }
        }
    }
    
    /**
     * Builds folder/yyyyMMdd/name with spaces in the name replaced by underscores. With no
     * LogFolder and the name "My App.txt", the result is ./logs/<yyyyMMdd>/My_App.txt. The date
     * folder is created first. On an exception the message is printed and the path built so far is
     * returned.
     */
    private String getLogFileName()
    {
        String lFileName = System.getProperty(LOGFOLDER);
        
        try {
            if(lFileName == null) {
                lFileName = "."+File.separator+"logs";
            }
            lFileName += File.separator+FormatHelper.getDisplay("yyyyMMdd", new Date(System.currentTimeMillis()));
            new File(lFileName).mkdirs();
            lFileName += File.separator+this.logFileName.replace(' ', '_');
        } catch(Exception lException) {
            System.out.println("Error in getting log file name.");
            lException.printStackTrace();
        }
        return lFileName;
    }
}
