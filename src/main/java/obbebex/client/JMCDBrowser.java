package obbebex.client;

import obbebex.tables.AmbigTable;
import obbebex.tables.BrowseTable;
import obbebex.tables.RowSelectedListener;
import obbebex.tables.SourceTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.undo.UndoManager;

/**
 * A Matchcode Browser client for the Java Bridge.
 * This program creates a simple interface for users to work with the
 * postcode server. On startup it will connect to the local server
 * using the connectionless communications protocol.
 *
 * The connection properties for the server can be changed by selecting
 * the settings button on the tool bar.
 */

public class JMCDBrowser  extends javax.swing.JFrame implements RowSelectedListener {

    /**
     * Builds the interface only. main calls connect after the frame is shown.
     */
    public JMCDBrowser() {
        initComponents();
    }
    
    /** Override show() so that the cursor is placed in the main text area when the
     * application is showing.
     */
    public void show() {
        super.show();
        // Focus is requested after the frame is showing, so the caret lands in the address text
        // area.
        txtMain.requestFocus();
    }

// BEGIN :This section defines the properties of this class
    
    // Defines the mode of connection to use (0 = connectionless)
    private int connectionMode = McConnection.CONNECTIONLESS;

    // Address of server to connect to, either IP address or DNS address
    private String server      = "localhost";

    // Name of pool to use when connecting to server
    private String pool        = "PAF";

    // Connection object for this application
    private McConnection connection;

    // Default list of fields to select when searching
    private String[] select = null;

    // Default list of fields to use in where clause
    private final String[] DEFAULT_WHERE = { "ADDR" };

    // List of fields to use in where clause (allows for custom search methods)
    private String[] where = DEFAULT_WHERE;

    // List of criteria for where clause
    private String[] data = null;

    // List of results from last search
    private String[] results = null;

    // Status returned from last search
    private String searchStatus;

    // Timeout for each call to the bridge
    private int timeout = 10;
// END   :This section defines the properties of this class

// BEGIN :This section defines the visual controls used in this application
    private JTextArea txtMain;

    // Hashtable used to record all of the actions defined by the TextArea
    private Hashtable txtActs;

    // Tables use the JTable class but implement their own table model
    private AmbigTable  tabAmbigList;
    private BrowseTable tabPAFElements;
    private JTabbedPane panTabbed;
    private String      ambigTitle = "Ambiguities";

    /**
     * Holds one SourceTable per data source tab. It is empty until afterConnect first runs.
     */
    private Vector vecTabs = new Vector();

    // Provides status and progress bars at the base of the form
    private StatusBar statBar;

    // Dialog used to enter settings for application
    private JDialog dlgSetting;

    // Controls that are used in the settings dialog
    private JTextField txtServer;
    private JTextField txtPool;
    
    private JRadioButton radConnLess;
    private JRadioButton radConnOnDemand;
    private JRadioButton radConnOrnt;
    private JRadioButton radStatLess;
    private JRadioButton radWebConn;

