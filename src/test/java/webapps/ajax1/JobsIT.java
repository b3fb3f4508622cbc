/*
 * Integration tests drive the running webapp over HTTP with java.net.http. They check its JSON or
 * HTML replies, and they check the rows it leaves behind through their own JDBC connections to the
 * same two databases. conectar seeds rows in TBL_PLANE, TBL_ALUMNO and TBL_MESAEX of the second
 * database once. Each test adds its own TEST rows, which borrarTest removes after every test.
 * borrar removes the seeds and closes the connections. exec and fila commit after each statement,
 * so the server's connections and these tests see each other's committed changes.
 */
package webapps.ajax1;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import webapps.ajax1.model.FBCon;

// Jobs 1-17 over HTTP against the webapp that the build starts in Jetty, on the databases of setup.sh
public class JobsIT {
    /**
     * The port comes from the jetty.port system property and falls back to 8080 when the property
     * is unset.
     */
    static final String BASE = "http://localhost:" + System.getProperty("jetty.port", "8080");
    /**
     * Prefix of the connection strings: the host, a colon, then the server-side directory that
     * holds the .fdb files.
     */
    static final String DATA = "localhost:/var/lib/firebird/3.0/data/";
    /**
     * db0 serves table TEST and db1 the TBL_ tables. Every test shares both connections.
     */
    static Connection db0, db1;

    @BeforeAll
    static void conectar() throws SQLException {
        db0 = new FBCon(DATA + "ajax1_0.fdb", "AJAX1", "ajax1", "NONE").getConnection();
        db1 = new FBCon(DATA + "ajax1_1.fdb", "AJAX1", "ajax1", "NONE").getConnection();
        // Codes from 9001 up keep the seeded rows apart from other data, so borrar can delete them
        // by range. Plan 9001 gets two students, which job15 expects as y:2.
        exec(db1, "INSERT INTO TBL_PLANE VALUES(?,?)", 9001, "PlanIT");
        exec(db1, "INSERT INTO TBL_ALUMNO VALUES(?,?)", 9001, 9001);
        exec(db1, "INSERT INTO TBL_ALUMNO VALUES(?,?)", 9002, 9001);
        // Both rows fall in March 1990, yet job12 and job17 expect only 9001 back, so the date
        // range alone does not decide the listing.
        exec(db1, "INSERT INTO TBL_MESAEX VALUES(?,?,?,?)", 9001, java.sql.Date.valueOf("1990-03-10"), 77, "C");
        exec(db1, "INSERT INTO TBL_MESAEX VALUES(?,?,?,?)", 9002, java.sql.Date.valueOf("1990-03-11"), 78, "A");
    }

    @AfterEach
    void borrarTest() throws SQLException {
        // Runs after every test, so no test sees rows left by another. The 'it' prefix also
        // catches rows created over HTTP, whatever id the server gave them.
        exec(db0, "DELETE FROM TEST WHERE ID >= 8000 OR DESCR STARTING WITH 'it'");
    }

    @AfterAll
    static void borrar() throws SQLException {
        // The deletes run in the reverse order of the inserts in conectar.
        exec(db1, "DELETE FROM TBL_MESAEX WHERE IDM >= 9001");
        exec(db1, "DELETE FROM TBL_ALUMNO WHERE LEGAJOA >= 9001");
        exec(db1, "DELETE FROM TBL_PLANE WHERE CODIGO = 9001");
        FBCon.closeAll();
    }

