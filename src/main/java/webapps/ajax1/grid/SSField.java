/*
 * Describes one column of a client-side grid as a map of named SSOption entries, and renders the
 * options a caller has set as a JSON-style member. The constructor seeds every entry with defaults
 * but marks none of them mandatory. setField changes entries and turns that flag on. generate asks
 * each option for its own text and keeps only the non-null results, so a field nobody has touched
 * produces nothing.
 */
package webapps.ajax1.grid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SSField {

	private String name;
	/**
	 * Keyed by option name. setField(String,String) can change only the names seeded in the
	 * constructor, while setField(SSOption) can also add new ones.
	 */
	private Map<String, SSOption> fields = new HashMap<String, SSOption>();
	
	public SSField() {
		this(null);
	}
	
	public SSField(String name) {
		fields.put("columnResizable", new SSOption("columnResizable", "boolean", "true", "true") );
		fields.put("create", new SSOption("create", "boolean", "true", "true") );
		fields.put("edit", new SSOption("edit", "boolean", "true", "true") );
		fields.put("defaultValue", new SSOption("defaultValue", "string", null, null) );
		fields.put("dependsOn", new SSOption("dependsOn", "string|array", null, null) );
		fields.put("display", new SSOption("display", "function", null, null) );
		fields.put("input", new SSOption("input", "function", null, null) );
		fields.put("inputClass", new SSOption("inputClass", "string", null, null) );
		fields.put("inputTitle", new SSOption("inputTitle", "string", null, null) );
		fields.put("key", new SSOption("key", "boolean", "false", "false") );
		fields.put("list", new SSOption("list", "boolean", "true", "true") );
		fields.put("listClass", new SSOption("listClass", "string", null, null) );
		fields.put("options", new SSOption("options", "object|array|URL|function", null, null) );
		fields.put("optionsSorting", new SSOption("optionsSorting", "string", null, null) );
		fields.put("sorting", new SSOption("sorting", "boolean", "true", "true") );
		fields.put("title", new SSOption("title", "string", null, null) );
		fields.put("type", new SSOption("type", "string", "text", "text") );
		fields.put("visibility", new SSOption("visibility", "string", "visible", "visible") );
		fields.put("width", new SSOption("width", "percentage", "10%", "visible") );
		
		this.setName(name);
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Replaces any entry with the same name and sets the mandatory flag on the passed object
	 * itself. That option is then written whenever its value is not null.
	 */
	public void setField(SSOption option) {
		fields.put( option.getName(), option );
		option.setMandatory(true);
	}
	
	/**
	 * Unknown option names are ignored without notice. Example: setField("key","true") makes
	 * generate emit "key":true.
	 */
	public void setField(String option, String value) {
		SSOption op = fields.get(option);
		if (op != null) {
			op.setValue(value);
			op.setMandatory(true);
		}
	}
	
	public String getName() {
		return name;
	}
	
	public SSOption getField(String fieldName) {
		return fields.get(fieldName);
	}
	
	public String generate() {
		if (this.getName() == null) return null;
		
		// The title falls back to the field name, but that value is written only if the title
		// option was already marked mandatory. The change stays in the option for later calls.
		SSOption titleOption = this.getField("title");
		if (titleOption.getValue() == null) titleOption.setValue(this.getName());
		
		StringBuffer sb = new StringBuffer();
		Set<String> set = fields.keySet();
		Iterator<String> iterator = set.iterator();
		List<String> collIns = new ArrayList<String>();
		// HashMap iteration has no fixed order, so options may come out in a different order from
		// the one in which they were put.
		while (iterator.hasNext()) {
			String key = iterator.next();
			SSOption option = fields.get(key);
			String generate = option.generate();
			if (generate != null) collIns.add(generate);
		}
		// Both branches give the same shape, e.g. "id": {"key":true,"list":false}. With no emitted
		// option the method returns null, and SSTable.generate skips such columns.
		if (collIns.size() > 0) {
			if ( collIns.size() == 1 ) {
				sb.append("\"" + this.getName() + "\": {");
				sb.append(collIns.get(0));
				sb.append("}");
			} else {
				sb.append("\"" + this.getName() + "\": {");
				sb.append(collIns.get(0));
				for (int i=1; i<collIns.size(); i++) {
					sb.append("," + collIns.get(i));
				}
				sb.append("}");
			}
			return sb.toString();
		}
		return null;
	}
}