    /**
     * Set only after a search returns at least one value. rowSelected does nothing while it is
     * false.
     */
    private boolean inQuery = false;
// END   :This section defines the visual controls used in this application

// BEGIN :This section defines the actions that are required in the application's
//        menu and tool bar
    // Define all the Actions for Menu and Toolbar controls
    private AbstractAction actDB = new AbstractAction("Settings...", new ImageIcon(getClass().getResource("icons/DBFiles.gif"))) {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            showSettingDialog();
        }
    };
    // Add an Action for the Exit File menu item
    private AbstractAction actExit = new AbstractAction( "Exit") {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            exitForm();
        }
    };
    // Add an Action for the Delete Edit menu item
    private AbstractAction actDelete = new AbstractAction("Delete", new ImageIcon(getClass().getResource("icons/Delete.gif"))) {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            // The text is rebuilt without the selected range. With no selection the start equals
            // the end, so nothing is removed.
            txtMain.setText(
				txtMain.getText().substring(0, txtMain.getSelectionStart()).concat(
					txtMain.getText().substring(txtMain.getSelectionEnd())
				)
			);
        }
    };
    // Add an Action for the Clear All Edit menu item
    private AbstractAction actClrAll = new AbstractAction("Clear All", new ImageIcon(getClass().getResource("icons/Clear.gif"))) {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            clearAll();
        }
    };
    // Add an Action for the Cross-Match Search menu item
    private AbstractAction actXMatch = new AbstractAction("Cross-Match", new ImageIcon(getClass().getResource("icons/XMatch.gif"))) {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            where = DEFAULT_WHERE;
            // where is reset because Browse and row selection overwrite it with their own field
            // lists.
            data = new String[] { txtMain.getText() };

	        performSearch(McConnection.CROSS_MATCH);
        }
    };
    // Add an Action for the Rapid Addressing Search menu item
    private AbstractAction actRapAddr = new AbstractAction("Rapid Addressing", new ImageIcon(getClass().getResource("icons/RapAdd.gif"))) {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            where = DEFAULT_WHERE;
            data = new String[] { txtMain.getText() };

	        performSearch(McConnection.POSTCODE_LOOKUP);
        }
    };
    // Add an Action for the Browse Search menu item
    private AbstractAction actBrowse = new AbstractAction("Browse", new ImageIcon(getClass().getResource("icons/Browse.gif"))) {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            // getCriteria returns two parallel vectors: criteria[0] holds field names and
            // criteria[1] holds their values. The second must be at least as long as the first.
            Vector[] criteria = tabPAFElements.getCriteria();

            int size = criteria[0].size();
            where = new String[size];
            data = new String[size];

            for (int i=0;i<size;i++) {
                where[i] = (String)criteria[0].elementAt(i);
                data[i] = (String)criteria[1].elementAt(i);
            }

	        performSearch(McConnection.BROWSE);
        }
    };
    // Add an Action for the Quick Browse Search menu item
    private AbstractAction actQBrowse = new AbstractAction("Quick Browse", new ImageIcon(getClass().getResource("icons/QBrowse.gif"))) {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            where = DEFAULT_WHERE;
            data = new String[] { txtMain.getText() };

	        performSearch(McConnection.QUICK_BROWSE);
        }
    };
    // Add an Action for the Quick Browse All menu item
    private AbstractAction actQBAll = new AbstractAction("All", new ImageIcon(getClass().getResource("icons/QBAll.gif"))) {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            where = DEFAULT_WHERE;
            data = new String[] { txtMain.getText() };

	        // "All" uses the same search type as Quick Browse.
	        performSearch(McConnection.QUICK_BROWSE);
        }
    };
    // Add an Action for the Quick Browse Organisation Match menu item
    private AbstractAction actQBOrg = new AbstractAction("Organisation", new ImageIcon(getClass().getResource("icons/QBOrg.gif"))) {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            where = DEFAULT_WHERE;
            data = new String[] { txtMain.getText() };

	        performSearch(McConnection.COMPANY_SEARCH);
        }
    };
    // Add an Action for the Quick Browse House Match menu item
    private AbstractAction actQBHouse = new AbstractAction("House", new ImageIcon(getClass().getResource("icons/QBHouse.gif"))) {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            where = DEFAULT_WHERE;
            data = new String[] { txtMain.getText() };

	        performSearch(McConnection.HOUSE_SEARCH);
        }
    };
    // Add an Action for the Quick Browse Street Match menu item
    private AbstractAction actQBStr = new AbstractAction("Street", new ImageIcon(getClass().getResource("icons/QBStr.gif"))) {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            where = DEFAULT_WHERE;
            data = new String[] { txtMain.getText() };

	        performSearch(McConnection.STREET_SEARCH);
        }
    };
    // Add an Action for the Quick Browse Postcode Match menu item
    private AbstractAction actQBPCd = new AbstractAction("Postcode", new ImageIcon(getClass().getResource("icons/QBPCd.gif"))) {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            where = DEFAULT_WHERE;
            data = new String[] { txtMain.getText() };

	        performSearch(McConnection.POSTCODE_SEARCH);
        }
    };
    // Add an Action for the About menu item
    private AbstractAction actAbout = new AbstractAction("About Matchcode", new ImageIcon(getClass().getResource("icons/About.gif"))) {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            showAbout();
        }
    };
