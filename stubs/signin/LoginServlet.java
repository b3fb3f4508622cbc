/*
 * Stand-in for the sign-in service, which is not part of this project: /login opens a session and
 * stores every request parameter as a session attribute (e.g. /login?user_name=ana), so that
 * /session and /mesas can be used. It checks no password.
 */
package signin;

import java.io.IOException;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet(name = "LoginServlet", urlPatterns = {"/login"})
public class LoginServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        HttpSession session = request.getSession(true);
        for (Map.Entry<String, String[]> p : request.getParameterMap().entrySet()) {
            session.setAttribute(p.getKey(), p.getValue()[0]);
        }
        response.setContentType("application/json");
        response.getWriter().print("{\"Result\":\"OK\"}");
    }
}
