/*
 * Runs the SQL text from the "query" request parameter on the connection returned by
 * FBCon.getFBCon(1). It writes each row back as a JSON array of objects keyed by lower-cased
 * column labels. GET and POST both go through processRequest. Every value is read as a string and
 * encoded with Gson, so numbers and dates come out as JSON strings and SQL nulls as null. An
 * SQLException produces the body "[]".
 */
package webapps.ajax1.servlets;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import webapps.ajax1.model.FBCon;

@WebServlet(name = "JsonQueryServlet", urlPatterns = {"/query"})
public class JsonQueryServlet extends HttpServlet {
    
    // Created once when the class loads and shared by every request to this servlet.
    private static FBCon fb1 = FBCon.getFBCon(1);
    private static final Gson gson = new Gson();

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        
	response.setContentType("text/html");
        String query = request.getParameter("query");
        System.out.println("Servlet JsonQueryServlet recibe query=" + query);
        PrintWriter out = response.getWriter();
        ResultSet rs = null;
        try {
            rs = fb1.getResultSet(query);
            ResultSetMetaData rsmd = rs.getMetaData();
            int nc = rsmd.getColumnCount();
            String[] colNames = new String[nc];
            // JDBC columns are 1-based, so label i goes into slot i-1. Lower-casing turns a label
            // such as ID into the key "id", and getString(cn) later looks the column up by that
            // lower-cased label.
            for( int i=1; i<=nc; ++i ) colNames[i-1] = rsmd.getColumnLabel(i).toLowerCase();
            StringBuilder sb = new StringBuilder( "[" );
            // pase0 puts a comma before every row except the first, so two rows give [{...},{...}]
            // and no rows give [].
            boolean pase0 = false;
            while( rs.next() ) {
                if( pase0 ) sb.append(",");
                sb.append("{");
                // pase does the same for the fields inside one row object.
                boolean pase = false;
                for( String cn: colNames ) {
                    if( pase ) sb.append(",");
                    // Gson quotes and escapes the value and turns an SQL null into null; a column
                    // "id" holding 7 yields "id":"7".
                    sb.append("\"" + cn + "\":" + gson.toJson(rs.getString(cn)));
                    pase = true;
                }
                sb.append("}");
                pase0 = true;
            }
            sb.append("]");
            System.out.println("JsonQueryServlet result=" + sb.toString() + "=");
            // The whole array is built before anything is written, so an SQLException in the
            // middle of the loop sends only the "[]" from the catch and no partial array.
            out.write( sb.toString() );
        }
        catch (SQLException e) {
            System.out.println("JsonQueryServlet SQL ERROR=" + e.getMessage() + "=");
            out.write("[]" );
        }
        finally {
            // Runs after both success and failure; rs is still null when getResultSet itself
            // threw.
            if( rs != null ) fb1.close(rs);
            out.close();
        }
        
        System.out.println("JsonQueryServlet FIN!!" );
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
        return "JsonQueryServlet, servlet generico para consulta b.d., devuelve json";
    }

}
