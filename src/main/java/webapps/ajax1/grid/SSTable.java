/*
 * Assembles the whole configuration object for a client-side grid from four groups. General
 * options sit in a map seeded by the constructor, actions and events sit in maps keyed by name,
 * and columns are an ordered list of SSField. Callers adjust these through the add, set and
 * addGeneral methods, then generate concatenates every group into one JSON-style string. Only
 * options that are mandatory with a non-null value appear, so the seeded defaults stay silent
 * except those built with the mandatory flag.
 */
package webapps.ajax1.grid;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SSTable {
	
	private String name;
	
	/**
	 * General options keyed by name. A later option with the same name replaces the seeded one.
	 */
	private Map<String, SSOption> gral; 
	/**
	 * Column definitions in insertion order, which is also the order in which generate writes
	 * them.
	 */
	private List<SSField> fields;
	private Map<String, SSOption> act; 
	/**
	 * Event options. Unlike actions, they are written as pairs at the top level of the output, not
	 * inside a nested object.
	 */
	private Map<String, SSOption> evt; 
	
	/**
	 * Named "none" so that generate produces output. A null name makes generate return null.
	 */
	public SSTable() {
		this("none");
	}
	
	public SSTable(String name) {
		this(name, null);
	}
	
	/**
	 * Creates one SSField per result column, with the column name lower-cased, and leaves the
	 * table name null, so generate returns null until setName is called. If reading the metadata
	 * throws SQLException, the columns added so far are kept and the caller sees no error.
	 */
	public SSTable(ResultSet rs) {
		this(null, null, null, null);
		
		ResultSetMetaData rsmd=null;
		try {
			rsmd = rs.getMetaData();
			for (int i=1; i<=rsmd.getColumnCount(); i++) {
				SSField f = new SSField(rsmd.getColumnName(i).toLowerCase());
				this.add(f);
			}
		} catch (SQLException e) {
		}
		
	}
	
	public SSTable(String name, List<SSOption> genralOptions) {
		this(name, genralOptions, null);
	}
	
	public SSTable(String name, List<SSOption> genralOptions, List<SSField> fields) {
		this(name, genralOptions, fields, null);
	}
	
	/**
	 * Seeds every known general option before the add calls below, so those calls can replace
	 * entries by name. Four of them (animationsEnabled, defaultDateFormat, deleteConfirmation,
	 * messages) carry the mandatory flag and are written unless replaced.
	 */
	public SSTable(String name, List<SSOption> genralOptions, List<SSField> fields, List<SSOption> actions) {
		gral = new HashMap<String, SSOption>();
		gral.put("addRecordButton", new SSOption("addRecordButton", "object", null, null) );
		gral.put("ajaxSettings", new SSOption("ajaxSettings", "object", null, null) );
		gral.put("animationsEnabled", new SSOption("animationsEnabled", "boolean", "true", "true", true) );
		gral.put("columnResizable", new SSOption("columnResizable", "boolean", "true", "true") );
		gral.put("columnSelectable", new SSOption("columnSelectable", "boolean", "true", "true") );
		gral.put("defaultDateFormat", new SSOption("defaultDateFormat", "string", "yy-mm-dd", "dd/mm/yy", true) );
		gral.put("defaultSorting", new SSOption("defaultSorting", "string", null, null) );
		gral.put("deleteConfirmation", new SSOption("deleteConfirmation", "boolean|function", "true", "true", true) );
		gral.put("dialogShowEffect", new SSOption("dialogShowEffect", "string", "fade", "fade") );
		gral.put("gotoPageArea", new SSOption("gotoPageArea", "string", "combobox", "combobox") );
		gral.put("jqueryuiTheme", new SSOption("jqueryuiTheme", "boolean", "false", "false") );
		gral.put("loadingAnimationDelay", new SSOption("loadingAnimationDelay", "int", "500", "500") );
		// Written raw because the option type is object, so this text has to remain a valid object
		// literal for the output to parse.
		String spmsg = "{\"serverCommunicationError\": \"Un Error ha ocurrido mientras se comunicaba con el servidor...\",\"loadingMessage\": \"Cargando Registros...\",\"noDataAvailable\": \"No hay datos disponibles!\",\"addNewRecord\": \"+Nuevo Registro\",\"editRecord\": \"Editar Registro\",\"areYouSure\": \"¿Esta Ud. Seguro?\",\"deleteConfirmation\": \"¿Esta seguro de borrar este registro?\",\"save\": \"Grabar\",\"saving\": \"Grabando..\",\"cancel\": \"Cancelar\",\"deleteText\": \"Borrar\",\"deleting\": \"Borrando..\",\"error\": \"Error!\",\"close\": \"Cerrar\",\"cannotLoadOptionsFor\": \"No puedo cargar las opciones para el campo {0}\",\"pagingInfo\": \"Mostrando {0}-{1} de {2}\",\"pageSizeChangeLabel\": \"# filas\",\"gotoPageLabel\": \"Ir a Pagina\",\"canNotDeletedRecords\": \"No puedo borrar registro {0} de {1} !\",\"deleteProggress\": \"Borrando registro {0} de {1}, procesando...\"}";
		gral.put("messages", new SSOption("messages", "object", null, spmsg, true) );
		gral.put("multiselect", new SSOption("multiselect", "boolean", "false", "false") );
		gral.put("multiSorting", new SSOption("multiSorting", "boolean", "false", "false") );
		gral.put("openChildAsAccordion", new SSOption("openChildAsAccordion", "boolean", "false", "false") );
		gral.put("paging", new SSOption("paging", "boolean", "false", "false") );
		gral.put("pageList", new SSOption("pageList", "string", "normal", "normal") );
		gral.put("pageSize", new SSOption("pageSize", "number", "10", "10") );
		gral.put("pageSizes", new SSOption("pageSizes", "array", "[10, 25, 50, 100, 250, 500]", "[10, 25, 50, 100, 250, 500]") );
		gral.put("pageSizeChangeArea", new SSOption("pageSizeChangeArea", "boolean", "true", "true") );
		gral.put("saveUserPreferences", new SSOption("saveUserPreferences", "boolean", "true", "true") );
		gral.put("selecting", new SSOption("selecting", "boolean", "false", "false") );
		gral.put("selectingCheckboxes", new SSOption("selectingCheckboxes", "boolean", "false", "false") );
		gral.put("selectOnRowClick", new SSOption("selectOnRowClick", "boolean", "true", "true") );
		gral.put("showCloseButton", new SSOption("showCloseButton", "boolean", "false", "false") );
		gral.put("sorting", new SSOption("sorting", "boolean", "false", "false") );
		gral.put("tableId", new SSOption("tableId", "string", null, null) );
		gral.put("title", new SSOption("title", "string", null, null) );
		gral.put("toolbar", new SSOption("toolbar", "object", null, null) );
		gral.put("unAuthorizedRequestRedirectUrl", new SSOption("unAuthorizedRequestRedirectUrl", "string", null, null) );
		
		this.fields = new ArrayList<SSField>();
		this.act = new HashMap<String, SSOption>();
		this.evt = new HashMap<String, SSOption>();
		
		this.setName(name);
		this.addGeneral(genralOptions);
		this.addField(fields);
		this.addAction(actions);
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public SSOption getGeneral(String optionName) {
		return gral.get(optionName);
	}
	
	public void add(SSField newField) {
		if (newField != null) {
			this.fields.add(newField);
		}
	}

	/**
	 * Stores the option as given and does not set its flag. It is written only if the caller
	 * already made it mandatory with a non-null value.
	 */
	public void addGeneral(SSOption option) {
		if (option != null) {
			gral.put(option.getName(), option);
		}
	}
	
	/**
	 * Replaces entries by name for each element, and a null list is ignored.
	 */
	public void addGeneral(List<SSOption> opcions) {
		if (opcions == null) return;
		
		for (SSOption op : opcions) {
			gral.put(op.getName(), op);
		}
	}
	
	public void addField(SSField field) {
		this.add(field);
	}
	
	public void addField(List<SSField> field) {
		if (field != null) {
			this.fields.addAll(field);
		}
	}
	
	public void addAction(SSOption option) {
		if (option != null) {
			this.act.put(option.getName(), option);
		}
	}
	
	public void addAction(List<SSOption> option) {
		if (option == null) return;
		
		for (SSOption op : option) {
			this.act.put(op.getName(), op);
		}
	}

	public void addEvent(SSOption evento) {
		if (evento != null) {
			this.evt.put(evento.getName(), evento);
		}
	}
	
	public void addEvent(List<SSOption> eventos) {
		if (eventos == null) return;
		
		for (SSOption op : eventos) {
			this.evt.put(op.getName(), op);
		}
	}
	
	/**
	 * Parses a spec of the form name:{option:value,...}. Example: "id:{key:true,list:false}" loses
	 * its last character and splits on ":{" into "id" and "key:true,list:false". That gives
	 * setField("id","key","true") and setField("id","list","false"). Input without exactly one
	 * ":{" is ignored. Any pair that does not split into exactly two parts on ':' is skipped, so
	 * values holding ':' or ',' cannot be passed this way. An empty string throws from substring.
	 */
	public void setField(String fieldSetting) {
		fieldSetting = fieldSetting.substring(0, fieldSetting.length()-1);
		String[] split = fieldSetting.split(":\\{");
		if (split.length != 2) return;
		
		split = split[1].split(",");
		for (String sp: split) {
			String[] sp2 = sp.split(":");
			if (sp2.length != 2) continue;

			System.out.println( "SSTable.setField(" + fieldSetting.split(":\\{")[0] + "," + sp2[0] + "," + sp2[1] + ")");
			
			this.setField( fieldSetting.split(":\\{")[0], sp2[0], sp2[1]);
		}
	}
	
	/**
	 * Finds the column ignoring case. If none matches, a new SSField is appended even when
	 * fieldName is not a known option, and such a column emits nothing.
	 */
	public void setField(String row, String fieldName, String fieldValue) {
		SSField field = this.getField(row);
		if (field != null) {
			field.setField(fieldName, fieldValue);
		} else {
			field = new SSField(row);
			field.setField(fieldName, fieldValue);
			this.add(field);
		}
	}
	
	/**
	 * An unknown action is created with type string and the mandatory flag, so its value is
	 * written quoted, e.g. setAction("listAction","/list") gives "listAction":"/list". An existing
	 * action keeps its own type.
	 */
	public void setAction(String action, String value) {
		SSOption op = this.act.get(action);
		if ( op != null ) {
			op.setValue(value);
			op.setMandatory(true);
		} else {
			SSOption newOp = new SSOption( action, "string", null, value, true );
			this.act.put(action, newOp);
		}
	}	
	
	/**
	 * Returns the first column whose name matches ignoring case, or null if none does.
	 */
	public SSField getField(String fieldName) {
		int size = fields.size();
		for (int i=0; i<size; i++) {
			if ( fields.get(i).getName().equalsIgnoreCase(fieldName) ) {
				return fields.get(i);
			}
		}
		return null;
	}
	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to getFieldCount()-1.
	 */
	public SSField getField(int nRow) {
		return fields.get(nRow);
	}
	
	public int getFieldCount() {
		return fields.size();
	}
	
	/**
	 * Works in four fixed steps. General options are joined by commas inside the outer braces,
	 * then an "actions" object follows, then a "fields" object of column entries, then event pairs
	 * at the top level. A group that emits nothing is left out entirely. Example with the seeded
	 * options and one column id marked key: {...,"fields":{"id": {"key":true}}}.
	 */
	public String generate() {
		if (this.getName() == null) return null;
		
		StringBuffer sb = new StringBuffer();
		
		// Opciones Generales
		sb.append("{");
		Set<String> set = this.gral.keySet();
		Iterator<String> iTer = set.iterator();
		List<String> generales = new ArrayList<String>();
		// The order among general, action and event options follows HashMap iteration and is not
		// fixed.
		while (iTer.hasNext()) {
			String key = iTer.next();
			SSOption option = this.gral.get(key);
			String generate = option.generate();
			if (generate != null) generales.add(generate);
		}
		
		if (generales.size() > 0) {
			if (generales.size() == 1) {
				sb.append( generales.get(0) );
			} else {
				sb.append( generales.get(0) );
				for (int i=1; i<generales.size(); i++) {
					sb.append( "," + generales.get(i) );
				}
			}
		}
		
		// Opciones Acciones
		generales.clear();
		set = this.act.keySet();
		iTer = set.iterator();
		while (iTer.hasNext()) {
			String key = iTer.next();
			SSOption option = this.act.get(key);
			String generate = option.generate();
			if (generate != null) generales.add(generate);
		}
		
		if (generales.size() > 0) {
			if (generales.size() == 1) {
				sb.append( ",\"actions\":{");
				sb.append( generales.get(0) );
				sb.append( "}" );
			} else {
				sb.append( ",\"actions\":{");
				sb.append( generales.get(0) );
				for (int i=1; i<generales.size(); i++) {
					sb.append( "," + generales.get(i) );
				}
				sb.append( "}" );
			}
		}
		
		// Campos
		generales.clear();
		// Columns whose generate returns null, because of a null name or no mandatory option, are
		// skipped.
		for (SSField sField : this.fields) {
			String generate = sField.generate();
			if (generate != null) generales.add(generate);
		}
		
		if (generales.size() > 0) {
			if (generales.size() == 1) {
				sb.append( ",\"fields\":{");
				sb.append( generales.get(0) );
				sb.append("}");
			} else {
				sb.append( ",\"fields\":{");
				sb.append( generales.get(0) );
				for (int i=1; i<generales.size(); i++) {
					sb.append("," + generales.get(i) );
				}
				sb.append("}");
			}
		}
		
		// Eventos
		generales.clear();
		if (this.evt.keySet().size() > 0) {
			set = this.evt.keySet();
			iTer = set.iterator();
			while (iTer.hasNext()) {
				String key = iTer.next();
				SSOption option = this.evt.get(key);
				String generate = option.generate();
				if (generate != null) generales.add(generate);
			}
		}
		
		// Each event is appended after a comma as its own top-level pair.
		if (generales.size() > 0) {
			if (generales.size() == 1) {
				sb.append( "," + generales.get(0) );
			} else {
				sb.append( "," + generales.get(0) );
				for (int i=1; i<generales.size(); i++) {
					sb.append( "," + generales.get(i) );
				}
			}
		}
		
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Equality and hash use only the table name.
	 */
	public int hashCode() {
		return this.getName().hashCode();
	}
	
	public boolean equals(Object option) {
		return ((SSTable) option).getName().equals(this.getName());
	}
	
	/**
	 * Returns the same string as generate, or null when the name is null.
	 */
	public String toString() {
		return generate();
	}
	
}
