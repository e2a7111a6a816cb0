package obbebex.client;

import java.io.IOException;
import java.util.Vector;

/**
 * Adds nothing to McConnection. Every constructor passes its arguments through unchanged, so
 * connection setup and IOException behaviour are McConnection's. Constructors without a mode leave
 * the choice to the superclass.
 */
public class NcConnection extends McConnection
{
    /** Creates a connection to a single pool by name.
        @param host the host name
        @param poolname the pool name
        @param appname the application/user name
        @throws java.io.IOException with connection error details
     */
    public NcConnection(String host, String poolname, String appname) throws IOException
    {
        super(host, poolname, appname);
    }

    /** Creates a connection to a single pool by name in the given mode.
        @param host the host name
        @param poolname the pool name
        @param appname the application/user name
        @param mode the connection mode
        @throws java.io.IOException with connection error details
     */
    public NcConnection(String host, String poolname, String appname, int mode) throws IOException
    {
        super(host, poolname, appname, mode);
    }

    /** Creates a connection to multiple pools by names.
        @param host the host name
        @param poolnames an array containing pool names
        @param appname the application/user name
        @throws java.io.IOException with connection error details
     */
    public NcConnection(String host, String[] poolnames, String appname) throws IOException
    {
        super(host, poolnames, appname);
    }

    /** Creates a connection to multiple pools by names.
        @param host the host name
        @param poolnames a vector containing pool names
        @param appname the application/user name
        @throws java.io.IOException with connection error details
     */
    public NcConnection(String host, Vector poolnames, String appname) throws IOException
    {
        // The raw Vector is handed on as given, with no check here that its elements are pool name
        // strings.
        super(host, poolnames, appname);
    }
}
