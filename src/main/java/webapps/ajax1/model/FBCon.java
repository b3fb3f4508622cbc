/*
 * Wraps one JDBC connection to a Firebird database and keeps every successfully opened wrapper in
 * a static list, so servlets can fetch a shared connection by its position in creation order. The
 * constructor loads the driver and connects with auto-commit off, and only then appends itself to
 * the list. The helper methods run queries and updates on that connection, and each update is
 * committed immediately. A ResultSet from getResultSet belongs to the caller, who releases it with
 * close(ResultSet), which also closes the statement behind it.
 */
package webapps.ajax1.model;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FBCon {
    private Driver d=null;
    private Connection c=null;
    
    /**
     * A connection's index is its position among successful constructions: the first FBCon built
     * is 0, the second is 1. A failed construction is never added, which shifts the index of every
     * later connection.
     */
    private static List<FBCon> lst=new ArrayList<FBCon>();

    
    public FBCon(String db,String user,String pwd,String rol) {
        try {
            // A missing driver class is only logged; the getDriver call below then fails with
            // SQLException, which the catch turns into IllegalStateException.
            Class.forName("org.firebirdsql.jdbc.FBDriver");
            System.out.println("FBCon: FBDriver cargado!");
        } catch (ClassNotFoundException e) {
            System.err.println("FBCon: Firebird JCA-JDBC driver not found in class path");
            System.err.println(e.getMessage());
        }
        
        try {
            System.out.println("FBCon: Me conecto!");
            String databaseURL = "jdbc:firebirdsql:native:"+db;
            d=DriverManager.getDriver(databaseURL);
            System.out.println("FBCon: Firebird JCA-JDBC driver version " +
                    d.getMajorVersion() + "." + d.getMinorVersion() + 
                    " registered with driver manager.");

            Properties connp = new Properties();
            connp.put("user", user);
            connp.put("password", pwd);
            connp.put("role", rol);
            
            // Asks the server to use UTF8 as the connection character set.
            connp.put("lc_ctype","UTF8");
            c = d.connect(databaseURL, connp);
            System.out.println("FBCon:"+databaseURL);
            System.out.println("FBCon: Connection established.");

            // With auto-commit off, each change stays pending until commit;
            // executeQuery(Statement,String) commits after every update.
            c.setAutoCommit(false);
            System.out.println("FBCon: Auto-commit is disabled.");
            
            lst.add(this);
        }
        catch (SQLException e) {
            // Logs every exception in the chain, then wraps the first one in
            // IllegalStateException, so a failed construction never reaches the list.
            SQLException primera=e;
            do {
                System.err.println("FBCon: Error sql: " + e.getMessage());
                e = e.getNextException();
            } while (e != null);            
            throw new IllegalStateException("FBCon: no se pudo conectar a "+db+": "+primera.getMessage(), primera);
        }
    }

    public Connection getConnection() {
        return this.c;
    }

    /**
     * lst.get throws IndexOutOfBoundsException when n is not a valid index, so the connections
     * must be created before they are looked up by number.
     */
    public static FBCon getFBCon(int n) {
        FBCon f=lst.get(n);
        if (f!=null) {
            return f;
        }
        return null;
    }
    
    public static Connection getConnection(int n) {
        FBCon f=lst.get(n);
        if (f!=null) {
            return f.getConnection();
        }
        return null;
    }
    
    /**
     * The statement is closed here only when the query fails; on success it stays open with the
     * ResultSet until close(ResultSet) releases both.
     */
    public ResultSet getResultSet(String query) throws SQLException {
        Statement ss = getConnection().createStatement();
        try {
            ResultSet rs = ss.executeQuery(query);
            return rs;
        } catch (SQLException e) {
            close(ss);
            throw e;
        }
    }

    /**
     * Runs the text through executeUpdate, so it suits INSERT, UPDATE or DELETE and returns the
     * affected row count; the statement is closed whether or not the update throws.
     */
    public int executeQuery(String query) throws SQLException {
        Statement st=getConnection().createStatement();
        try {
            return executeQuery(st,query);
        } finally {
            close(st);
        }
    }
    
    /**
     * Commits right after the update, so each call is its own transaction on the shared
     * connection.
     */
    public int executeQuery(Statement st,String query) throws SQLException {
        int n=st.executeUpdate(query);
        getConnection().commit();
        return n;
    }

    public void close(Statement ss) {
        try {
            ss.close();
        } catch (SQLException e) {
            System.err.println("FBCon.close(Statement): Error sql: " + e.getMessage());
        }
    }
    public void close(ResultSet rs) {
        try {
            // The statement is read before rs.close() because JDBC lets getStatement throw on a
            // closed ResultSet.
            Statement ss=rs.getStatement();
            rs.close();
            ss.close();
        } catch (SQLException e) {
            System.err.println("FBCon.close(ResultSet): Error sql: " + e.getMessage());
        }
    }

    public void close() {
        try {
            c.close();
        } catch (SQLException e) {
            System.err.println("FBCon.close(): Error sql: " + e.getMessage());
        }
    }

    /**
     * Closes each registered connection but leaves it in the list, so later lookups still return
     * the closed wrappers.
     */
    public static void closeAll() {
        for (FBCon f:lst) {
            f.close();
        }
    }

    
    
    /**
     * Turns dd/MM/yyyy text into the DD-MON-YYYY form that JsonEj12020 casts to DATE in SQL. The
     * month digits at positions 3-4 index smes, so 02 picks FEB, and the day and the year from
     * position 6 onward are joined around it with hyphens. Any separator characters are accepted.
     * The month must be 01 to 12, because 00 selects the null slot and larger values fall outside
     * the array.
     */
    public String fechaSQL(String fechaDD_MM_YYYY) {
        System.out.println("FBCon fechaSQL("+fechaDD_MM_YYYY+") mes="+fechaDD_MM_YYYY.substring(3,5));
        int mes=new Integer(fechaDD_MM_YYYY.substring(3,5));
        final String [] smes={null,"JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"};
        String sret=fechaDD_MM_YYYY.substring(0,2)+"-"+smes[mes]+"-"+fechaDD_MM_YYYY.substring(6);
        return sret;
    }
    
    
}
