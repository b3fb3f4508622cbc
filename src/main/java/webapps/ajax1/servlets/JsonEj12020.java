/*
 * Serves list, delete, insert and update requests for the TEST table over connection 0, choosing
 * the operation by how the lower-cased request URI ends. Listing turns the query result into JSON
 * through ResultSetJson. The write operations use parameterized statements that commit immediately
 * and reply with a small OK object. Dates arrive from the client as dd/MM/yyyy, go into SQL as
 * DD-MON-YYYY text and return as /Date(ms)/ strings. An SQLException from any of these paths is
 * answered with a JTableData error object instead of the normal reply.
 */
package webapps.ajax1.servlets;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import webapps.ajax1.entities.Test;
import webapps.ajax1.model.DateJsonAdapter;
import webapps.ajax1.model.FBCon;
import webapps.ajax1.model.JTableData;
import webapps.ajax1.model.ResultSetJson;

@WebServlet(name = "JsonEj12020", urlPatterns = {"/JsonEj12020","/JsonEj12020del","/JsonEj12020ins","/JsonEj12020upd"})
public class JsonEj12020 extends HttpServlet {
    // Resolved at class initialisation, so the first FBCon must be open before this servlet is
    // loaded.
    private static FBCon fb0=FBCon.getFBCon(0);
    private static final GsonBuilder gsonBuilder = new GsonBuilder(); 
    private static Gson cgson;
    static {
        // Both date classes share the same stateless adapter, so either kind serializes as
        // /Date(ms)/.
        gsonBuilder.registerTypeAdapter(java.util.Date.class, new DateJsonAdapter());
        gsonBuilder.registerTypeAdapter(java.sql.Date.class, new DateJsonAdapter());
        cgson=gsonBuilder.create();
    }

