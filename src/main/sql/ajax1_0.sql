-- Base de datos 0 (fb0): tabla TEST de JsonEj12020, JsonTestServlet y JsonServlet
CREATE TABLE TEST (
    ID INTEGER NOT NULL PRIMARY KEY,
    DESCR VARCHAR(100),
    FECHA DATE
);
