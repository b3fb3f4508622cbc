/*
 * Integration tests against database ajax1_0 through one FBCon, opened before all tests and closed
 * after. They check how ResultSetJson.toJson maps each SQL type to JSON and that a closed result
 * set gives an ERROR reply. They also check that opening a missing database throws
 * IllegalStateException and that executeQuery leaves no statements open on the attachment.
 * Finally, SSTable built from a result set takes one field per column and writes only fields that
 * have options.
 */
package webapps.ajax1.model;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import webapps.ajax1.grid.SSTable;

// ResultSetJson and SSTable(ResultSet) over a real Firebird result set
public class ModelIT {
    static FBCon fb;

    @BeforeAll
    static void conectar() {
        fb = new FBCon("localhost:/var/lib/firebird/3.0/data/ajax1_0.fdb", "AJAX1", "ajax1", "NONE");
    }

    @AfterAll
    static void cerrar() {
        fb.close();
    }

    @Test
    void resultSetJsonTipaCadaColumna() throws Exception {
        // RDB$DATABASE has exactly one row, so the query yields one record with one column per
        // type tested.
        ResultSet rs = fb.getResultSet("SELECT CAST(7 AS INTEGER) AS I, CAST(9000000000 AS BIGINT) AS B,"
                + " CAST(1.5 AS DOUBLE PRECISION) AS F, CAST('2026-12-24' AS DATE) AS D, CAST('x' AS CHAR(2)) AS C,"
                + " CAST(NULL AS VARCHAR(5)) AS N, CAST(NULL AS INTEGER) AS NI,"
                + " CAST('2026-12-24 10:30:00' AS TIMESTAMP) AS T FROM RDB$DATABASE");
        JsonObject jo = ResultSetJson.toJson(rs);
        fb.close(rs);
        assertEquals("OK", jo.get("Result").getAsString());
        JsonObject r = jo.getAsJsonArray("Records").get(0).getAsJsonObject();
        // INTEGER comes out as a JSON number, not a string.
        assertTrue(r.get("i").getAsJsonPrimitive().isNumber());
        assertEquals(7, r.get("i").getAsInt());
        assertEquals(9000000000L, r.get("b").getAsLong());
        assertEquals(1.5, r.get("f").getAsDouble());
        // DATE and TIMESTAMP both use "/Date(ms)/", with ms taken from local time.
        assertEquals("/Date(" + java.sql.Date.valueOf("2026-12-24").getTime() + ")/", r.get("d").getAsString());
        // CHAR(2) keeps its blank padding, so 'x' becomes "x ".
        assertEquals("x ", r.get("c").getAsString());
        // NULL columns are left out of the record, whatever their type.
        assertFalse(r.has("n"));
        assertFalse(r.has("ni"));
        assertEquals("/Date(" + java.sql.Timestamp.valueOf("2026-12-24 10:30:00").getTime() + ")/", r.get("t").getAsString());
    }

    @Test
    void conexionFallidaLanzaError() {
        assertThrows(IllegalStateException.class,
                () -> new FBCon("localhost:/var/lib/firebird/3.0/data/noexiste.fdb", "AJAX1", "ajax1", "NONE"));
    }

    static int sentencias() throws Exception {
        // MON$STATEMENTS lists the statements of this attachment, so the count rises if statements
        // stay open.
        ResultSet rs = fb.getResultSet("SELECT COUNT(*) FROM MON$STATEMENTS WHERE MON$ATTACHMENT_ID = CURRENT_CONNECTION");
        rs.next();
        int n = rs.getInt(1);
        fb.close(rs);
        // The commit makes the next call read a fresh monitoring snapshot, since MON$ tables keep
        // one snapshot per transaction.
        fb.getConnection().commit();
        return n;
    }

    @Test
    void executeQueryCierraSuSentencia() throws Exception {
        int antes = sentencias();
        // ID = -1 is expected to match no row, so the updates change nothing but still run three
        // statements.
        for (int i = 0; i < 3; i++) fb.executeQuery("UPDATE TEST SET DESCR = DESCR WHERE ID = -1");
        assertEquals(antes, sentencias());
    }

    @Test
    void resultSetJsonCerradoDaError() throws Exception {
        ResultSet rs = fb.getResultSet("SELECT ID FROM TEST");
        fb.close(rs);
        // toJson on a closed result set reports ERROR with a Message instead of throwing.
        JsonObject jo = ResultSetJson.toJson(rs);
        assertEquals("ERROR", jo.get("Result").getAsString());
        assertTrue(jo.has("Message"));
    }

    @Test
    void ssTableDesdeResultSet() throws Exception {
        ResultSet rs = fb.getResultSet("SELECT ID, DESCR, FECHA FROM TEST");
        SSTable t = new SSTable(rs);
        fb.close(rs);
        // The columns ID, DESCR and FECHA become three fields with lower-case names.
        assertEquals(3, t.getFieldCount());
        assertEquals("descr", t.getField(1).getName());
        // Without a name, generate returns null.
        assertNull(t.generate());
        t.setName("test");
        t.setField("id:{key:true}");
        // Only id, now carrying key:true, appears in fields. descr and fecha have no options and
        // are left out.
        assertTrue(t.generate().endsWith(",\"fields\":{\"id\": {\"key\":true}}}"), t.generate());
    }
}
