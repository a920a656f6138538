/*
 * Abstract frame for a long-running process window. initialize() builds the layout through
 * baseInitializeComponent(): a title strip, the subclass's main panel sized by
 * initializeComponent(), a LogPanel, and a one-row status table. It then reads the JVM's OS and
 * runtime beans, calls startProcesses(), and starts a background thread. Each second that thread
 * refreshes the status row and calls refreshForm(). Closing the window after confirmation, or a
 * startup failure, goes through closeApplication(), which stops the loop, calls stopProcesses()
 * and exits the JVM. Status-table writes are posted with SwingUtilities.invokeLater so the Swing
 * model is only touched on the event thread.
 */
package com.meltara.common.gui;

import com.sun.management.OperatingSystemMXBean;
import com.meltara.common.base.CommonConstants;
import com.meltara.common.utilities.FormatHelper;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

abstract public class BaseGUI extends JFrame
implements Runnable, ActionListener, ComponentListener
{
    public static Logger logger = Logger.getLogger(com.meltara.common.gui.BaseGUI.class);
    /**
     * Milliseconds the updater loop sleeps before each status refresh.
     */
    private static final int SLEEPTIME = 1000;

    static {
        // Runs once when the class loads, before any frame exists. If the Windows look and feel
        // cannot be set, only the stack trace is printed and Swing keeps its default look.
        try {
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public  static final String TIME_FORMAT = "HH:mm:ss";

    private static final String APP_VERSION = "1.0.11";
    protected static final String COPYRIGHT = "Example Software Ltd.";
    protected static final String APPLOGO = "applogo.gif";

    /**
     * baseInitializeComponent reads these statics, so a subclass must assign them before calling
     * initialize(). A null ICONFILE skips both the frame icon and the title background. The
     * background resource is BACKGROUNDFILEPREFIX plus ICONFILE, e.g. "logo.gif" becomes
     * "bg_logo.gif".
     */
    protected static String TITLE = "";
    protected static String VERSION = "";
    protected static String ICONFILE = null;
    protected static String BACKGROUNDFILEPREFIX = "bg_";

    protected Thread updatorThread;
    /**
     * Set true when run() starts and cleared by closeApplication(); the loop checks it once per
     * second.
     */
    private boolean updatorThreadRunFlag;

    protected JPanel rootPanel;
    protected JPanel mainPanel;
    protected JPanel titlePanel;
    protected LogPanel logPanel;
    protected DefaultTableModel tableModelHeader;
    protected JTable tableHeader;

    protected OperatingSystemMXBean osMxBean;
    protected int processorCount;
    protected String startTime;
    /**
     * lastTime and lastCPUTime hold the nanoTime and process CPU time from the previous setHeader
     * call, so each call can compute a delta.
     */
    protected long lastTime;
    protected long lastCPUTime;
    protected String processId;
    protected Icon errorIcon;

    /**
     * Called on the updater thread, not the event thread, once per second after the status row has
     * been queued.
     */
    abstract public void refreshForm();

    abstract public void startProcesses() throws Exception;
    abstract public void stopProcesses();

    /**
     * Order matters: the layout comes first, then process start, then the updater thread, so
     * refreshForm never runs before startProcesses has returned. Any exception is logged, shown in
     * an error dialog, and ends the application.
     */
    public void initialize()
    {
        try {
            baseInitializeComponent();

            java.lang.management.OperatingSystemMXBean lMxBean = ManagementFactory.getOperatingSystemMXBean();
            // Only the com.sun subtype exposes process CPU time; without it osMxBean stays null
            // and the CPU column shows 0.
            if(lMxBean instanceof OperatingSystemMXBean) {
                this.osMxBean = (OperatingSystemMXBean)lMxBean;
            }
            this.processorCount = Runtime.getRuntime().availableProcessors();
            // Guarantees a non-zero divisor for the CPU percentage in setHeader.
            if(this.processorCount <= 0) {
                this.processorCount = 1;
            }

            this.processId = ManagementFactory.getRuntimeMXBean().getName();
            // Column 6 of the status row shows the runtime bean's name.
            SwingUtilities.invokeLater(() -> tableModelHeader.setValueAt("ProcessId:" + processId, 0, 6));

            startProcesses();

            updatorThread = new Thread(this);
            updatorThread.start();

        } catch (Exception lException) {
            logger.error("Error while initializing process", lException);
            String lMessage = "\nREASON : \n\n"+lException.getMessage()+"\n\n";
            JOptionPane.showMessageDialog(this, lMessage, "    !!! PROCESS STARTUP FAILED !!!", JOptionPane.ERROR_MESSAGE ,errorIcon);
            closeApplication();
        }
    }

    /**
     * The subclass fills mainPanel and returns its height in pixels. It is called after the title
     * strip is placed and before the log panel is positioned below that height.
     */
    abstract public int initializeComponent();

    /**
     * Initialize the contained components for the frame.
     */
    protected void baseInitializeComponent()
    {
        this.enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        int lWidth = 720;
        int lHeight = Toolkit.getDefaultToolkit().getScreenSize().height-75;
        this.setSize(lWidth+8, lHeight+25);

        rootPanel = (JPanel)this.getContentPane();
        rootPanel.setLayout(null);
        int lYPos = 0;

        ImageIcon lIcon = null;
        URL lIconUrl;
        int lTitleHeight = 40;
        if (ICONFILE != null) {
            lIconUrl = Thread.currentThread().getContextClassLoader().getResource(ICONFILE);
            if (lIconUrl != null) {
                lIcon = new ImageIcon(lIconUrl);
                setIconImage(lIcon.getImage());
            }
            lIconUrl = Thread.currentThread().getContextClassLoader().getResource(BACKGROUNDFILEPREFIX+ICONFILE);
            if (lIconUrl != null) {
                Image lBGImage = new ImageIcon(lIconUrl).getImage();
                if(lBGImage != null) {
                    titlePanel = new ImagePanel(lBGImage,lWidth,lTitleHeight);
                }
            }
        }

        lIconUrl = Thread.currentThread().getContextClassLoader().getResource("error.gif");
        if (lIconUrl != null) {
            errorIcon = new ImageIcon(lIconUrl);
        }
        if(titlePanel == null) {
            titlePanel = new JPanel();
        }
        titlePanel.setBounds(new Rectangle(0, lYPos, lWidth, lTitleHeight));
        titlePanel.setLayout(new BorderLayout());
        titlePanel.setPreferredSize(new Dimension(lWidth, lTitleHeight));
        titlePanel.setBackground(Color.WHITE);
        titlePanel.setBorder(BorderFactory.createLineBorder(Color.BLACK,1));

        JLabel lTitle = new JLabel();
        lTitle.setText("    "+TITLE);
        lTitle.setFont(new Font(lTitle.getFont().getName(), lTitle.getFont().getStyle(), 18));
        titlePanel.add(lTitle, BorderLayout.WEST);
        if(lIcon != null) {
            titlePanel.add(new JLabel("  ", lIcon, JLabel.LEFT), BorderLayout.EAST);
        }
        rootPanel.add(titlePanel);
        lYPos += lTitleHeight+5;

        mainPanel = new JPanel();
        mainPanel.setBounds(new Rectangle(0, lYPos, lWidth, 300));
        mainPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY,1));

        int lPanelHeight = initializeComponent();

        Rectangle lBounds = mainPanel.getBounds();
        mainPanel.setBounds(lBounds.x, lBounds.y, lBounds.width, lPanelHeight);
        rootPanel.add(mainPanel);
        lYPos += lPanelHeight-1;

        logPanel = new LogPanel(this, TITLE+".txt");
        logPanel.setBounds(0,lYPos,lWidth,lHeight-lYPos-20);
        rootPanel.add(logPanel);

        lYPos = lHeight-20;
        tableModelHeader = new DefaultTableModel();
        tableModelHeader.setColumnCount(7);
        tableModelHeader.setRowCount(1);
        tableHeader = new NonEditableTable(tableModelHeader, new int[]{120,80,100,100,220,80,150});
        tableHeader.setTableHeader(null);
        tableHeader.setCellSelectionEnabled(false);
        tableHeader.setRowSelectionAllowed(false);
        tableHeader.setBackground(Color.WHITE);
        tableHeader.setBounds(new Rectangle(0, lYPos, lWidth, 16));
        tableModelHeader.setValueAt("Start : "+FormatHelper.getDisplay(TIME_FORMAT, new Date(System.currentTimeMillis())),0,3);
        tableModelHeader.setValueAt(COPYRIGHT, 0,4);
        rootPanel.add(tableHeader);

        this.addComponentListener(this);
        this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        this.setTitle(TITLE + " ( Version : " + APP_VERSION + " )");

        this.setVisible(true);
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
        try {
            startTime = FormatHelper.getDisplay(CommonConstants.DEFAULT_FORMATS_BEAN.getTimeFormat(), new Timestamp(System.currentTimeMillis()));

            updatorThreadRunFlag = true;
            while(updatorThreadRunFlag) {
                // Sleeping before the first refresh means the status row first updates about one
                // second after start.
                Thread.sleep(SLEEPTIME);
                // An exception from one refresh is logged and the loop continues; only an
                // interrupt of the sleep ends the thread.
                try {
                    setHeader();
                    refreshForm();
                } catch(Exception lException) {
                    logger.error("Error occured ", lException);
                }
            }
        } catch (InterruptedException e) {
            // Don't need to worry
        }
    }

    /**
     * Values are gathered on the calling thread and copied into finals, then written to the table
     * on the event thread.
     */
    private void setHeader()
    {
        long lCpu = 0;
        if(osMxBean != null) {
            // CPU usage in percent since the previous call, averaged over all processors
            long lCurrTime = System.nanoTime();
            long lCpuTime = osMxBean.getProcessCpuTime();
            // Multiplying by 100 before dividing keeps integer precision. Example: 500,000,000 ns
            // of CPU over 1,000,000,000 ns wall time on 2 processors gives 50000000000/1000000000
            // = 50, then 50/2 = 25 percent.
            lCpu = ((lCpuTime-lastCPUTime)*100)/(lCurrTime-lastTime)/processorCount;
            lastTime = lCurrTime;
            lastCPUTime = lCpuTime;
        }

        final long lMax = Runtime.getRuntime().maxMemory();
        final long lTotal = Runtime.getRuntime().totalMemory();
        final long lUsed = lTotal - Runtime.getRuntime().freeMemory();
        final long lCpuShown = lCpu;
        final int lThreads = Thread.activeCount();
        final String lTime = FormatHelper.getDisplay(TIME_FORMAT, new Date(System.currentTimeMillis()));
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Dividing by 1,000,000 shows decimal megabytes as used/total/max, e.g. 52,428,800
                // bytes shows as 52.
                tableModelHeader.setValueAt("Mem:"+(lUsed/1000000)+"/"+(lTotal/1000000)+"/"+(lMax/1000000),0,0);
                tableModelHeader.setValueAt("Threads:"+lThreads,0,1);
                tableModelHeader.setValueAt("CPU:"+lCpuShown,0,2);
                tableModelHeader.setValueAt(lTime,0,5);
            }
        });
    }

    /**
     * Because the default close operation is DO_NOTHING_ON_CLOSE, the window closes only when the
     * user answers Yes. No or Cancel leaves it running.
     */
    protected void processWindowEvent(WindowEvent pEvent)
    {
        super.processWindowEvent(pEvent);

        if(pEvent.getID() == WindowEvent.WINDOW_CLOSING) {
            if(JOptionPane.showConfirmDialog(this, "Are you sure ?") == JOptionPane.YES_OPTION) {
                closeApplication();
            }
        }
    }

    public void actionPerformed(ActionEvent pActionEvent)
    {
        // LogPanel was given this frame as its listener, so its full-screen button events arrive
        // here. Hiding the main panel lets the log panel grow into that space.
        if(pActionEvent.getSource() == logPanel.getBtnLogFull())
        {
            mainPanel.setVisible(!mainPanel.isVisible());
            resizeLogPanel();
            logPanel.setLogButtonLabel(mainPanel.isVisible());
        }
    }

    public void valueChanged(ListSelectionEvent pListSelectionEvent) {
    }

    /* (non-Javadoc)
     * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
     */
    public void componentHidden(ComponentEvent pE) {
    }

    /* (non-Javadoc)
     * @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent)
     */
    public void componentMoved(ComponentEvent pE) {
    }

    /* (non-Javadoc)
     * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
     */
    public void componentResized(ComponentEvent pE) {
        // Keeps the log panel and status row fitted to the new frame height.
        resizeLogPanel();
    }

    private void closeApplication()
    {
        // Clears the flag before stopping so the updater loop exits. System.exit runs even if
        // stopProcesses throws.
        this.updatorThreadRunFlag = false;
        try {
            stopProcesses();
        } catch (Exception lException) {
            logger.error("Error while stopping process", lException);
        }
        System.exit(0);
    }

    /**
     * Example: frame height 800, title 40, main panel 300 and visible, table 16. Then y = 300 + 40
     * + 5 = 345, height = 800 - 345 - 16 - 30 = 409, and the table is placed at 345 + 409 + 2 =
     * 756. A negative height is clamped to 0.
     */
    private void resizeLogPanel()
    {
        int lX = 0;
        int lY = 0;
        int lWidth = mainPanel.getBounds().width;
        int lHeight = this.getHeight();

        lY = (mainPanel.isVisible()?mainPanel.getHeight():0)+titlePanel.getHeight()+5;
        lHeight = lHeight - lY - tableHeader.getHeight()-30;
        if(lHeight < 0) {
            lHeight = 0;
        }
        logPanel.setBounds(lX,lY,lWidth,lHeight);

        lY += lHeight+2;
        tableHeader.setBounds(lX,lY,tableHeader.getWidth(),tableHeader.getHeight());
    }

    /* (non-Javadoc)
     * @see java.awt.event.ComponentListener#componentShown(java.awt.event.ComponentEvent)
     */
    public void componentShown(ComponentEvent pE) {
    }
}
