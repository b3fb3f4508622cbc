/*
 * Provides JSON list, insert, delete and update endpoints for the TEST table, selected by the
 * lower-cased suffix of the request URI in an else-if chain. Every reply is serialized by one Gson
 * instance, built in the static block with DateJsonAdapter registered for both java.util.Date and
 * java.sql.Date. Replies are wrapped in JTableData with status OK or ERROR. SQL and number-format
 * errors from any branch fall to one outer catch, while a date ParseException is caught inside
 * insert and update. tipoOperacion records the branch (4 list, 1 insert, 2 delete, 3 update, 0
 * otherwise) and is used only in the final log line.
 */
package webapps.ajax1.servlets;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import webapps.ajax1.entities.Test;
import webapps.ajax1.model.DateJsonAdapter;
import webapps.ajax1.model.FBCon;
import webapps.ajax1.model.JTableData;
import webapps.ajax1.model.ResultSetJson;

@WebServlet(name = "JsonTestServlet", urlPatterns = {
        "/listTest",
        "/insertTest",
        "/deleteTest",
        "/updateTest"} )
public class JsonTestServlet extends HttpServlet {

    // Static connection shared by all requests to this servlet.
    private static FBCon fb0 = FBCon.getFBCon(0);

    private final static GsonBuilder gsonBuilder = new GsonBuilder();
    // Assigned in the static block below, which is why it is not final.
    private static Gson cgson;
    
    static {
        // registerTypeAdapter matches the exact type, so java.sql.Date values from JDBC need their
        // own registration to use the same adapter.
        gsonBuilder.registerTypeAdapter(Date.class, new DateJsonAdapter());
        gsonBuilder.registerTypeAdapter(java.sql.Date.class, new DateJsonAdapter());
        cgson = gsonBuilder.create();
    }
    
