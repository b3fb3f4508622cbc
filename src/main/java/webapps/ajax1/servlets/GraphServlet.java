/*
 * Answers /graph requests with a chart description. For name=alumnos_x_carrera it counts
 * TBL_ALUMNO rows per plan description on connection 1 and lists them as column data points; any
 * other name yields an empty point list. The text is built by hand as an object literal with
 * unquoted keys, so it is not strict JSON.
 */
package webapps.ajax1.servlets;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import webapps.ajax1.model.FBCon;

@WebServlet(name = "GraphServlet", urlPatterns = {"/graph"})
public class GraphServlet extends HttpServlet {
    // Looked up when the class is initialised, so connection 1 must already exist in FBCon's list
    // by then.
    private static FBCon fb1=FBCon.getFBCon(1);
    private static final Gson gson=new Gson();
    
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setCharacterEncoding("UTF8");
        response.setContentType("application/json");
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        String graphName=request.getParameter("name");
        // The opening and closing parts are always written, so an unknown name or a failed query
        // still yields {type:"column",dataPoints:[]}.
        StringBuffer js=new StringBuffer("{type:\"column\",dataPoints:[");

        if ("alumnos_x_carrera".equalsIgnoreCase(graphName)) {
            ResultSet rs=null;
            try {
                rs=fb1.getResultSet("SELECT P.SDESCR AS DESCR,COUNT(A.LEGAJOA) AS CNT FROM TBL_ALUMNO A INNER JOIN TBL_PLANE P ON A.IDPLAN = P.CODIGO GROUP BY P.SDESCR");
                // The flag puts a comma before every point except the first.
                boolean pasoPrimeraFila=false;
                while (rs.next()) {
                    if (pasoPrimeraFila) {
                        js.append(",");
                    }
                    if (!pasoPrimeraFila) {
                        pasoPrimeraFila=true;
                    }
                    // Gson quotes and escapes the description, while the count is written bare as
                    // a number; a row with count 12 gives {y:12,label:"..."}.
                    js.append("{y:"+rs.getString("CNT")+",label:"+gson.toJson(rs.getString("DESCR"))+"}");
                    
                }
            } catch (SQLException e) {
            } finally {
                // Closes both the ResultSet and its statement; when the query fails, getResultSet
                // has already closed its statement and rs stays null.
                if (rs!=null) fb1.close(rs);
            }
        }
        js.append("]}");
        out.print(js.toString());
        System.out.println("graph servlet json="+js.toString()+"=");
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

    public String getServletInfo() {
        return "Short description";
    }
}
