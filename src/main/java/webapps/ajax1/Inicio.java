/*
 * At web application start-up, reads one shared user, password and role plus two database paths
 * from the context init parameters and builds one FBCon per database; at shutdown it calls
 * FBCon.closeAll.
 */
package webapps.ajax1;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import webapps.ajax1.model.FBCon;

// Crea FBCon 0 y 1 desde los parametros de WEB-INF/web.xml antes de cargar los servlets
@WebListener
public class Inicio implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext ctx=sce.getServletContext();
        // Both databases are opened with the same credentials and role. A missing init parameter
        // comes back from getInitParameter as null and is passed on unchanged.
        String user=ctx.getInitParameter("fb.user");
        String pwd=ctx.getInitParameter("fb.password");
        String rol=ctx.getInitParameter("fb.rol");
        System.out.println("Inicio: conecto fb0 y fb1");
        new FBCon(ctx.getInitParameter("fb0.db"), user, pwd, rol);
        new FBCon(ctx.getInitParameter("fb1.db"), user, pwd, rol);
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        System.out.println("Inicio: cierro conexiones");
        FBCon.closeAll();
    }
}
