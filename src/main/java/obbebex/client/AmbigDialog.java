/*
 * Modal Swing dialog that lets a user narrow a search held by an McConnection, showing the
 * connection's results in a browse table above an ambiguity table. A caller calls show with the
 * column names to fetch; show loads the connection's current results into both tables and blocks
 * until Done, Cancel or the window's close box hides the dialog, after which getReturnValue and
 * results give the outcome. While it is open, a row picked in either table runs a new search on
 * the same connection, and the returned array replaces results and refills both tables. In
 * stateless and web modes a search-status value taken from each result set is sent back with the
 * next search.
 */
package obbebex.client;

import obbebex.tables.AmbigTable;
import obbebex.tables.BrowseTable;
import obbebex.tables.RowSelectedListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class AmbigDialog
    extends JDialog
    implements ActionListener, RowSelectedListener
{
    /**
     * Set once by init; every search the dialog runs goes through this connection.
     */
    private McConnection conn = null;
    /**
     * Column names sent with each search; results is read as a parallel array, so results[i] holds
     * the value for select[i].
     */
    private String[] select = null;
    private String[] results = null;
    /**
     * Taken from the latest results in stateless and web modes and sent as SEARCHSTATUS with the
     * next row search; it keeps its old value if a result set has no such column.
     */
    private String searchStatus = null;
    private JButton btnBack;
    private JButton btnCancel;
    private JButton btnDone;
    private BrowseTable tblBrowse;
    private AmbigTable tblAmbig;
    /**
     * -1 after a window close or before any button is pressed, 0 after Done, 2 after Cancel; show
     * resets it to -1 each time.
     */
    private int returnValue = 0;

    public AmbigDialog(McConnection conn)
    {
        super();
        init(conn);
    }

    public AmbigDialog(McConnection conn, String title)
    {
        super();
        this.setTitle(title);
        init(conn);
    }

    public AmbigDialog(Dialog owner, McConnection conn)
    {
        super(owner);
        init(conn);
    }

    public AmbigDialog(Dialog owner, McConnection conn, String title)
    {
        super(owner, title);
        init(conn);
    }

    public AmbigDialog(Frame owner, McConnection conn)
    {
        super(owner);
        init(conn);
    }

    public AmbigDialog(Frame owner, McConnection conn, String title)
    {
        super(owner, title);
        init(conn);
    }

    private void init(McConnection conn)
    {
        // Modal, so setVisible(true) in show blocks the caller until a button or the close handler
        // hides the dialog.
        this.setModal(true);
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt)
            {
                // Closing the window empties the tables and results like Cancel, but reports -1
                // instead of 2.
                AmbigDialog.this.clear();
                AmbigDialog.this.returnValue = -1;
                AmbigDialog.this.setVisible(false);
            }
        });
        JScrollPane scrollBrowseTable, scrollAmbigTable;
        JPanel ambigPanel, buttonPanel;
        
        this.conn = conn;
        // Two rows and one column: the browse table on top, the ambiguity table below, each given
        // equal height.
        ambigPanel = new JPanel(new GridLayout(2, 1));
        
        this.tblBrowse = new BrowseTable(null);
        this.tblBrowse.setShowHorizontalLines(false);
        this.tblBrowse.setShowVerticalLines(false);
        this.tblBrowse.addRowSelectedListener(this);
        scrollBrowseTable = new JScrollPane(this.tblBrowse);
        scrollBrowseTable.getViewport().setBackground(Color.white);
        this.tblBrowse.setPreferredScrollableViewportSize(new Dimension(240, 180));
        // Both tables must already have at least two columns here, since getColumn(1) throws
        // otherwise.
        this.tblBrowse.getColumnModel().getColumn(0).setPreferredWidth(80);
        this.tblBrowse.getColumnModel().getColumn(1).setPreferredWidth(20);
        ambigPanel.add(scrollBrowseTable);
        
        this.tblAmbig = new AmbigTable();
        this.tblAmbig.setShowHorizontalLines(false);
        this.tblAmbig.setShowVerticalLines(false);
        this.tblAmbig.addRowSelectedListener(this);
        scrollAmbigTable = new JScrollPane(this.tblAmbig);
        scrollAmbigTable.getViewport().setBackground(Color.white);
        this.tblAmbig.setPreferredScrollableViewportSize(new Dimension(240, 180));
        this.tblAmbig.getColumnModel().getColumn(0).setPreferredWidth(80);
        this.tblAmbig.getColumnModel().getColumn(1).setPreferredWidth(20);
        ambigPanel.add(scrollAmbigTable);
        
        buttonPanel = new JPanel();
        buttonPanel.add(this.btnDone = this.createButton("Done"));    
        buttonPanel.add(this.btnCancel = this.createButton("Cancel"));
        // back() acts only in mode 0, so the button is added only there and btnBack stays null
        // otherwise, and with no connection.
        if ((conn != null) && (conn.mode() == McConnection.CONNECTIONLESS))
        {
            buttonPanel.add(this.btnBack = this.createButton("Back"));
        }

        this.getContentPane().add(ambigPanel, BorderLayout.CENTER);
        this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        this.pack();
    }

    public void show(String[] select)
    {
        this.returnValue = -1;
        this.select = select;
        // The connection's current results, those of the search that shows the dialog. With no
        // results or a nonzero errno, the dialog still opens with empty tables.
        this.results = this.conn.results();
        if ((this.results != null) && (this.conn.errno() == 0))
        {
            this.updateTables();
            if ((this.conn.mode() == McConnection.STATELESS) || (this.conn.mode() == McConnection.WEBCONNECTION))
            {
                // The status is read after the tables are filled, from the same result array, so
                // the first row pick sends this search's status.
                this.saveSearchStatus();
            }
        }
        this.setVisible(true);
    }

    public String[] results()
    {
        // Null after Cancel or a window close, since both call clear; after Done it holds the
        // results of the last search run.
        return this.results;
    }

    public int getReturnValue()
    {
        return this.returnValue;
    }

    /**
     * Replays the previous search the connection recorded, together with the select list stored
     * with it, and shows its results in both tables; it does nothing when the connection returns
     * no previous search.
     */
    public void back()
    {
        McConnection.SearchRec previousSearch;

        if (this.conn.mode() == McConnection.CONNECTIONLESS)
        {
            previousSearch = this.conn.prevSearch();
            if (previousSearch != null)
            {
                select = previousSearch.select();
                results = this.conn.search(previousSearch, 0);
                this.tblAmbig.setResults(results, select);
                this.tblBrowse.setResults(results, select);
            }
        }
    }

    /**
     * Only the tables and results are emptied; select and searchStatus are kept, so a later row
     * pick still uses them.
     */
    public void clear()
    {
        this.tblAmbig.clearResults();
        this.tblBrowse.clearResults();
        this.results = null;
    }

    public void setFont(Font f)
    {
        super.setFont(f);
        this.tblBrowse.setFont(f);
        this.tblAmbig.setFont(f);
        // the Back button only exists in mode 0
        if (this.btnBack != null)
        {
            this.btnBack.setFont(f);
        }
        this.btnCancel.setFont(f);
        this.btnDone.setFont(f);
    }

    private JButton createButton(String label)
    {
        JButton button;
        
        button = new JButton(label);
        button.addActionListener(this);
        return button;
    }

    /**
     * Scans select for a column named searchstatus in any letter case and keeps the value at the
     * same index, e.g. select {"name","SearchStatus"} with results {"x","s1"} sets searchStatus to
     * "s1".
     */
    private void saveSearchStatus()
    {
        for (int i = 0; i < this.select.length; i++)
        {
            if (this.select[i].compareToIgnoreCase("searchstatus") == 0)
            {
                this.searchStatus = this.results[i];
                break;
            }
        }
    }

    private void updateTables()
    {
        this.tblAmbig.setResults(this.results, this.select);
        this.tblBrowse.setResults(this.results, this.select);
    }

    public void actionPerformed(ActionEvent e)
    {
        Object source;
        
        source = e.getSource();
        // Sources are compared by identity; when btnBack is null the last branch never matches,
        // since an event source is never null.
        if (source == this.btnCancel)
        {
            this.clear();
            this.returnValue = 2;
            this.setVisible(false);
        }
        else if (source == this.btnDone)
        {
            // Done keeps results, so the caller can read them after show returns.
            this.returnValue = 0;
            this.setVisible(false);
        }
        else if (source == this.btnBack)
        {
            this.back();
        }
    }

    /**
     * Called by either table with its name and the picked row: a browse row runs a FOCUS search
     * filtered by LISTTYPE, an ambiguity row runs a SELECT search filtered by LISTITEM, and in
     * stateless and web modes the saved status is sent first as SEARCHSTATUS.
     */
    public void rowSelected(String name, int rowNo)
    {
        boolean updated = false;
        String[] where;
        String[] data;
        
        if (name.equalsIgnoreCase("browse"))
        {
            if ((this.conn.mode() == McConnection.STATELESS) || (this.conn.mode() == McConnection.WEBCONNECTION))
            {
                where = new String[] { "SEARCHSTATUS", "LISTTYPE" };
                // The row number is sent as text, so row 3 goes as "3", paired with the status
                // saved from the previous results.
                data = new String[] { this.searchStatus, Integer.toString(rowNo) };
            }
            else
            {
                where = new String[] { "LISTTYPE" };
                data = new String[] { Integer.toString(rowNo) };
            }
            this.results = this.conn.search(McConnection.FOCUS, this.select, where, data);
            updated = true;
        }
        else if (name.equalsIgnoreCase("ambig"))
        {
            if ((this.conn.mode() == McConnection.STATELESS) || (this.conn.mode() == McConnection.WEBCONNECTION))
            {
                where = new String[] { "SEARCHSTATUS", "LISTITEM" };
                data = new String[] { this.searchStatus, Integer.toString(rowNo) };
            }
            else
            {
                where = new String[] { "LISTITEM" };
                data = new String[] { Integer.toString(rowNo) };
            }
            this.results = this.conn.search(McConnection.SELECT, this.select, where, data);
            updated = true;
        }

        // Only the two known table names lead here; any other name leaves the tables, results and
        // status as they were.
        if (updated)
        {
            this.updateTables();
            if ((this.conn.mode() == McConnection.STATELESS) || (this.conn.mode() == McConnection.WEBCONNECTION))
            {
                this.saveSearchStatus();
            }
        }
    }
}
