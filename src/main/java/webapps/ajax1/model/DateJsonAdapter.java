/*
 * Converts java.util.Date values to and from JSON strings of the form /Date(milliseconds)/ for a
 * Gson instance, and includes a console main that round-trips JTableData<Test> objects through
 * such a Gson. serialize wraps Date.getTime() in that text, and deserialize reads the digits
 * between the first '(' and the next ')' back into a Date. The adapter holds no state, so one
 * instance can be registered for several date classes, as JsonEj12020 does.
 */
package webapps.ajax1.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import webapps.ajax1.entities.Test;

/**
 * Implements the raw Gson interfaces, so serialize receives an Object and casts it to Date;
 * registering this adapter for a class that is not a Date makes that cast throw
 * ClassCastException.
 */
public class DateJsonAdapter implements JsonDeserializer,JsonSerializer {
    public DateJsonAdapter(){}

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json==null) {
            return null;
        }

        // Only the text between the parentheses is used: for "/Date(1000)/" pos is 5, pos2 is 10
        // and the substring "1000" becomes one second after the epoch. Text without a '(' or
        // without a later ')' yields null rather than an exception.
        String sfecha=json.getAsString();
        int pos=sfecha.indexOf("(");
        if (pos==-1) {
            return null;
        }
        int pos2=sfecha.indexOf(")", pos+1);
        if (pos2==-1) {
            return null;
        }
        // Non-numeric text between the parentheses makes the Long constructor throw
        // NumberFormatException, which is not caught here; a leading minus sign parses to a time
        // before the epoch.
        Long l=new Long(sfecha.substring(pos+1, pos2));
        return new Date(l.longValue());
    }

    @Override
    public JsonElement serialize(Object date, Type typeOfSrc, JsonSerializationContext context) {
        if (date==null) {
            return null;
        }
        // Writes the same /Date(ms)/ text that deserialize accepts and that ResultSetJson writes
        // for SQL date columns, so values read from the database and values serialized from
        // objects share one format.
        String sdate="/Date("+(((Date)date).getTime())+")/";
        return new JsonPrimitive(sdate);
    }
    
    /**
     * Console check: builds a pretty-printing Gson with this adapter registered for java.util.Date
     * and runs both round-trip tests against it.
     */
    public static void main(String []arg) {
        GsonBuilder gson=new GsonBuilder();
        gson.registerTypeAdapter(java.util.Date.class, new DateJsonAdapter());
        Gson objGson=gson.setPrettyPrinting().create();
        DateJsonAdapter.prueba1(objGson);
        DateJsonAdapter.prueba2(objGson);
    }
    
    
    /**
     * Round-trips a JTableData built around a single Test record; the TypeToken keeps the generic
     * argument, so fromJson rebuilds a JTableData<Test>, and both the record list and the single
     * record are printed when present.
     */
    public static void prueba2(Gson objGson) {
        System.out.println("************************PRUEBA2****************");
        Test t=new Test(2211, "prueba2211!");
        JTableData<Test> jtd=new JTableData<Test>("OK",t);
        Type listType = new TypeToken<JTableData<Test>>(){}.getType();
        String json=objGson.toJson(jtd);
        System.out.println("**Convierto arreglo de objetos Test a Json**");
        System.out.println(json);
        System.out.println("**Convierto de JSON a Arreglo de objetos Test");
        JTableData<Test> jtd2=objGson.fromJson(json, listType);
        if (jtd2.getRecords()!=null) {
            for (Test tt : jtd2.getRecords()) {
                System.out.println(tt);
            }
        }
        if (jtd2.getRecord()!=null) {
            System.out.println(jtd2.getRecord());
        }
    }
            
    
    /**
     * Round-trips a JTableData holding a two-element list, then sets a message on the same object
     * and round-trips it again to show the message carried in the JSON.
     */
    public static void prueba1(Gson objGson) {
        System.out.println("************************PRUEBA1****************");

        List<Test> lst=new ArrayList<Test>();
        lst.add(new Test(1234, "prueba!"));
        lst.add(new Test(4567, "prueba2"));
        
        JTableData<Test> jtd=new JTableData<Test>("OK",lst);
        Type listType = new TypeToken<JTableData<Test>>(){}.getType();
        String json=objGson.toJson(jtd);
        System.out.println("**Convierto arreglo de objetos Test a Json**");
        System.out.println(json);
        System.out.println("**Convierto de JSON a Arreglo de objetos Test");
        JTableData<Test> jtd2=objGson.fromJson(json, listType);
        if (jtd2.getRecords()!=null) {
            for (Test t : jtd2.getRecords()) {
                System.out.println(t);
            }
        }

        System.out.println("**Convierto arreglo de objetos Test CON ERROR a Json**");
        jtd.setMessage("Error leyendo BD FB");
        json=objGson.toJson(jtd);
        System.out.println(json);
        System.out.println("**Convierto de JSON CON ERROR a objeto Test**");
        jtd2=objGson.fromJson(json, listType);
        if (jtd2.getRecords()!=null) {
            for (Test t : jtd2.getRecords()) {
                System.out.println(t);
            }
        }
        
    }
    
    
}