    /**
     * Binds params in order with setObject, starting at JDBC index 1. The commit right after the
     * update makes the change visible to the server's separate connections.
     */
    static void exec(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
        }
        c.commit();
    }

    // DESCR|FECHA of a TEST row, or null
    static String fila(int id) throws SQLException {
        try (PreparedStatement ps = db0.prepareStatement("SELECT DESCR, FECHA FROM TEST WHERE ID = ?")) {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            // For example, row 8200 after job3 gives "itNuevo|2025-02-01", because java.sql.Date
            // prints yyyy-mm-dd. A null FECHA prints as "null".
            String s = rs.next() ? rs.getString(1) + "|" + rs.getDate(2) : null;
            // Commits even after a read, so the next call starts a new transaction instead of
            // reusing this one's view of the data.
            db0.commit();
            return s;
        }
    }

    static String get(HttpClient client, String path) throws Exception {
        HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(BASE + path)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails the test, with the path as the message. trim removes
        // surrounding whitespace such as a trailing newline.
        assertEquals(200, r.statusCode(), path);
        return r.body().trim();
    }

    static String get(String path) throws Exception {
        // Each call gets a new client with no cookie handler, so these requests never carry a
        // session.
        return get(HttpClient.newHttpClient(), path);
    }

    static JsonObject json(String path) throws Exception {
        return JsonParser.parseString(get(path)).getAsJsonObject();
    }

    static String enc(String s) {
        // Encodes a space as + and characters such as &, ' or < as %XX, so each value reaches the
        // servlet as one parameter.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static long ms(String isoDate) {
        // Gives local midnight of the date in the JVM default zone, in epoch milliseconds. The
        // expected /Date(ms)/ values assume the server uses the same zone.
        return LocalDate.parse(isoDate).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    void job1ListaFiltradaOrdenadaPorDescr() throws Exception {
        // Two rows match "-filtro" and one does not. The "itA" row has the higher id, so getting
        // 8002 first shows the list is sorted by description, not by id.
        exec(db0, "INSERT INTO TEST VALUES(?,?,?)", 8001, "itB-filtro", java.sql.Date.valueOf("2026-12-24"));
        exec(db0, "INSERT INTO TEST VALUES(?,?,?)", 8002, "itA-filtro", java.sql.Date.valueOf("2026-12-25"));
        exec(db0, "INSERT INTO TEST VALUES(?,?,?)", 8003, "itC-otro", null);
        JsonObject r = json("/JsonEj12020?descr=-filtro");
        assertEquals("OK", r.get("Result").getAsString());
        JsonArray recs = r.getAsJsonArray("Records");
        assertEquals(2, recs.size());
        JsonObject a = recs.get(0).getAsJsonObject();
        assertEquals(8002, a.get("id").getAsInt());
        assertEquals("itA-filtro", a.get("descripcion").getAsString());
        assertEquals("/Date(" + ms("2026-12-25") + ")/", a.get("fecha").getAsString());
        assertEquals(8001, recs.get(1).getAsJsonObject().get("id").getAsInt());
    }

    @Test
    void job2InsertaConSiguienteId() throws Exception {
        // 8100 is planted so that the server, taking the highest id plus one, is expected to
        // answer 8101.
        exec(db0, "INSERT INTO TEST VALUES(?,?,?)", 8100, "itMax", null);
        // fecha is read day first, so 24/12/2026 is stored as 2026-12-24.
        JsonObject r = json("/JsonEj12020ins?descripcion=itNuevo&fecha=24/12/2026");
        assertEquals("OK", r.get("Result").getAsString());
        JsonObject rec = r.getAsJsonObject("Record");
        assertEquals(8101, rec.get("id").getAsInt());
        assertEquals("/Date(" + ms("2026-12-24") + ")/", rec.get("fecha").getAsString());
        assertEquals("itNuevo|2026-12-24", fila(8101));

        // concurrent inserts each get their own id
        HttpClient client = HttpClient.newHttpClient();
        java.util.List<java.util.concurrent.CompletableFuture<HttpResponse<String>>> pedidos = new java.util.ArrayList<>();
        // Eight inserts are sent at once. The set must end with eight distinct ids, so two
        // requests that got the same id would fail the test.
        for (int i = 0; i < 8; i++) pedidos.add(client.sendAsync(HttpRequest.newBuilder(URI.create(BASE
                + "/JsonEj12020ins?descripcion=itPar&fecha=24/12/2026")).build(), HttpResponse.BodyHandlers.ofString()));
        java.util.Set<Integer> ids = new java.util.HashSet<>();
        for (var p : pedidos) {
            JsonObject o = JsonParser.parseString(p.get().body()).getAsJsonObject();
            // Passing o.toString() as the message shows the server's reply when a concurrent
            // insert returns ERROR.
            assertEquals("OK", o.get("Result").getAsString(), o.toString());
            ids.add(o.getAsJsonObject("Record").get("id").getAsInt());
        }
        assertEquals(8, ids.size());
    }

    @Test
    void job3Actualiza() throws Exception {
        exec(db0, "INSERT INTO TEST VALUES(?,?,?)", 8200, "itViejo", null);
        // A successful update answers exactly {"Result":"OK"}, with no Record.
        assertEquals("{\"Result\":\"OK\"}", get("/JsonEj12020upd?id=8200&descripcion=itNuevo&fecha=01/02/2025"));
        assertEquals("itNuevo|2025-02-01", fila(8200));
    }

    @Test
    void job4BorraYSinIdDaError() throws Exception {
        exec(db0, "INSERT INTO TEST VALUES(?,?,?)", 8300, "itBorrar", null);
        assertEquals("{\"Result\":\"OK\"}", get("/JsonEj12020del?id=8300"));
        assertNull(fila(8300));
        // Without an id the delete still answers 200, but with Result ERROR and a fixed message.
        JsonObject r = json("/JsonEj12020del");
        assertEquals("ERROR", r.get("Result").getAsString());
        assertEquals("No Recibi parametro ID para delete!", r.get("Message").getAsString());
    }

    @Test
    void job5ListaOrdenadaPorId() throws Exception {
        exec(db0, "INSERT INTO TEST VALUES(?,?,?)", 8402, "itA", null);
        exec(db0, "INSERT INTO TEST VALUES(?,?,?)", 8401, "itB", java.sql.Date.valueOf("2024-03-02"));
        // /listTest is ordered by id, so the two test rows, the highest ids present, come last
        // even though 8402 was inserted first.
        JsonArray recs = json("/listTest").getAsJsonArray("Records");
        int n = recs.size();
        JsonObject b = recs.get(n - 2).getAsJsonObject();
        assertEquals(8401, b.get("id").getAsInt());
        assertEquals("itB", b.get("descripcion").getAsString());
        assertEquals("/Date(" + ms("2024-03-02") + ")/", b.get("fecha").getAsString());
        JsonObject a = recs.get(n - 1).getAsJsonObject();
        assertEquals(8402, a.get("id").getAsInt());
        // A null FECHA is left out of the record instead of being written as null.
        assertFalse(a.has("fecha"));
    }

    @Test
    void job6InsertaConIdYFechaMalaDaError() throws Exception {
        // The quote in it'comilla checks that the value is stored as sent. 05/06/2023 is read day
        // first, giving 2023-06-05.
        JsonObject r = json("/insertTest?id=8500&descripcion=" + enc("it'comilla") + "&fecha=05/06/2023");
        assertEquals("OK", r.get("Result").getAsString());
        assertEquals(8500, r.getAsJsonObject("Record").get("id").getAsInt());
        assertEquals("/Date(" + ms("2023-06-05") + ")/", r.getAsJsonObject("Record").get("fecha").getAsString());
        assertEquals("it'comilla|2023-06-05", fila(8500));

        // An unparseable fecha gives ERROR with a message starting "PARSE ERROR de [xx]", and no
        // row is written.
        r = json("/insertTest?id=8501&descripcion=itMala&fecha=xx");
        assertEquals("ERROR", r.get("Result").getAsString());
        assertTrue(r.get("Message").getAsString().startsWith("PARSE ERROR de [xx]"));
        assertNull(fila(8501));
    }

    @Test
    void job7ActualizaConId() throws Exception {
        exec(db0, "INSERT INTO TEST VALUES(?,?,?)", 8600, "itViejo", null);
        assertEquals("OK", json("/updateTest?id=8600&descripcion=itNuevo&fecha=06/06/2023").get("Result").getAsString());
        assertEquals("itNuevo|2023-06-06", fila(8600));
    }

    @Test
    void job8BorraPorId() throws Exception {
        exec(db0, "INSERT INTO TEST VALUES(?,?,?)", 8700, "itBorrar", null);
        assertEquals("{\"Result\":\"OK\"}", get("/deleteTest?id=8700"));
        assertNull(fila(8700));
    }

    @Test
    void job9AltaRapidaConFechaDeHoy() throws Exception {
        exec(db0, "INSERT INTO TEST VALUES(?,?,?)", 8800, "itMax", null);
        // With 8800 as the highest id, the new row is expected at 8801 with today's date. The HTML
        // reply escapes & as &amp;.
        assertEquals("<b>itTom &amp; Jerry</b> insertado Ok!", get("/JsonServlet?descr=" + enc("itTom & Jerry")));
        assertEquals("itTom & Jerry|" + LocalDate.now(), fila(8801));
    }

    @Test
    void job10ActualizacionRapida() throws Exception {
        exec(db0, "INSERT INTO TEST VALUES(?,?,?)", 8900, "itViejo", null);
        assertEquals("<b>8900</b> actualizado Ok!", get("/JsonServletUpdate?id=8900&descr=itNuevo&fecha=01/01/2020"));
        assertEquals("itNuevo|2020-01-01", fila(8900));
        // An unknown id still answers 200, with two spaces before "no encontrado!".
        assertEquals("<b>8999</b>  no encontrado!", get("/JsonServletUpdate?id=8999&descr=itX&fecha=01/01/2020"));
        // "8<9" is not a number, so the reply starts with the escaped id and ERROR!.
        assertTrue(get("/JsonServletUpdate?descr=itX&id=" + enc("8<9")).startsWith("<b>8&lt;9</b> ERROR!"));
    }

    @Test
    void job11BorradoRapido() throws Exception {
        exec(db0, "INSERT INTO TEST VALUES(?,?,?)", 8950, "itBorrar", null);
        assertEquals("<b>8950</b> borrado Ok!", get("/JsonServletDelete?id=8950"));
        assertNull(fila(8950));
        // The id and the standard Integer.parseInt message ("For input string: ...") are both
        // HTML-escaped, turning quotes into &quot;.
        assertEquals("<b>a&amp;b</b> ERROR! For input string: &quot;a&amp;b&quot;", get("/JsonServletDelete?id=" + enc("a&b")));
    }

    @Test
    void job12MesasCerradasEntreFechas() throws Exception {
        // desde and hasta are epoch milliseconds, here the local midnights of 1990-03-01 and
        // 1990-03-31.
        JsonObject r = json("/JsonServletDates?desde=" + ms("1990-03-01") + "&hasta=" + ms("1990-03-31"));
        assertEquals("OK", r.get("Result").getAsString());
        // Each record lists idm, fecha and codigom in that order: numbers, plus fecha in
        // /Date(ms)/ form.
        assertEquals("[{\"idm\":9001,\"fecha\":\"/Date(" + ms("1990-03-10") + ")/\",\"codigom\":77}]",
                r.getAsJsonArray("Records").toString());
    }

    @Test
    void job13ConsultaLibreYSqlMalo() throws Exception {
        // /query returns a bare JSON array. Its keys are the lower-cased column labels and every
        // value is a string, even numeric columns.
        assertEquals("[{\"idm\":\"9002\",\"codigom\":\"78\",\"estado\":\"A\"}]",
                get("/query?query=" + enc("SELECT IDM,CODIGOM,ESTADO FROM TBL_MESAEX WHERE IDM = 9002")));
        // Invalid SQL gives an empty array instead of an error object.
        assertEquals("[]", get("/query?query=" + enc("SELECT NADA FROM NINGUNA")));
        // A double quote inside a value is escaped with a backslash, and SQL NULL becomes JSON
        // null.
        assertEquals("[{\"x\":\"a\\\"b\",\"y\":null}]", get("/query?query="
                + enc("SELECT CAST('a\"b' AS VARCHAR(5)) AS X, CAST(NULL AS VARCHAR(5)) AS Y FROM RDB$DATABASE")));
    }

    @Test
    void job14GrillaYNombresErroneos() throws Exception {
        // The reply wraps a jtable object holding actions and fields. mesaex has three fields with
        // titles, and fecha is typed date.
        JsonObject r = json("/grid?name=mesaex");
        assertEquals("OK", r.get("Result").getAsString());
        JsonObject t = r.getAsJsonObject("jtable");
        assertEquals("JsonServletDates", t.getAsJsonObject("actions").get("listAction").getAsString());
        assertEquals("{\"idm\":{\"title\":\"Mesa #\"},\"fecha\":{\"title\":\"Fecha\",\"type\":\"date\"},\"codigom\":{\"title\":\"Materia\"}}",
                t.getAsJsonObject("fields").toString());
        // An unknown name gives the message "Grilla[otra] no existe!", and a request with no name
        // gives Result ERROR.
        assertEquals("Grilla[otra] no existe!", json("/grid?name=otra").get("Message").getAsString());
        assertEquals("ERROR", json("/grid").get("Result").getAsString());
    }

    @Test
    void job15GraficoAlumnosPorCarrera() throws Exception {
        String g = get("/graph?name=alumnos_x_carrera");
        // The reply uses unquoted keys, so it is checked as text instead of parsed. PlanIT must
        // show y:2 for its two seeded students.
        assertTrue(g.startsWith("{type:\"column\",dataPoints:["), g);
        assertTrue(g.contains("{y:2,label:\"PlanIT\"}"), g);
    }

    @Test
    void job16VariablesDeSesion() throws Exception {
        // With no session cookie, /session refuses with this message.
        assertEquals("Usuario no autenticado!", json("/session?variables=user_name").get("Message").getAsString());
        // The CookieManager keeps the session cookie from /login, so later requests through this
        // client reuse that session.
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        get(client, "/login?user_name=ana&rol=admin");
        // variables is a comma-separated list of session attribute names, and each one comes back
        // as a top-level key.
        JsonObject r = JsonParser.parseString(get(client, "/session?variables=user_name,rol")).getAsJsonObject();
        assertEquals("OK", r.get("Result").getAsString());
        assertEquals("ana", r.get("user_name").getAsString());
        assertEquals("admin", r.get("rol").getAsString());
    }

    @Test
    void job17MesasConSesion() throws Exception {
        String q = "/mesas?desde=" + ms("1990-03-01") + "&hasta=" + ms("1990-03-31");
        assertEquals("Usuario no autenticado!", json(q).get("Message").getAsString());
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        get(client, "/login?rol=admin");
        // A session without user_name is rejected with a different message than no session at all.
        assertEquals("Usuario no autenticado!, session erronea!",
                JsonParser.parseString(get(client, q)).getAsJsonObject().get("Message").getAsString());
        get(client, "/login?user_name=ana");
        // After the second login adds user_name to the same session, the listing matches job12's
        // result.
        JsonObject r = JsonParser.parseString(get(client, q)).getAsJsonObject();
        assertEquals("[{\"idm\":9001,\"fecha\":\"/Date(" + ms("1990-03-10") + ")/\",\"codigom\":77}]",
                r.getAsJsonArray("Records").toString());
    }
}