    // Doubles single quotes so the value can sit inside an SQL string literal
    private static String escapeSql(String s) {
        // Null passes through as null.
        return s == null ? null : s.replace("'", "''");
    }
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
	response.setContentType("application/json");
        int tipoOperacion=0;
        PrintWriter out = response.getWriter();
        try {

            if( request.getRequestURI().toLowerCase().endsWith("/listtest") ) {
                tipoOperacion = 4;
                // Rows come back ordered by ID, and the DESCR column is labelled DESCRIPCION in
                // the result passed to ResultSetJson.
                ResultSet rs = fb0.getResultSet("SELECT ID,DESCR as \"DESCRIPCION\",FECHA FROM TEST ORDER BY ID ASC" );
                String json = cgson.toJson( ResultSetJson.toJson(rs) );
                fb0.close(rs);
                System.out.println("JsonTestServlet list="+json+"=");
                out.write(json);
            }
            else if( request.getRequestURI().toLowerCase().endsWith("/inserttest") ) {
                tipoOperacion = 1;
                System.out.println( "JsonTestServlet: fecha=" + request.getParameter("fecha") );
                // Parses day/month/year text; sdff then writes the date as day, US English month
                // abbreviation and four-digit year for the SQL literal.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", request.getLocale());
                SimpleDateFormat sdff = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                try {
                    // Malformed text raises ParseException and is answered below. A missing fecha
                    // is not a ParseException, so it leaves both catch blocks of this method.
                    Date d = sdf.parse( request.getParameter("fecha") );
                    String sffecha = sdff.format(d);
                    // A non-numeric id throws NumberFormatException from new Integer, which the
                    // outer catch reports as an SQL ERROR.
                    Test newtest = new Test(
                            new Integer( request.getParameter("id")).intValue(),
                            request.getParameter("descripcion"),
                            d);
                    // The client-supplied id is used as is; only the description is quoted with
                    // escapeSql.
                    fb0.executeQuery( "INSERT INTO TEST VALUES(" + newtest.getId() + ",'"+escapeSql(newtest.getDescripcion())+"','"+sffecha+"')" );
                    // The OK reply echoes the Test that was just inserted.
                    JTableData<Test> jtd = new JTableData<>("OK", newtest );
                    String json = cgson.toJson(jtd);
                    System.out.println("JsonTestServlet insert="+json+"=");
                    out.write(json);
                }catch( ParseException pe ) {
                    // The error message repeats the raw fecha text and the parser's own message.
                    JTableData<Test> jtd = new JTableData<>("ERROR", "PARSE ERROR de ["+request.getParameter("fecha")+"] " + pe.getMessage() );
                    String json = cgson.toJson(jtd);
                    System.out.println("JsonTestServlet PARSE ERROR="+json+"="+pe.getMessage());
                    out.write(json);
                }
            }
            else if( request.getRequestURI().toLowerCase().endsWith("/deletetest") ) {
                tipoOperacion = 2;
                String sid = request.getParameter("id");
                // The result of executeQuery is not checked, so an id that matches no row still
                // gets an OK reply.
                fb0.executeQuery( "DELETE FROM TEST WHERE ID="+new Integer(sid).intValue() );
                JTableData<Test> jtd = new JTableData<>("OK");
                String json = cgson.toJson(jtd);
                System.out.println("JsonTestServlet delete="+json+"=");
                out.write(json);
            }
            else if( request.getRequestURI().toLowerCase().endsWith("/updatetest") ) {
                tipoOperacion = 3;
                System.out.println( "JsonTestServlet:updatetest: fecha=" + request.getParameter("fecha") );
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", request.getLocale());
                SimpleDateFormat sdff = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                try {
                    Date d = sdf.parse( request.getParameter("fecha") );
                    String sffecha = sdff.format(d);
                    Test newtest = new Test(
                            new Integer( request.getParameter("id")).intValue(),
                            request.getParameter("descripcion"),
                            d);
                    // The update reply is OK without inspecting how many rows changed.
                    fb0.executeQuery( "UPDATE TEST SET DESCR='"+escapeSql(newtest.getDescripcion())+"',FECHA='" + sffecha + "' WHERE ID = "+ newtest.getId() );
                    JTableData<Test> jtd = new JTableData<>("OK");
                    String json = cgson.toJson(jtd);
                    System.out.println("JsonTestServlet update="+json+"=");
                    out.write(json);
                }catch( ParseException pe ) {
                    JTableData<Test> jtd = new JTableData<>("ERROR", "PARSE ERROR de ["+request.getParameter("fecha")+"] " + pe.getMessage() );
                    String json = cgson.toJson(jtd);
                    System.out.println("JsonTestServlet:updatetest: PARSE ERROR="+json+"="+pe.getMessage());
                    out.write(json);
                }
            }
            else {
                // Any other URI gets an ERROR reply.
                JTableData<Test> jtd = new JTableData<>("ERROR", "URL no implementada!" );
                String json = cgson.toJson(jtd);
                System.out.println("JsonTestServlet uri??="+json+"=");
                out.write(json);
            }
        }   
        catch(SQLException | NumberFormatException e) {
            System.err.println("Error sql: " + e.getMessage());
            JTableData<Test> jtd = new JTableData<>("ERROR", "SQL ERROR " + e.getMessage() );
            String json = cgson.toJson(jtd);
            System.out.println("JsonTestServlet SQL ERROR="+json+"=");
            out.write(json);
        }
        finally { 
            // Closes the writer on every path, including after the catch has written its reply.
            out.close();
        }
        System.out.println("JsonTestServlet FIN!! to="+tipoOperacion+" uri={"+request.getRequestURI() +"}" );
    }

    // Reads the whole request body one byte at a time and maps each byte to the char with the same
    // value in the range 0 to 255. An IOException stops reading and returns whatever text was
    // collected so far.
    private String getStringFromRequest(HttpServletRequest request) {
        StringBuilder sb = new StringBuilder();
        try {
            ServletInputStream inputStream = request.getInputStream();
            int d;
            while( (d = inputStream.read() ) != -1 ) {
                sb.append((char) d );
            }
        }
        catch( IOException e) {
        }
        System.out.println("JsonTestServlet getStringFromRequest="+sb.toString());
        return sb.toString();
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
