/*
 * Holds a numbered record with a description and a date. Every shorter constructor chains to the
 * three-argument one, so new Test() gets id 0, an empty description and the time at which it was
 * built.
 */
package webapps.ajax1.entities;

import java.util.Date;

public class Test {
	
	private int id;
	private String descripcion;
	private Date fecha;
	
	public Test() {
		this(0);
	}
	
	public Test(int id) {
		this(id, "");
	}
	
	public Test(int id, String descripcion) {
		this(id, descripcion, new Date());
	}
	
	public Test(int id, String descripcion, Date fecha) {
		this.setId(id);
		this.setDescripcion(descripcion);
		this.setFecha(fecha);
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}

	public int getId() {
		return id;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public Date getFecha() {
		return fecha;
	}
	
	/**
	 * Formats the date with Date's own toString, and a null description appears as the text null.
	 */
	public String toString() {
		return "[id=" + this.getId() + ",descripcion=" + this.getDescripcion() + ",fecha=" + this.getFecha() + "]";
	}
	
}
