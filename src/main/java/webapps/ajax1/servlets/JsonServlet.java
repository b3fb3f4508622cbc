package webapps.ajax1.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.gson.Gson;

import webapps.ajax1.model.FBCon;

@WebServlet(name = "JsonServlet", urlPatterns = {"/JsonServlet", "/JsonServletDelete", "/JsonServletUpdate", "/JsonServletDates"} )
public class JsonServlet extends HttpServlet {

    // Static connections shared across requests: fb0 serves the TEST branches and fb1 serves the
    // TBL_MESAEX query.
    private static FBCon fb0 = FBCon.getFBCon(0);
    private static FBCon fb1 = FBCon.getFBCon(1);
    
    // Doubles single quotes so the value can sit inside an SQL string literal
    private static String escapeSql(String s) {
        // Null passes through as null, so when it is concatenated between quotes the SQL receives
        // the text 'null'.
        return s == null ? null : s.replace("'", "''");
    }
    
    // Escapes the HTML special characters of a value written into the page
    private static String escapeHtml(String s) {
        // & is replaced first so that the entities added by the later replacements are not escaped
        // again; for example, <a&b> becomes &lt;a&amp;b&gt;.
        return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
	response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        
        // The branches are separate if statements, not else-if. The four mapped suffixes differ,
        // and "/jsonservlet" does not match "/jsonservletdelete", so only one branch runs for a
        // given URI.
        if( request.getRequestURI().toLowerCase().endsWith("/jsonservlet") ) {
            String descripcion = request.getParameter("descr");
            System.out.println("Servlet JsonServlet recibe descr=" + descripcion);
            ResultSet rs = null;
            try { 
                // Holding the lock on fb0 makes reading MAX(ID)+1 and inserting with it a single
                // step for every thread of this servlet. Two concurrent inserts here therefore
                // cannot pick the same id, but the lock only orders code that also synchronizes on
                // this object.
                synchronized (fb0) {
                    // COALESCE turns the null MAX of an empty table into 0, so the first id is 1;
                    // with ids 1 to 5 present the next id is 6.
                    rs = fb0.getResultSet("SELECT COALESCE( MAX(ID), 0)+1 FROM TEST");
                    rs.next();
                    int nid = rs.getInt(1);
                    // The string 'TODAY' is passed as the FECHA value and left to the database to
                    // interpret.
                    fb0.executeQuery(rs.getStatement(), "INSERT INTO TEST VALUES(" + nid + ",'" + escapeSql(descripcion) + "','TODAY')" );
                    out.println("<b>"+escapeHtml(descripcion)+"</b> insertado Ok!");
                }
            }
            catch(SQLException e) {
                System.err.println("Error sql: " + e.getMessage());
                out.println("<b>"+escapeHtml(descripcion)+"</b> ERROR! " + escapeHtml(e.getMessage()));
            }
            finally {
                // Closes the max-id result set on both the success path and the error path.
                if( rs != null ) fb0.close(rs);
            }
        }

        if( request.getRequestURI().toLowerCase().endsWith("/jsonservletdelete") ) {
            String id = request.getParameter("id");
            System.out.println("Servlet JsonServlet recibe id=" + id);
            try { 
                // parseInt makes the id numeric before it goes into the SQL. A null or non-numeric
                // id throws NumberFormatException, which is reported by the same catch as SQL
                // errors.
                fb0.executeQuery("DELETE FROM TEST WHERE ID = "+ Integer.parseInt(id) );
                out.println("<b>"+id+"</b> borrado Ok!");
            }
            catch(SQLException | NumberFormatException e) {
                System.err.println("Error sql: " + e.getMessage());
                out.println("<b>"+escapeHtml(id)+"</b> ERROR! " + escapeHtml(e.getMessage()));
            }
        }

        if( request.getRequestURI().toLowerCase().endsWith("/jsonservletupdate") ) {
            String id    = request.getParameter("id");
            String descr = request.getParameter("descr");
            String sfecha= request.getParameter("fecha");
            
            // The input is day/month/year. The output uses English month abbreviations through
            // Locale.US and a two-digit year, so month 3 is written as Mar whatever the server
            // locale is.
            SimpleDateFormat sdfin = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat sdfout = new SimpleDateFormat("dd-MMM-yy", Locale.US);
            Date fecha=null;
            try {
                // A missing fecha makes parse throw and malformed text makes it fail; the empty
                // catch swallows both, leaving fecha null. Parsing is lenient by default, so
                // out-of-range fields roll over instead of failing.
                fecha = sdfin.parse(sfecha);
            }catch(Exception e) { }
            String strFecha=null;
            // With no usable fecha the row gets the current date.
            if( fecha == null ) strFecha = sdfout.format(new Date()); //TODAY
            else                strFecha = sdfout.format(fecha);
            
            System.out.println("Servlet JsonServlet recibe id=" + id + " descr=" + descr + " fecha="+sfecha );
            System.out.println("Servlet JsonServlet strFecha=" + strFecha );
            
            int rows = 0;
            try {
                rows = fb0.executeQuery("UPDATE TEST SET DESCR='"+ escapeSql(descr) +"',FECHA='" + strFecha + "' WHERE ID = "+ Integer.parseInt(id) );
                // Exactly one affected row counts as found; 0 is reported as not found.
                if( rows == 1 ) out.println( "<b>" + id + "</b> actualizado Ok!");
                else            out.println( "<b>" + id + "</b>  no encontrado!" );
            }
            catch(SQLException | NumberFormatException e) {
                System.err.println("Error sql: " + e.getMessage());
                out.println("<b>"+escapeHtml(id)+"</b> ERROR! " + escapeHtml(e.getMessage()));
            }
        }
        
        if( request.getRequestURI().toLowerCase().endsWith("/jsonservletdates") ) {
            // desde and hasta are epoch milliseconds. A missing or non-numeric value throws
            // NumberFormatException, which this branch does not catch.
            Date desde = new Date(new Long(request.getParameter("desde")));
            Date hasta = new Date(new Long(request.getParameter("hasta")));
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            // Produces day, US English month abbreviation and four-digit year for the BETWEEN
            // literals. Time of day is dropped, and both bounds are inclusive.
            SimpleDateFormat sdff = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
            String sdesde = sdf.format(desde);
            String shasta = sdf.format(hasta);
            String sfdesde = sdff.format(desde);
            String sfhasta = sdff.format(hasta);
            Calendar cdesde = Calendar.getInstance();
            Calendar chasta = Calendar.getInstance();
            cdesde.setTime(desde);
            chasta.setTime(hasta);
            
            System.out.println("Servlet JsonServlet recibe desde=" + sdesde + " hasta=" + shasta);
            StringBuffer sb = new StringBuffer();
            ResultSet rs = null;
            try { 
                rs = fb1.getResultSet("SELECT IDM,FECHA,CODIGOM FROM TBL_MESAEX WHERE ESTADO = 'C' AND FECHA BETWEEN '"+sfdesde+"' AND '"+sfhasta+"'" );
                // The reply has the shape {"Result":"OK","Records":[...]}, with a comma inserted
                // before every record except the first.
                sb.append("{\"Result\":\"OK\",\"Records\":[");
                boolean firstr = true;
                while( rs.next() ) {
                    if( ! firstr ) sb.append(",");
                    else           firstr = false;
                    sb.append("{");
                    sb.append("\"idm\":" + rs.getInt("idm"));
                    // Inside JSON, \/ decodes to /, so a reader sees the string /Date(ms)/, where
                    // ms is the FECHA value as epoch milliseconds.
                    sb.append(",\"fecha\":\"\\/Date(" + rs.getDate("fecha").getTime() + ")\\/\"" );
                    sb.append(",\"codigom\":"+rs.getInt("codigom"));
                    sb.append("}");
                }
                sb.append("]}");
            }
            catch(SQLException e) {
                System.err.println("Error sql: " + e.getMessage());
                // Clears any partly built Records text so that the client gets only the error
                // object.
                sb.delete(0, sb.length());
                // Gson quotes and escapes the driver message so that it stays a valid JSON string.
                sb.append("{\"Result\":\"ERROR\",\"Message\":" + new Gson().toJson(e.getMessage()) + "}");
            }
            finally {
                if( rs != null ) fb1.close(rs);
            }
            System.out.println("Servlet JsonServlet devuelve:" );
            System.out.println(sb.toString() );
            out.print(sb.toString());
        }
        
        // Closes the writer once, whichever branch ran.
        out.close();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }

}