// END   :This section defines the actions that are required in the application's
//        menu and tool bar

    /**
     * Initialise all of the components on the form, including menu and
     * toolbar.
     */
    private void initComponents() {
        // Set Form Properties
        setTitle(" Matchcode Browser (J)");
        setIconImage((new ImageIcon(getClass().getResource("icons/Logo.gif"))).getImage());
        setSize(550, 450);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                // Closing the window goes through exitForm, so the server connection is closed
                // before the program ends.
                exitForm();
            }
        });
        
        Font font = new Font("Dialog", Font.PLAIN, 12);
        
        // Setup Text Area for address information, make sure we enable
        // all of the normal edits such as Cut-Copy-Paste, Delete etc
        txtMain = new JTextArea();
        txtActs = new Hashtable();
        // Each built-in text area action is stored under its Action.NAME. This lets the menu items
        // and toolbar buttons share the editor's own cut, copy, paste and select-all actions.
        Action actionsArray[] = txtMain.getActions();
        for (int i = 0; i < actionsArray.length; i++) {
	         Action action = actionsArray[i];
	         txtActs.put(action.getValue(Action.NAME), action);
        }        

        // Create the menu bar for the application
        JMenuBar jmBar1 = new JMenuBar();
        
        // BEGIN :This section creates the File Menu items
        JMenu jmFile = new JMenu();

        jmFile.setText("File");
        jmFile.setFont(font);
        jmFile.setMnemonic('F');
        
        JMenuItem jmfDB = new JMenuItem();

        jmfDB.setAction(actDB);
        jmfDB.setFont(font);
        jmfDB.setMnemonic('F');
        jmFile.add(jmfDB);
        
        jmFile.add(newMenuSeparator());
        
        JMenuItem jmfExit = new JMenuItem();

        jmfExit.setAction(actExit);
        jmfExit.setFont(font);
        jmfExit.setMnemonic('X');
        jmFile.add(jmfExit);
        
        // Map File Menu to the Menu Bar
        jmBar1.add(jmFile);
        // END   :This section creates the File Menu items
        
        // BEGIN :This section creates the Edit Menu items
        JMenu jmEdit = new JMenu();

        jmEdit.setText("Edit");
        jmEdit.setFont(font);
        jmEdit.setMnemonic('E');
        
        JMenuItem jmeUndo = new JMenuItem();

        jmeUndo.setFont(font);
        jmeUndo.setText("Undo");
        jmeUndo.setIcon(new ImageIcon(getClass().getResource("icons/Undo.gif")));
        jmeUndo.setMnemonic('U');
        jmeUndo.setAccelerator(KeyStroke.getKeyStroke('Z', InputEvent.CTRL_MASK));
        // Undo steps back through the edits of the address text
        final UndoManager undoManager = new UndoManager();
        txtMain.getDocument().addUndoableEditListener(undoManager);
        jmeUndo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if (undoManager.canUndo())
                    undoManager.undo();
            }
        });
        jmEdit.add(jmeUndo);
        
        jmEdit.add(newMenuSeparator());
        
        JMenuItem jmeCut = new JMenuItem();

        jmeCut.setAction((Action)txtActs.get("cut-to-clipboard"));
        // setAction copies the action's name and icon onto the item, so the text and icon must be
        // set after it or they would be overwritten.
        jmeCut.setText("Cut");
        jmeCut.setIcon(new ImageIcon(getClass().getResource("icons/Cut.gif")));
        jmeCut.setFont(font);
        jmeCut.setMnemonic('T');
        jmeCut.setAccelerator(KeyStroke.getKeyStroke('X', InputEvent.CTRL_MASK));
        jmEdit.add(jmeCut);
        
        JMenuItem jmeCopy = new JMenuItem();

        jmeCopy.setAction((Action)txtActs.get("copy-to-clipboard"));
        jmeCopy.setText("Copy");
        jmeCopy.setIcon(new ImageIcon(getClass().getResource("icons/Copy.gif")));
        jmeCopy.setFont(font);
        jmeCopy.setMnemonic('C');
        jmeCopy.setAccelerator(KeyStroke.getKeyStroke('C', InputEvent.CTRL_MASK));
        jmEdit.add(jmeCopy);
        
        JMenuItem jmePaste = new JMenuItem();

        jmePaste.setAction((Action)txtActs.get("paste-from-clipboard"));
        jmePaste.setText("Paste");
        jmePaste.setIcon(new ImageIcon(getClass().getResource("icons/Paste.gif")));
        jmePaste.setFont(font);
        jmePaste.setMnemonic('P');
        jmePaste.setAccelerator(KeyStroke.getKeyStroke('V', InputEvent.CTRL_MASK));
        jmEdit.add(jmePaste);
        
        JMenuItem jmeDel = new JMenuItem();

        jmeDel.setAction(actDelete);
        jmeDel.setFont(font);
        jmeDel.setMnemonic('D');
        jmEdit.add(jmeDel);
        
        jmEdit.add(newMenuSeparator());
        
        JMenuItem jmeSelAll = new JMenuItem();

        jmeSelAll.setAction((Action)txtActs.get("select-all"));
        jmeSelAll.setFont(font);
        jmeSelAll.setText("Select All");
        jmeSelAll.setMnemonic('A');
        jmEdit.add(jmeSelAll);
        
        jmEdit.add(newMenuSeparator());
        
        JMenuItem jmeClrAll = new JMenuItem();

        jmeClrAll.setAction(actClrAll);
        jmeClrAll.setFont(font);
        jmeClrAll.setMnemonic('L');
        jmeClrAll.setAccelerator(KeyStroke.getKeyStroke("F2"));
        jmEdit.add(jmeClrAll);
        
        // Map Edit Menu to the Menu Bar
        jmBar1.add(jmEdit);
        // END   :This section creates the Edit Menu items
        
        // BEGIN :This section creates the Search Menu items
        JMenu jmSearch = new JMenu();

        jmSearch.setText("Search");
        jmSearch.setFont(font);
        jmSearch.setMnemonic('S');
        
        JMenuItem jmsXMatch = new JMenuItem();

        jmsXMatch.setAction(actXMatch);
        jmsXMatch.setFont(font);
        jmsXMatch.setMnemonic('M');
        jmsXMatch.setAccelerator(KeyStroke.getKeyStroke("F3"));
        jmSearch.add(jmsXMatch);
        
        JMenuItem jmsRapAddr = new JMenuItem();

        jmsRapAddr.setAction(actRapAddr);
        jmsRapAddr.setFont(font);
        jmsRapAddr.setMnemonic('R');
        jmsRapAddr.setAccelerator(KeyStroke.getKeyStroke("F4"));
        jmSearch.add(jmsRapAddr);
        
        JMenuItem jmsBrowse = new JMenuItem();

        jmsBrowse.setAction(actBrowse);
        jmsBrowse.setFont(font);
        jmsBrowse.setMnemonic('B');
        jmsBrowse.setAccelerator(KeyStroke.getKeyStroke("F5"));
        jmSearch.add(jmsBrowse);
        
        jmSearch.add(newMenuSeparator());
        
        JMenuItem jmsQBrowse = new JMenuItem();

        jmsQBrowse.setAction(actQBrowse);
        jmsQBrowse.setFont(font);
        jmsQBrowse.setMnemonic('Q');
        jmsQBrowse.setAccelerator(KeyStroke.getKeyStroke("F6"));
        jmSearch.add(jmsQBrowse);
        
        JMenu jmsQBrowseBy = new JMenu();

        jmsQBrowseBy.setText("Quick Browse By");
        jmsQBrowseBy.setFont(font);
        
        JMenuItem jmsqbbAll = new JMenuItem();

        jmsqbbAll.setAction(actQBAll);
        jmsqbbAll.setFont(font);
        jmsqbbAll.setAccelerator(KeyStroke.getKeyStroke('A', InputEvent.CTRL_MASK));
        jmsQBrowseBy.add(jmsqbbAll);
        
        JMenuItem jmsqbbOrg = new JMenuItem();

        jmsqbbOrg.setAction(actQBOrg);
        jmsqbbOrg.setFont(font);
        jmsqbbOrg.setAccelerator(KeyStroke.getKeyStroke('O', InputEvent.CTRL_MASK));
        jmsQBrowseBy.add(jmsqbbOrg);
        
        JMenuItem jmsqbbHouse = new JMenuItem();

        jmsqbbHouse.setAction(actQBHouse);
        jmsqbbHouse.setFont(font);
        jmsqbbHouse.setAccelerator(KeyStroke.getKeyStroke('H', InputEvent.CTRL_MASK));
        jmsQBrowseBy.add(jmsqbbHouse);
        
        JMenuItem jmsqbbStr = new JMenuItem();

        jmsqbbStr.setAction(actQBStr);
        jmsqbbStr.setFont(font);
        jmsqbbStr.setAccelerator(KeyStroke.getKeyStroke('S', InputEvent.CTRL_MASK));
        jmsQBrowseBy.add(jmsqbbStr);
        
        JMenuItem jmsqbbPCd = new JMenuItem();

        jmsqbbPCd.setAction(actQBPCd);
        jmsqbbPCd.setFont(font);
        jmsqbbPCd.setAccelerator(KeyStroke.getKeyStroke('P', InputEvent.CTRL_MASK));
        jmsQBrowseBy.add(jmsqbbPCd);
        
        jmSearch.add(jmsQBrowseBy);
        
        // Map Search Menu to the Menu Bar
        jmBar1.add(jmSearch);
        // END   :This section creates the Search Menu items
        
        // BEGIN :This section creates the Help Menu items
        JMenu jmHelp = new JMenu();

        jmHelp.setText("Help");
        jmHelp.setFont(font);
        jmHelp.setMnemonic('H');

        JMenuItem jmhAbout = new JMenuItem();

        jmhAbout.setAction(actAbout);
        jmhAbout.setFont(font);
        jmhAbout.setMnemonic('A');
        jmHelp.add(jmhAbout);

        // Map Help Menu to the Menu Bar
        jmBar1.add(jmHelp);
        // END   :This section creates the Help Menu items
        
        // BEGIN :This section creates the Standard Toolbar buttons
        // Create the toolbar container
        JToolBar jTB1 = new JToolBar();
        // Create and activate the standard tool bar button
        JButton jtbDB = new JButton();

        jtbDB.setAction(actDB);
        jTB1.add(jtbDB);

        jTB1.add(newTBSeparator());
        
        JButton jtbCut = new JButton();

        jtbCut.setAction((Action)txtActs.get("cut-to-clipboard"));
        jtbCut.setText("Cut");
        jtbCut.setIcon(new ImageIcon(getClass().getResource("icons/Cut.gif")));
        jTB1.add(jtbCut);

        JButton jtbCopy = new JButton();

        jtbCopy.setAction((Action)txtActs.get("copy-to-clipboard"));
        jtbCopy.setText("Copy");
        jtbCopy.setIcon(new ImageIcon(getClass().getResource("icons/Copy.gif")));
        jTB1.add(jtbCopy);

        JButton jtbPaste = new JButton();

        jtbPaste.setAction((Action)txtActs.get("paste-from-clipboard"));
        jtbPaste.setText("Paste");
        jtbPaste.setIcon(new ImageIcon(getClass().getResource("icons/Paste.gif")));
        jTB1.add(jtbPaste);

        JButton jtbClrAll = new JButton();

        jtbClrAll.setAction(actClrAll);
        jTB1.add(jtbClrAll);

        jTB1.add(newTBSeparator());

        JButton jtbXMatch = new JButton();

        jtbXMatch.setAction(actXMatch);
        jTB1.add(jtbXMatch);

        JButton jtbRapidAddress = new JButton();

        jtbRapidAddress.setAction(actRapAddr);
        jTB1.add(jtbRapidAddress);

        JButton jtbBrowse = new JButton();

        jtbBrowse.setAction(actBrowse);
        jTB1.add(jtbBrowse);
        
        JButton jtbQBrowse = new JButton();

        jtbQBrowse.setAction(actQBrowse);
        jTB1.add(jtbQBrowse);

        jTB1.add(newTBSeparator());
        
        JButton jtbAbout = new JButton();

        jtbAbout.setAction(actAbout);
        jTB1.add(jtbAbout);

        // Cycle through all of the components contained within the toolbars
        int comCount = jTB1.getComponentCount();
        for (int i=0;i<comCount;i++) {
            // Make sure we are only working with Buttons, the toolbar
            // also contains separators.
            if (jTB1.getComponent(i) instanceof JButton) {
                JButton tempJB = (JButton)jTB1.getComponent(i);
                // Add mouse listener to each button, so that when the user moves
                // the mouse over a button a border appears.
                tempJB.addMouseListener(new ButtonHoverListener());

                // Adjust the defaults used by the buttons
                tempJB.setFont(font);
                // Borders are hidden until ButtonHoverListener paints them on hover.
                tempJB.setFocusPainted(false);
                tempJB.setBorderPainted(false);

                // If the button has a name then convert the name to a tooltip,
                // and remove the name from the button.
                if (tempJB.getText() != "") {
                    // Dots become spaces, so "Settings..." gives the tooltip "Settings" followed
                    // by three spaces. The text is then cleared so only the icon shows.
                    tempJB.setToolTipText(tempJB.getText().replace('.', ' '));

                    tempJB.setText("");
                }
            }
        }
        // END   :This section creates the Standard Toolbar buttons

        // Panel with Edit Text and PAF Table
        txtMain.setMargin(new java.awt.Insets(2, 2, 2, 2));
        txtMain.setLineWrap(true);
        txtMain.setWrapStyleWord(true);

	    // The field list is supplied later by afterConnect through setFieldList.
	    tabPAFElements = new BrowseTable(null);
        tabPAFElements.setShowVerticalLines(false);
        tabPAFElements.setShowHorizontalLines(false);
        // The frame receives rowSelected from both this table and the ambiguity table.
        tabPAFElements.addRowSelectedListener(this);

    	JScrollPane scrTabPAF;
        scrTabPAF = new JScrollPane(tabPAFElements);
        scrTabPAF.getViewport().setBackground(Color.white);
        JSplitPane jPanel2 = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, new JScrollPane(txtMain),
                                            scrTabPAF);
        jPanel2.setBorder(null);
        // The text area at the top gets 35% of any extra height and the browse table gets the
        // rest.
        jPanel2.setResizeWeight(0.35);

        // Panel with Tab Control and Ambiguities Tab
        panTabbed = new JTabbedPane();
        panTabbed.setFont(font);
        
        JPanel jTabAmbiguities = new JPanel();

        jTabAmbiguities.setLayout(new GridLayout(1, 1));
        jTabAmbiguities.setBorder(new EmptyBorder(new java.awt.Insets(2, 2, 2, 2)));
        
        tabAmbigList = new AmbigTable();
        tabAmbigList.setShowVerticalLines(false);
        tabAmbigList.setShowHorizontalLines(false);
        tabAmbigList.addRowSelectedListener(this);

    	JScrollPane scrTabAmb;
        scrTabAmb = new JScrollPane(tabAmbigList);
        scrTabAmb.getViewport().setBackground(Color.white);
        jTabAmbiguities.add(scrTabAmb);

        // afterDisconnect keeps this tab by matching its title, so ambigTitle must stay the same
        // in both places.
        panTabbed.addTab(ambigTitle, jTabAmbiguities);

        // Main Panel containing Edit Text and Tab Control
        JSplitPane jPanel1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, jPanel2, panTabbed);
        jPanel1.setBorder(null);
        
        jPanel1.setResizeWeight(0.5);

        setJMenuBar(jmBar1);

        // Create a container for the toolbar and the main panel of the application
        JPanel jPanelMain = new JPanel();
        jPanelMain.setLayout(new BorderLayout());
        jPanelMain.add(jTB1, BorderLayout.NORTH);
        jPanelMain.add(jPanel1, BorderLayout.CENTER);

        getContentPane().add(jPanelMain, BorderLayout.CENTER);
        
        // Create and add the status bar to the bottom of application
        statBar = new StatusBar();
        getContentPane().add(statBar, BorderLayout.SOUTH);

        // Create and set the characteristics of the Settings dialog
        dlgSetting = new JDialog(this, " Settings", true);

        JLabel  jLabel1 = new JLabel("Server address");

        txtServer = new JTextField();

        JLabel  jLabel2 = new JLabel("Pool name");

        txtPool = new JTextField();

        radConnLess = new JRadioButton("Connectionless");

        radConnOnDemand = new JRadioButton("On demand");

        radConnOrnt = new JRadioButton("Connection oriented");

        radStatLess = new JRadioButton("Stateless");

        radWebConn = new JRadioButton("Web connection");

        ButtonGroup group = new ButtonGroup();

        group.add(radConnLess);
        group.add(radConnOnDemand);
        group.add(radConnOrnt);
        group.add(radStatLess);
        group.add(radWebConn);

        JPanel pnlFields = new JPanel();

        // Five rows of two hold the 2 labels, 2 fields and 5 radio buttons, which is 9 cells, so
        // the last cell stays empty.
        pnlFields.setLayout(new GridLayout(5, 2));
        pnlFields.add(jLabel1);
        pnlFields.add(txtServer);
        pnlFields.add(jLabel2);
        pnlFields.add(txtPool);
        pnlFields.add(radConnLess);
        pnlFields.add(radConnOrnt);
        pnlFields.add(radStatLess);
        pnlFields.add(radWebConn);
        pnlFields.add(radConnOnDemand);

        dlgSetting.getContentPane().add(pnlFields, BorderLayout.CENTER);

        JButton okButton = new JButton("OK");

        okButton.setFont(font);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                server = txtServer.getText();
                pool = txtPool.getText();
                // The mode is read from the radio buttons before the dialog is hidden. The new
                // settings take effect through reconnect.
                connectionMode = getConnMode();
                dlgSetting.setVisible(false);

		        reconnect();
            }
        });

        JButton cancelButton = new JButton("Cancel");

        cancelButton.setFont(font);
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                dlgSetting.setVisible(false);
            }
        });

        JButton testButton = new JButton("Test");

        testButton.setFont(font);
        testButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // The test uses a separate connection with the user name "TEST" and the values
                // typed in the dialog, so the application's own connection is left untouched.
                McConnection tmpConn = null;
		        String title, message;
		        title = " Test";

		        try {
		            message = "Successful connection to given server";
                    tmpConn = new McConnection(
                        txtServer.getText(),
                        txtPool.getText(),
                        "TEST",
                        getConnMode()
                    );

                    JOptionPane.showMessageDialog(dlgSetting, message, title, JOptionPane.INFORMATION_MESSAGE);
		        }
		        catch (IOException ex) {
		            message = "Could not connect to given server";

                    JOptionPane.showMessageDialog(dlgSetting, message, title, JOptionPane.ERROR_MESSAGE);
		        }

		        // The test connection is closed whether or not it succeeded. Errors while closing
		        // it are ignored.
		        try {
		            if (tmpConn != null)
                        tmpConn.disconnect();
		        }
		        catch (IOException ex) { };
            }
        });

        JPanel pnlButtons = new JPanel();

        pnlButtons.add(okButton);
        pnlButtons.add(cancelButton);
        pnlButtons.add(testButton);

        dlgSetting.getContentPane().add(pnlButtons, BorderLayout.SOUTH);
        dlgSetting.pack();
    }

    private JSeparator newMenuSeparator() {
        return new JSeparator();
    }

    private JSeparator newTBSeparator() {
        JSeparator jTBSeparator;

        jTBSeparator = new JSeparator();
        jTBSeparator.setOrientation(javax.swing.SwingConstants.VERTICAL);
        jTBSeparator.setMaximumSize(new java.awt.Dimension(3, 32767));

        return jTBSeparator;
    }

    /**
     * This mapping must stay the inverse of the switch in showSettingDialog. "On demand" is mode 4
     * even though it is checked second. If no button is selected, the mode is connectionless (0).
     */
    private int getConnMode() {
        int connMode;

        // Connectionless mode
        if ( radConnLess.isSelected() )
        {
            connMode = McConnection.CONNECTIONLESS;
        }

	    // On demand connection mode
	    else if ( radConnOnDemand.isSelected() )
	    {
	        connMode = McConnection.ONDEMAND;
	    }

        // Connection oriented mode
        else if ( radConnOrnt.isSelected() )
        {
            connMode = McConnection.CONNORIENTED;
        }

        // Stateless connection mode
        else if ( radStatLess.isSelected() )
        {
            connMode = McConnection.STATELESS;
        }

	    // Web connection mode
	    else if ( radWebConn.isSelected() )
	    {
	        connMode = McConnection.WEBCONNECTION;
	    }

        else
        {
            // Default is connectionless
            connMode = McConnection.CONNECTIONLESS;
        }

        return connMode;
    }

    public void connect() {
        try {
            // If the constructor throws, connection is not assigned and keeps its earlier value.
            connection=new McConnection(server, pool, "Anonymous", connectionMode);

            // After successful connection complete, perform application based setup
            afterConnect();
        } catch (IOException e) {
            String title = " Connection";
            String message = "Could not connect to given server";

            JOptionPane.showMessageDialog(dlgSetting, message, title, JOptionPane.ERROR_MESSAGE);

            // The settings dialog is modal, so this call blocks until OK or Cancel. OK calls
            // reconnect, which tries connect again before the error line below is printed.
            showSettingDialog();
            System.err.println("error: " + e.getMessage());
        }
    }

    private void reconnect() {
        // Disconnecting first removes the previous connection's source tabs, so afterConnect does
        // not add a second set.
        disconnect();
        connect();
    }

    public void disconnect() {
        try {
            if(connection!=null)
                connection.disconnect();

            // afterDisconnect also runs when there was no connection. If connection.disconnect
            // throws, this call is skipped and the source tabs stay.
            afterDisconnect();
        } catch (IOException e) {
            System.err.println("error: " + e.getMessage());
        }
    }

    private void afterConnect() {
	    // select must be filled before the grouping loop, and every later search sends this same
	    // column list.
	    select = connection.columns();

        // Web server connections (mode 3) use a fixed list of fields
        if (connection.mode() == McConnection.WEBCONNECTION) {
	        // In web mode (3) the columns reported by the server are replaced. This list includes
	        // SEARCHSTATUS, which saveSearchStatus looks up after each search.
	        select = new String[] {
	            "LISTCOUNT", "LISTTYPE", "AMBIGLIST",
	            "ENAME", "ORGANISATION", "SUBBUILDING", "BUILDINGNAME", "BUILDINGNUMBER",
	            "DEPSTREET", "STREET", "DEPLOCALITY", "DEPLOCALITY", "LOCALITY",
	            "POSTTOWN", "COUNTY", "POSTCODE", "SEARCHSTATUS"                   
            };
        }

        Hashtable hashTabs = new Hashtable();
        Vector tmpV;

        // The browse table receives its field list here, after the connection exists. It was built
        // with null in initComponents. Web mode has no pool info, so it keeps the rows it has.
        if (connection.mode() != McConnection.WEBCONNECTION)
            tabPAFElements.setFieldList(connection);

        // Group the selected columns by their data source
        for (int i=0;i<select.length;i++) {
            // Only the first element of the returned array is used. It is parsed as the column's
            // data source code, and a non-numeric value makes Integer.valueOf throw
            // NumberFormatException out of afterConnect.
            String[] colSrcStr = connection.fieldInfo(select[i], McConnection.FLD_SRC, timeout);
            Integer colSrc;

            if (colSrcStr != null) {
                colSrc = Integer.valueOf(colSrcStr[0]);
            }
            else {
                // Columns with no field information are grouped under 99. That code matches no
                // case in the switch below, so those columns go to the "Unknown" tab.
                colSrc = new Integer(99);
            }

	        // Each group holds positions into select, added in ascending order. SourceTable
	        // receives these positions, not column names.
	        if (hashTabs.containsKey(colSrc)) {
	            ((Vector)hashTabs.get(colSrc)).add(new Integer(i));
	        }
	        else {
	            hashTabs.put(colSrc, tmpV = new Vector());
	            tmpV.add(new Integer(i));
	        }
        }

        // Create tab groups and reserve a space in the tabbed control
        vecTabs = new Vector();

        // Hashtable key order is unspecified, so the source tabs are not added in order of their
        // codes.
        Enumeration enumeration = hashTabs.keys();
        while (enumeration.hasMoreElements()) {
            Integer srcIdx = (Integer)enumeration.nextElement();
            String  srcName;
        
            // Only the single-bit codes 1, 2, 4, 8 and 16 have names. Any other value, including a
            // combination such as 3, is labelled "Unknown".
            switch(srcIdx.intValue()) {
            case McConnection.FLD_CORE     : srcName = "PAF Address Elements";  break;
            case McConnection.FLD_NAMES    : srcName = "Electoral Roll";        break;
            case McConnection.FLD_RCDB     : srcName = "RCDB Data";             break;
            case McConnection.FLD_MAILSORT : srcName = "Mailsort Codes";        break;
            case McConnection.FLD_ADDPOINT : srcName = "Address Point";         break;
            default                       : srcName = "Unknown";
            }

            JPanel jTabMatchData = new JPanel();

            jTabMatchData.setLayout(new GridLayout(1, 1));
            jTabMatchData.setBorder(new EmptyBorder(new java.awt.Insets(2, 2, 2, 2)));
        
            JTable jTableMatchList = new SourceTable(this.select, (Vector)hashTabs.get(srcIdx));

            jTableMatchList.setShowVerticalLines(false);
            jTableMatchList.setShowHorizontalLines(false);
            jTabMatchData.add(new JScrollPane(jTableMatchList));

            panTabbed.addTab(srcName, jTabMatchData);
        
	        vecTabs.add(jTableMatchList);
        }
    }

    private void afterDisconnect() {
        // Go through the Tabbed Panel and remove match tabs but keep the Ambiguities tab
	    if (vecTabs != null) {
	        vecTabs.removeAllElements();
	    }

        // Iterate backwards as tabs are removed
        for (int i=panTabbed.getTabCount()-1; i>=0; i--){
            // Only the tab titled ambigTitle is kept. Any tab given that same title would survive
            // as well.
            if (!panTabbed.getTitleAt(i).equals(ambigTitle)){
                panTabbed.removeTabAt(i);
            }
        }
    }

    private void exitForm() {
        disconnect();
	    // The connection is closed before the JVM exits.
	    System.exit(0);
    }

    private void clearAll() {
        // Clear down the text area for address input
	    txtMain.setText("");

        // Clear down tables
	    tabAmbigList.clearResults();
	    tabPAFElements.clearResults();

	    // vecTabs holds no tables until afterConnect has run.
	    for (int i=0; i<vecTabs.size(); i++) {
	        ((SourceTable)vecTabs.elementAt(i)).clearResults();
	    }

	    // Clearing inQuery stops row selections on the emptied tables from starting a search.
	    inQuery = false;
    }

    private void showSettingDialog() {
        // Fill the dialog with the current settings
        txtServer.setText(server);
        txtPool.setText(pool);

        // Any mode without a radio button shows as connectionless.
        switch(connectionMode) {
        case McConnection.CONNECTIONLESS : radConnLess.setSelected(true);     break;
        case McConnection.CONNORIENTED   : radConnOrnt.setSelected(true);     break;
        case McConnection.STATELESS      : radStatLess.setSelected(true);     break;
        case McConnection.WEBCONNECTION  : radWebConn.setSelected(true);      break;
        case McConnection.ONDEMAND       : radConnOnDemand.setSelected(true); break;
        default : radConnLess.setSelected(true);
        }        

        // Adjust the position and size of the dialog relative to the main form
        dlgSetting.setBounds(getX() + (getContentPane().getWidth() - 270) / 2,
                                  getY() + (getContentPane().getHeight() - 160) / 2,
                                  270, 160);

        dlgSetting.setVisible(true);
    }

    private void showAbout() {
        JOptionPane.showMessageDialog(this,
				      "Matchcode Browser, Java Version 1.0\n" +
				      "Copyright\u00a9 Obbebex Ltd. 1993-2001",
				      "About Matchcode Browser (J)",
				      JOptionPane.INFORMATION_MESSAGE,
				      new ImageIcon(getClass().getResource("icons/LogoBig.gif")));
    }

    private void performSearch(int searchType) {
        // Without a successful connect there is no connection, and nothing is found. Search
        // types in use are 0 cross-match, 1 browse, 2 rapid addressing, 4 organisation, 5 house, 6
        // street, 7 postcode and 10 quick browse.
        results = (connection == null) ? null : connection.search(searchType, select, where, data, timeout);

        updateTables();

	    // A null or empty result clears inQuery, so clicks in the tables are ignored until a
	    // search returns something.
	    if ((results == null) || (results.length==0)) {
	        statBar.setText("No address found");

	        inQuery = false;
	    }
	    else {
	        statBar.setText("");

	        inQuery = true;

            // If using stateless or web mode then remember the search status
            if ((connectionMode == McConnection.STATELESS) || (connectionMode == McConnection.WEBCONNECTION)) {
                saveSearchStatus();
            }
	    }
    }

    private void updateTables() {
        // Update the table contents with new select results and fields
        tabAmbigList.setResults(results, select);
        tabPAFElements.setResults(results, select);

        // vecTabs holds no tables until afterConnect has run.
        for (int i=0;i<vecTabs.size();i++) {
            ((SourceTable)vecTabs.elementAt(i)).setResults(results, select);
        }
    }

    private void saveSearchStatus() {
        // Save the search status value for browsing pages in stateless mode etc
	    for (int i=0; i<select.length; i++) {
	        // The column name is matched ignoring case, and the first match wins. If select has no
	        // SEARCHSTATUS column, searchStatus keeps whatever value it had before.
	        if (select[i].compareToIgnoreCase("searchstatus") == 0)
	        {
                // Results are read position-for-position with select, so results[i] is the value
                // of the column named select[i].
                searchStatus = results[i];

                break;
            }
        }
    }

    public void rowSelected(String name, int  rowNo) {
        boolean updated = false;

	    // Do not process row selections unless we have actually performed a search
        if (inQuery == false) {
            return;
        }

        // The listener name tells which table raised the event. Names other than "browse" and
        // "ambig" leave updated false and change nothing.
        if (name.equalsIgnoreCase("browse")) {
            if ((connectionMode == McConnection.STATELESS || (connectionMode == McConnection.WEBCONNECTION))) {
                where = new String[] { "SEARCHSTATUS", "LISTTYPE" };
                // Stateless and web modes (2 and 3) send the status saved from the previous search
                // along with the chosen row. The other modes send only the row number.
                data = new String[] { searchStatus, Integer.toString(rowNo) };
            }
            else {
                where = new String[] { "LISTTYPE" };
                data = new String[] { Integer.toString(rowNo) };
            }

            // A FOCUS search fetches the chosen browse row. This call passes no timeout argument,
            // unlike performSearch.
            results = connection.search(McConnection.FOCUS, select, where, data);

            updated = true;
        }
        else if (name.equalsIgnoreCase("ambig")) {
            if ((connectionMode == McConnection.STATELESS || (connectionMode == McConnection.WEBCONNECTION))) {
                where = new String[] { "SEARCHSTATUS", "LISTITEM" };
                data = new String[] { searchStatus, Integer.toString(rowNo) };
            }
            else {
                where = new String[] { "LISTITEM" };
                data = new String[] { Integer.toString(rowNo) };
            }

            // A SELECT search fetches the chosen ambiguity list item.
            results = connection.search(McConnection.SELECT, select, where, data);

            updated = true;
        }

        // The tables are refreshed from the new results only when one of the two searches above
        // ran.
        if (updated) {
            updateTables();

	        // The status is saved again after each list selection, so the next selection sends the
	        // status this one returned.
	        if ((connectionMode == McConnection.STATELESS) || (connectionMode == McConnection.WEBCONNECTION)) {
                saveSearchStatus();
            }
        }
    }

    /**
     * A status bar class used for displaying progress and status messages
     */
    private class StatusBar extends JPanel {
        JProgressBar progressBar;
        JLabel text;
        Timer timer;

        private final int ONE_SECOND = 1000;

        public StatusBar() {
            setLayout(new BorderLayout());

            EtchedBorder eb = new EtchedBorder();

            text = new JLabel();
            text.setBorder(eb);

            add("Center", text); // Status Text Field

            progressBar = new JProgressBar(0, 100); // Create Progress Bar

            progressBar.setBorderPainted(false);

            JPanel jp = new JPanel();

            jp.setBorder(eb);
            jp.add(progressBar);

            add("East", jp); // Progress Bar

            // Timer that advances the progress bar until it reaches its maximum
            timer = new Timer(ONE_SECOND, new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    if (getProgressValue() < progressBar.getMaximum()) {
                        setProgressValue(getProgressValue() + 10);
                    }
                    else {
                        timer.stop();
                    }
                }
            });
        }

        public void setText(String newText) {
            text.setText(newText);
        }

        public void setProgressValue(int newVal) {
            progressBar.setValue(newVal);
        }

        public int getProgressValue() {
            return progressBar.getValue();
        }
    }

    /**
     * Mouse adapter which provides the hover over visual effect for
     * the buttons in the toolbar
     */
    private class ButtonHoverListener extends MouseAdapter {
        public void mouseEntered(java.awt.event.MouseEvent e) {
            // If the button is enabled then highlight button whenever
            // user hovers mouse over button.
            if (e.getComponent().isEnabled()) {
                ((JButton)e.getComponent()).setBorderPainted(true);
            }
        }

        public void mouseExited(java.awt.event.MouseEvent e) {
            // Disable button border whenever user moves mouse from
            // the buttons.
            ((JButton) e.getComponent()).setBorderPainted(false);
        }
    }

    public static void main( String args[] ) {
        JMCDBrowser j = new JMCDBrowser();
        // The frame is shown before connecting, so it is visible while a connection error or the
        // settings dialog appears.
        j.show();
        j.connect();
    }
}
