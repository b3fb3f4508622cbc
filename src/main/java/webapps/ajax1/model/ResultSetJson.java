/*
 * Converts a whole ResultSet into a Gson JsonObject with Result set to OK and a Records array
 * holding one object per row, keyed by lower-cased column labels. Each column's JDBC type decides
 * how the value is read and what kind of JSON value it becomes. SQL NULLs are left out of the row
 * object rather than written as JSON null. Any SQLException while reading metadata or rows
 * replaces the output with Result ERROR and the driver's message, discarding rows already read.
 * The ResultSet is consumed but not closed.
 */
package webapps.ajax1.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class ResultSetJson {
    public static JsonObject toJson(ResultSet rs) {
        JsonObject jo=new JsonObject();
        JsonArray jsonArray = new JsonArray();
        long nr=0;
        try {
            ResultSetMetaData rsm=rs.getMetaData();
            int cols=rsm.getColumnCount();
            // Sized cols+1 so the array can be indexed 1..cols like JDBC columns; slot 0 stays
            // unused.
            String []ncols=new String[cols+1];
            for (int i=1;i<=cols;i++) {
                // Column labels are used rather than names, so an SQL alias such as descr AS
                // "descripcion" becomes the JSON key, in lower case.
                ncols[i]=rsm.getColumnLabel(i).toLowerCase();
            }
            
            while (rs.next()) {
                nr++;
                JsonObject obj=new JsonObject();
                for (int i=1;i<=cols;i++) {
                    int colType=rsm.getColumnType(i);
                    switch (colType) {
                        // BIGINT is read through BigDecimal so that 64-bit values keep every digit
                        // in the JSON number.
                        case Types.BIGINT:
                        {
                            BigDecimal bd=rs.getBigDecimal(i);
                            if (bd!=null) {
                                obj.addProperty(ncols[i], bd);
                            }
                            break;
                        }   
                        case Types.INTEGER:
                        case Types.TINYINT:
                        case Types.SMALLINT:
                        case Types.BIT:
                        case Types.ROWID:
                        {
                            // getLong returns 0 for SQL NULL, so only wasNull tells a real 0 from
                            // a missing value; BIT and ROWID columns take this integer path too.
                            Long lng=rs.getLong(i);
                            if (!rs.wasNull()) {
                                obj.addProperty(ncols[i], lng);
                            }
                            break;
                        }
                        case Types.DATE:
                        case Types.TIMESTAMP:
                        case Types.TIMESTAMP_WITH_TIMEZONE:
                        case Types.TIME:
                        case Types.TIME_WITH_TIMEZONE:
                        {
                            // Dates and times become /Date(ms)/ strings, the format that
                            // DateJsonAdapter parses back.
                            Timestamp d=rs.getTimestamp(i);
                            if (d!=null) {
                                obj.addProperty(ncols[i], "/Date("+d.getTime()+")/");
                            }
                            break;
                        }
                        case Types.DOUBLE:
                        case Types.FLOAT:
                        case Types.NUMERIC:
                        case Types.REAL:
                        {
                            // NUMERIC is read as a double, so exact decimal values can pick up
                            // binary rounding in the JSON.
                            Double dbl=rs.getDouble(i);
                            if (!rs.wasNull()) {
                                obj.addProperty(ncols[i], dbl);
                            }
                            break;
                        }
                        case Types.BOOLEAN:
                        {
                            Boolean bol=rs.getBoolean(i);
                            if (!rs.wasNull()) {
                                obj.addProperty(ncols[i], bol);
                            }
                            break;
                        }
                        case Types.NVARCHAR:
                        case Types.VARCHAR:
                        case Types.CHAR:
                        case Types.NCHAR:
                        case Types.LONGVARCHAR:
                        case Types.LONGNVARCHAR:
                        {
                            String str=rs.getString(i);
                            if (str!=null) {
                                obj.addProperty(ncols[i], str);
                            }
                            break;
                        }
                        // Any other type falls back to its string form, the same as the text types
                        // above.
                        default:
                        {
                            String str=rs.getString(i);
                            if (str!=null) {
                                obj.addProperty(ncols[i], str);
                            }
                        }
                    }
                    
                }
                jsonArray.add(obj);
            }
            // Result and Records are set only after every row has been read, so a failure partway
            // through never produces a partial OK response.
            jo.addProperty("Result", "OK");
            jo.add("Records", jsonArray);
        } catch (SQLException sqle) {
            jo.addProperty("Result", "ERROR");
            jo.addProperty("Message", sqle.getMessage());
        }
        return jo;
    }    
}
