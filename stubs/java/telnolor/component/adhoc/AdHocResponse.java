/* Host server stand-in: what an ad-hoc command answers: elements for the command element, and
   whether the session is complete. */
package telnolor.component.adhoc;

import java.util.ArrayList;
import java.util.List;

import telnolor.xmpp.Element;

public class AdHocResponse {

	private final List<Element> elements = new ArrayList<>();
	private boolean completed = false;

	public void completeSession() {
		this.completed = true;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void addElement(Element element) {
		elements.add(element);
	}

	public List<Element> getElements() {
		return elements;
	}
}
