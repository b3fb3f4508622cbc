/*
 * Returns chosen attributes of the caller's existing HTTP session as a flat JSON object. The
 * "variables" parameter is a comma-separated list of attribute names; each is looked up in the
 * session and put into the result with Result=OK. Without the parameter, or without a session, the
 * object holds Result=ERROR and a Message instead.
 */
package webapps.ajax1.servlets;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet(name = "SessionDataServlet", urlPatterns = {"/session"})
public class SessionDataServlet extends HttpServlet {
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        response.setContentType("application/json");

        String vars = request.getParameter("variables");
        System.out.println("vars="+vars);
        Map<String,String> mapv = new HashMap<>();
        
        PrintWriter out = response.getWriter();
        if( vars != null ) {
            // getSession(false) never creates a session, so a caller without one gets the
            // not-authenticated error.
            HttpSession session = request.getSession(false);
            if( session != null ) {
                // Splits without trimming, so "a, b" looks up "a" and " b".
                for( String var: vars.split(",") ) {
                    // A missing attribute maps to null, and Gson by default leaves null entries
                    // out of the JSON. An attribute that is not a String makes the cast throw
                    // ClassCastException.
                    mapv.put(var, (String) session.getAttribute(var) );
                }
                // Put after the loop, so a requested variable named Result is overwritten by OK.
                mapv.put("Result", "OK");
            }
            else {
                mapv.put("Result", "ERROR");
                mapv.put("Message", "Usuario no autenticado!");
            }
        }
        else {
            mapv.put("Result", "ERROR");
            mapv.put("Message", "Atributo [variables] no existe!");
        }
        Gson gson = new Gson();
        String json = gson.toJson(mapv);
        out.print(json);
        System.out.println("json="+json+"=");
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
