/*
 * Lists TBL_MESAEX rows with ESTADO 'C' and FECHA between two instants, but only for a session
 * holding a user_name attribute. desde and hasta arrive as epoch milliseconds and are formatted as
 * US English dd-MMM-yyyy text for the BETWEEN clause. The rows are converted to JSON through
 * ResultSetJson and the shared Gson. A missing session, a session without user_name, or an
 * SQLException each produce a Result=ERROR object with a Message.
 */
package webapps.ajax1.servlets;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import webapps.ajax1.model.FBCon;
import webapps.ajax1.model.ResultSetJson;

@WebServlet(name = "SessionDatesServlet", urlPatterns = {"/mesas"})
public class SessionDatesServlet extends HttpServlet {
    
    // Static connection and serializer shared by all requests. This Gson has no Date adapter
    // registered, so any dates in the result use Gson's default form.
    private static FBCon fb1 = FBCon.getFBCon(1);
    private static Gson gson = new Gson();
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        response.setContentType("application/json");
        
        PrintWriter out = response.getWriter();
        Map<String,String> map = new HashMap<>();
        
        // getSession(false) does not create a session, so a first-time caller falls to the last
        // else.
        HttpSession session = request.getSession(false);
        if( session != null ) {
            // Only the presence of user_name is checked; its value is not inspected.
            if( session.getAttribute("user_name") != null ) {
                // A missing or non-numeric desde or hasta throws NumberFormatException, which is
                // not caught here because the catch below covers only SQLException.
                Date desde = new Date(new Long(request.getParameter("desde")));
                Date hasta = new Date(new Long(request.getParameter("hasta")));
                // The dd/MM/yyyy strings are used only in the log line below.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                // Locale.US keeps the month abbreviations in English whatever the server locale
                // is. Time of day is dropped, so both bounds are whole days and the day of hasta
                // is included.
                SimpleDateFormat sdff = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                String sdesde = sdf.format(desde);
                String shasta = sdf.format(hasta);
                String sfdesde = sdff.format(desde);
                String sfhasta = sdff.format(hasta);
                
                System.out.println("Servlet SessionDatesServlet recibe desde=" + sdesde + " hasta=" + shasta);
                try {
                    ResultSet rs = fb1.getResultSet("SELECT IDM,FECHA,CODIGOM FROM TBL_MESAEX WHERE ESTADO = 'C' AND FECHA BETWEEN '"+sfdesde+"' AND '"+sfhasta+"'");
                    String json = gson.toJson(ResultSetJson.toJson(rs));
                    // Closed after conversion and before the reply is written.
                    fb1.close(rs);
                    System.out.println("SessionDatesServlet json="+json+"=");
                    out.write(json);
                }
                catch(SQLException sqle ) {
                    map.put("Result", "ERROR");
                    // The driver's message is returned to the client as the error text.
                    map.put("Message", sqle.getMessage());
                    out.write(gson.toJson(map));
                }
            }
            else {
                map.put("Result", "ERROR");
                map.put("Message", "Usuario no autenticado!, session erronea!");
                out.write(gson.toJson(map));
            }
        }
        else {
            map.put("Result", "ERROR");
            map.put("Message", "Usuario no autenticado!");
            out.write(gson.toJson(map));
        }
        
        // Closes the writer once, after whichever reply was written.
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
