/* Host server stand-in: a XEP-0004 data form field. */
package telnolor.form;

import telnolor.xmpp.Element;

public class Field {

	private final String type;
	private final String var;
	private final String label;
	private final String[] values;
	private String[] optionLabels;
	private String[] optionValues;

	private Field(String type, String var, String label, String... values) {
		this.type = type;
		this.var = var;
		this.label = label;
		this.values = values;
	}

	public static Field fieldListSingle(String var, String value, String label, String[] optionLabels,
										String[] optionValues) {
		Field field = new Field("list-single", var, label, value);
		field.optionLabels = optionLabels;
		field.optionValues = optionValues;
		return field;
	}

	public static Field fieldTextSingle(String var, String value, String label) {
		return new Field("text-single", var, label, value);
	}

	public static Field fieldTextMulti(String var, String value, String label) {
		return new Field("text-multi", var, label, value);
	}

	public static Field fieldTextMulti(String var, String[] values, String label) {
		return new Field("text-multi", var, label, values);
	}

	public static Field fieldTextPrivate(String var, String value, String label) {
		return new Field("text-private", var, label, value);
	}

	public static Field fieldFixed(String value) {
		return new Field("fixed", null, null, value);
	}

	/**
	 * A field as submitted: its type and label do not matter.
	 */
	static Field fromElement(Element element) {
		return new Field(element.getAttribute("type"), element.getAttribute("var"), element.getAttribute("label"),
						 element.getChildren()
								 .stream()
								 .filter(child -> child.getName().equals("value") && child.getCData() != null)
								 .map(Element::getCData)
								 .toArray(String[]::new));
	}

	public String getVar() {
		return var;
	}

	public String[] getValues() {
		return values;
	}

	public Element getElement() {
		Element field = new Element("field").setAttribute("type", type).setAttribute("var", var).setAttribute("label", label);
		for (int i = 0; optionValues != null && i < optionValues.length; i++) {
			field.addChild(new Element("option").setAttribute("label", optionLabels[i])
								   .addChild(new Element("value", optionValues[i], null)));
		}
		for (String value : values) {
			field.addChild(new Element("value", value, null));
		}
		return field;
	}
}
