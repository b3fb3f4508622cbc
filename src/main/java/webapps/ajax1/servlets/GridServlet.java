/*
 * Returns a grid definition looked up by the name parameter in a static registry of SSTable
 * objects built when the class loads. A known name is answered with Result OK and the table's
 * generate() text placed raw under jtable. A missing or unknown name gets a Result ERROR object
 * with a message, serialized by Gson. The registry is filled only in the static block and only
 * read by requests.
 */
package webapps.ajax1.servlets;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import webapps.ajax1.grid.SSTable;
import webapps.ajax1.model.FBCon;

@WebServlet(name = "GridServlet", urlPatterns = {"/grid"})
public class GridServlet extends HttpServlet {
    // Keyed by SSTable name; filled once by the static block below.
    private static Map<String,SSTable> mapt=new HashMap<String,SSTable>();
    
    private static FBCon fb1=FBCon.getFBCon(1);
    private static final GsonBuilder gsonBuilder = new GsonBuilder(); 
    static {
        gsonBuilder.disableHtmlEscaping();
        // Registers the mesaex grid with three fields, each given as name:{options} text, and a
        // listAction that points at JsonServletDates.
        SSTable t=new SSTable();
        t.setName("mesaex");
        t.setField("idm:{title:Mesa #}");
        t.setField("fecha:{title:Fecha,type:date,displayFormat:dd/mm/yy}");
        t.setField("codigom:{title:Materia}");
        t.setAction("listAction","JsonServletDates");
        mapt.put(t.getName(), t);
        
    }
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setCharacterEncoding("UTF8");
        response.setContentType("application/json");
        
        String gridName=request.getParameter("name");
        
        Map<String,Object> mapv=new HashMap<String,Object>();
        System.out.println("gridName="+gridName);
        
        PrintWriter out = response.getWriter();
        if (gridName!=null) {
            SSTable tbl=mapt.get(gridName);
            if (tbl!=null) {
                mapv.put("Result", "OK");
                System.out.println("jtable.generate="+tbl.generate()+"=");
                mapv.put("jtable", tbl.generate());
                // The generated text is spliced in unquoted, so the response is valid JSON only if
                // generate() itself returns valid JSON.
                String json="{\"Result\":\"OK\",\"jtable\":"+tbl.generate()+"}";
                System.out.println("json len="+json.length()+" pos=628-635"+json.substring(628,635)+" json="+json+"=");
                out.print(json);
                out.close();
                return;
            } else {
                mapv.put("Result","ERROR");
                mapv.put("Message","Grilla["+gridName+"] no existe!");
            }
        } else {
            mapv.put("Result","ERROR");
            mapv.put("Message","Atributo [name] no indicado!");
        }
        // Only the two error branches reach this point, so this output always carries Result ERROR
        // and a Message.
        Gson gson = gsonBuilder.create();
        String json=gson.toJson(mapv);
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

    public String getServletInfo() {
        return "Short description";
    }
}
