/* Host server stand-in: a XEP-0004 data form, to and from <x xmlns='jabber:x:data'>. */
package telnolor.form;

import java.util.ArrayList;
import java.util.List;

import telnolor.xmpp.Element;

public class Form {

	public static final String XMLNS = "jabber:x:data";

	private final String type;
	private final String title;
	private final String instructions;
	private final List<Field> fields = new ArrayList<>();

	public Form(String type, String title, String instructions) {
		this.type = type;
		this.title = title;
		this.instructions = instructions;
	}

	public Form(Element x) {
		this(x.getAttribute("type"), null, null);
		x.getChildren().stream().filter(child -> child.getName().equals("field")).map(Field::fromElement).forEach(fields::add);
	}

	public void addField(Field field) {
		fields.add(field);
	}

	/**
	 * The first value of the field; null when the field or its value is missing.
	 */
	public String getAsString(String var) {
		String[] values = getAsStrings(var);
		return values == null || values.length == 0 ? null : values[0];
	}

	public String[] getAsStrings(String var) {
		return fields.stream().filter(field -> var.equals(field.getVar())).findFirst().map(Field::getValues).orElse(null);
	}

	public Element getElement() {
		Element x = new Element("x", null, XMLNS).setAttribute("type", type);
		if (title != null) {
			x.addChild(new Element("title", title, null));
		}
		if (instructions != null) {
			x.addChild(new Element("instructions", instructions, null));
		}
		fields.forEach(field -> x.addChild(field.getElement()));
		return x;
	}
}