    // Runs a parameterized update on fb0 and commits it
    private static int executeUpdate(String sql, Object... params) throws SQLException {
        // Parameters bind in order to placeholders 1..n through setObject; the statement is closed
        // even when the update throws, and the commit happens only on success.
        PreparedStatement ps=fb0.getConnection().prepareStatement(sql);
        try {
            for (int i=0;i<params.length;i++) {
                ps.setObject(i+1, params[i]);
            }
            int n=ps.executeUpdate();
            fb0.getConnection().commit();
            return n;
        } finally {
            fb0.close(ps);
        }
    }
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        try {
        // The suffixes differ, so a URI ending in /jsonej12020 cannot also end in del, ins or upd,
        // and at most one of the four blocks runs.
        if (request.getRequestURI().toLowerCase().endsWith("/jsonej12020")) {
            String descr=request.getParameter("descr");
            if (descr!=null) {
               descr=descr.trim();
            } else {
                descr="";
            }
            
            // The alias makes descripcion the JSON key of each listed row, the same name the
            // insert and update requests send their text under.
            StringBuffer bsql=new StringBuffer("SELECT id,descr as \"descripcion\",fecha FROM TEST ");
            
            if (descr.length()>0) {
                bsql.append(" WHERE descr LIKE ? ");
            }
            bsql.append(" ORDER BY descr ASC");

            
            String sql=bsql.toString();
            
            PreparedStatement ps=fb0.getConnection().prepareStatement(sql);
            if (descr.length()>0) {
                // Wildcards on both sides make this a substring match: descr=ab matches a row
                // whose descr is xaby.
                ps.setString(1, "%" + descr + "%");
            }
            ResultSet rs=ps.executeQuery();
            String json=cgson.toJson(ResultSetJson.toJson(rs));
            // close(ResultSet) also closes the PreparedStatement behind it.
            fb0.close(rs);

            System.out.println("JsonEj12020 json="+json+"=");
            out.write(json);
        }
        
        if (request.getRequestURI().toLowerCase().endsWith("/jsonej12020del")) {
            String sid=request.getParameter("id");
            if (sid!=null) {
                executeUpdate("DELETE FROM TEST WHERE ID = ?", sid);
                out.write("{\"Result\":\"OK\"}");
            } else {
                out.write("{\"Result\":\"ERROR\",\"Message\":\"No Recibi parametro ID para delete!\"}");
            }
        }
        if (request.getRequestURI().toLowerCase().endsWith("/jsonej12020ins")) {
            String sdescr=request.getParameter("descripcion");
            String sfecha=request.getParameter("fecha");
            
            // Starts at 1, so an empty table, where MAX(ID) is NULL and getInt returns 0, gets the
            // first id.
            int id=1;
            // one insert at a time, so two requests never take the same MAX+1
            synchronized (fb0) {
                ResultSet rs=fb0.getResultSet("SELECT MAX(ID) AS NID FROM TEST");
                if (rs.next()) {
                    // The next id is the maximum plus one: with ids 3 and 7 present, the new row
                    // gets 8.
                    if (rs.getInt("nid")>0) {
                        id=rs.getInt("nid")+1;
                    }
                }
                fb0.close(rs);
            
                String sfechaSQL=fb0.fechaSQL(sfecha);
                System.out.println("JsonEj12020: sid="+id+" sdescr="+sdescr+" sfecha="+sfecha+" sqlFecha="+sfechaSQL);
                
                // the date text (DD-MON-YYYY) is converted to DATE by the server
                executeUpdate("INSERT INTO TEST(ID,DESCR,FECHA) VALUES(?,?,CAST(CAST(? AS VARCHAR(32)) AS DATE))", id, sdescr, sfechaSQL);
            }
            
            // The reply date is parsed again from the client's dd/MM/yyyy text; if parsing fails,
            // the current time is sent back, while the stored value still comes from fechaSQL.
            SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
            Date d=new Date();
            try {
                d=sdf.parse(sfecha);
            } catch (ParseException pe) {
                System.err.println("JsonEj12020 Insert Error parsing Fecha "+sfecha+" con formato dd/MM/yyyy");
            }
            
            // The Record echoes the inserted row with the same keys and /Date(ms)/ form as a
            // listed row.
            String sout="{\"Result\":\"OK\",\"Record\": {\"id\":"+id+",\"descripcion\":"+cgson.toJson(sdescr)+",\"fecha\":\"/Date(" + d.getTime() + ")/\"}}";
            System.out.println("JsonEj12020 Insert out="+sout);
            out.write(sout);
        }
        
        if (request.getRequestURI().toLowerCase().endsWith("/jsonej12020upd")) {
            String sid=request.getParameter("id");
            String sdescr=request.getParameter("descripcion");
            String sfecha=request.getParameter("fecha");

            // Uses the same date conversion as insert; the id text from the request is bound last
            // to match the WHERE placeholder.
            String sfechaSQL=fb0.fechaSQL(sfecha);
            System.out.println("JsonEj12020: upd sid="+sid+" sdescr="+sdescr+" sfecha="+sfecha+" sqlFecha="+sfechaSQL);
            executeUpdate("UPDATE TEST SET DESCR = ?, FECHA = CAST(CAST(? AS VARCHAR(32)) AS DATE) WHERE ID = ?", sdescr, sfechaSQL, sid);
            out.write("{\"Result\":\"OK\"}");
        }
        
        } catch (SQLException e) {
            System.err.println("Error sql: "+e.getMessage());
            // An SQL failure in any block above ends here, and the reply becomes a JTableData
            // built from ERROR and the driver's message, serialized with the date-aware Gson.
            JTableData<Test> jtd=new JTableData<Test>("ERROR","SQL ERROR "+e.getMessage());
            String json=cgson.toJson(jtd);
            System.out.println("JsonEj12020 SQL ERROR="+json+"=");
            out.write(json);
        } finally {
            // Closes the writer whether or not an SQL error occurred.
            out.close();
        }
        System.out.println("JsonEj12020 FIN!!");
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

    public String getServletInfo() {
        return "Short description";
    }
}
