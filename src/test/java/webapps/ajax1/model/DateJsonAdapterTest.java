/*
 * Tests DateJsonAdapter, which maps java.util.Date to and from the "/Date(ms)/" string. The first
 * test runs its main with System.out redirected into a buffer and matches the printed JSON and
 * object dumps. The second calls serialize and deserialize directly, including null and malformed
 * input.
 */
package webapps.ajax1.model;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;

import org.junit.jupiter.api.Test;

public class DateJsonAdapterTest {

    @Test
    void job18MainIdaYVuelta() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on so all printed text is in buf before it is read. The finally block
        // restores System.out even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            DateJsonAdapter.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String s = buf.toString();
        assertTrue(s.matches("(?s).*\"Records\": \\[\\s*\\{\\s*\"id\": 1234,\\s*\"descripcion\": \"prueba!\",\\s*\"fecha\": \"/Date\\(\\d+\\)/\".*"), s);
        assertTrue(s.contains("\"Message\": \"Error leyendo BD FB\""), s);
        assertTrue(s.contains("[id=4567,descripcion=prueba2,fecha="), s);
        assertTrue(s.contains("\"Record\": {"), s);
        assertTrue(s.contains("[id=2211,descripcion=prueba2211!,fecha="), s);
    }

    @Test
    void fechaEnAmbosSentidos() {
        DateJsonAdapter a = new DateJsonAdapter();
        // 86400000 ms is one day after the epoch.
        assertEquals("/Date(86400000)/", a.serialize(new Date(86400000L), Date.class, null).getAsString());
        assertNull(a.serialize(null, Date.class, null));
        // Negative milliseconds are accepted.
        assertEquals(new Date(-5L), a.deserialize(new JsonPrimitive("/Date(-5)/"), Date.class, null));
        // Bare digits or an unclosed "/Date(" give null instead of an exception.
        assertNull(a.deserialize(new JsonPrimitive("86400000"), Date.class, null));
        assertNull(a.deserialize(new JsonPrimitive("/Date(5/"), Date.class, null));
    }
}
