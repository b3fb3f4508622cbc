/*
 * Unit tests for the grid builder SSTable and its parts SSField and SSOption. They check the JSON
 * text that generate produces, with no database. The first test builds the mesaex grid by hand and
 * parses the output. The second checks how option values are quoted by type, and when options,
 * fields or general settings are left out.
 */
package webapps.ajax1.grid;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

public class SSTableTest {

    @Test
    void job19GrillaComoLaArmaGridServlet() {
        SSTable t = new SSTable();
        t.setName("mesaex");
        t.setField("idm:{title:Mesa #}");
        // displayFormat given on this field does not appear in the fields entry checked below.
        t.setField("fecha:{title:Fecha,type:date,displayFormat:dd/mm/yy}");
        t.setAction("listAction", "JsonServletDates");
        JsonObject o = JsonParser.parseString(t.generate()).getAsJsonObject();
        // Exactly six top-level keys are expected, five of which are checked below.
        assertEquals(6, o.size());
        assertTrue(o.get("animationsEnabled").getAsBoolean());
        assertEquals("dd/mm/yy", o.get("defaultDateFormat").getAsString());
        assertEquals("Grabar", o.getAsJsonObject("messages").get("save").getAsString());
        assertEquals("{\"listAction\":\"JsonServletDates\"}", o.getAsJsonObject("actions").toString());
        assertEquals("{\"idm\":{\"title\":\"Mesa #\"},\"fecha\":{\"title\":\"Fecha\",\"type\":\"date\"}}",
                o.getAsJsonObject("fields").toString());
        t.addEvent(new SSOption("rowInserted", "function", null, "function(e){}", true));
        // An event is written after fields with its value unquoted, so the function is emitted as
        // JavaScript code.
        assertTrue(t.generate().endsWith("}},\"rowInserted\":function(e){}}"));
    }

    @Test
    void opcionesSoloMandatoriasYComillasPorTipo() {
        // Values typed string and percentage are quoted, and boolean values are not.
        assertEquals("\"title\":\"Id\"", new SSOption("title", "string", null, "Id", true).generate());
        assertEquals("\"width\":\"10%\"", new SSOption("width", "percentage", null, "10%", true).generate());
        assertEquals("\"key\":true", new SSOption("key", "boolean", null, "true", true).generate());
        // generate returns null for both of these options, so they would be left out of the
        // output.
        assertNull(new SSOption("key", "boolean", "false", "false").generate());
        assertNull(new SSOption("key", "boolean", null, null, true).generate());

        SSField f = new SSField("id");
        // A field with no options generates null, and setting an unknown option name leaves it
        // that way.
        assertNull(f.generate());
        f.setField("desconocida", "x");
        assertNull(f.generate());
        // A string option given no value takes the field name, giving the title "id".
        f.setField(new SSOption("title", "string"));
        assertEquals("\"id\": {\"title\":\"id\"}", f.generate());

        SSTable t = new SSTable("t");
        t.setField("id:{sin formato}");
        t.setField("id:{list:false,a:b:c}");
        // The definition without a colon adds nothing and "a:b:c" is dropped, leaving only
        // list:false. getField finds "ID" although the field was named "id".
        assertEquals("\"id\": {\"list\":false}", t.getField("ID").generate());
        t.addGeneral(new SSOption("animationsEnabled", "boolean", null, "false"));
        // animationsEnabled added with value false is not written.
        assertFalse(t.generate().contains("animationsEnabled"));
    }
}
