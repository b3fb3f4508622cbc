/*
 * Holds one named setting with a type label, a default and a current value, and renders it as a
 * single JSON-style name:value pair. Output appears only when the option has a name, a non-null
 * value and the mandatory flag. The default value is stored but never written.
 */
package webapps.ajax1.grid;

public class SSOption {

	private String name;
	private String dataType;
	private String defaultValue;
	private String value;
	/**
	 * False unless set. SSField.setField and SSTable.setAction turn it on when they assign a
	 * value.
	 */
	private boolean mandatory = false;
	
	public SSOption() {
		this(null);
	}

	public SSOption(String name) {
		this(name, null);
	}
	
	public SSOption(String name, String dataType) {
		this(name, dataType, null);
	}

	public SSOption(String name, String dataType, String defaultValue) {
		this(name, dataType, defaultValue, null);
	}

	public SSOption(String name, String dataType, String defaultValue, String value) {
		this(name, dataType, defaultValue, value, false);
	}
	
	public SSOption(String name, String dataType, String defaultValue, String value, boolean mandatory) {
		this.setName(name);
		this.setDataType(dataType);
		this.setDefaultValue(defaultValue);
		this.setValue(value);
		this.setMandatory(mandatory);
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDataType() {
		return dataType;
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}
	
	public String getValue() {
		return value;
	}
	
	public boolean getMandatory() {
		return mandatory;
	}
	
	public boolean isMandatory() {
		return this.getMandatory();
	}
	
	public String generate() {
		if (this.getValue() == null) return null;
		if (this.getName() == null) return null;
		if ( !this.isMandatory() ) return null;
		
		StringBuffer sb = new StringBuffer();
		sb.append("\"" + this.getName() + "\":");
		// Only the type labels string and percentage get quotes, and all other labels, such as
		// boolean or function, are written raw. The value is appended unchanged. Example:
		// title/string/Id gives "title":"Id", while key/boolean/true gives "key":true.
		if (this.getDataType() != null && (this.getDataType().equals("string") || this.getDataType().equals("percentage"))) {
			sb.append("\"");
		}
		sb.append(this.getValue());
		if (this.getDataType() != null && (this.getDataType().equals("string") || this.getDataType().equals("percentage"))) {
			sb.append("\"");
		}
		return sb.toString();
	}
	
	/**
	 * Identity rests on the name alone, matching how the grid classes key their maps by option
	 * name.
	 */
	public int hashCode() {
		return this.getName().hashCode();
	}
	
	public boolean equals(Object option) {
		return ((SSOption) option).getName().equals(this.getName());
	}
	
	/**
	 * Returns null whenever generate does.
	 */
	public String toString() {
		return generate();
	}
}
