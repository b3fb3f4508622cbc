/*
 * Gson serializes this object as the reply the servlets send to the jTable grid. Each constructor
 * sets Result and at most one of Records, Record or Message, and leaves the others null.
 */
package webapps.ajax1.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

// Respuesta jTable: Result, Records (lista), Record (uno) y Message; los nulos no se escriben
public class JTableData<T> {
    /**
     * The SerializedName values give the capitalized keys that jTable reads, so the Java field
     * names never appear in the JSON.
     */
    @SerializedName("Result")
    private String result;
    @SerializedName("Records")
    private List<T> records;
    @SerializedName("Record")
    private T record;
    @SerializedName("Message")
    private String message;

    public JTableData(String result) {
        this.result=result;
    }

    public JTableData(String result, T record) {
        this.result=result;
        this.record=record;
    }

    public JTableData(String result, List<T> records) {
        this.result=result;
        this.records=records;
    }

    public JTableData(String result, String message) {
        this.result=result;
        this.message=message;
    }

    public List<T> getRecords() {
        return records;
    }

    public T getRecord() {
        return record;
    }

    /**
     * This is the only setter, so a reply built with records or a record can still get a message
     * afterwards.
     */
    public void setMessage(String message) {
        this.message=message;
    }
}
