/* Host server stand-in: stanza error conditions: each gives its error type and builds the error answer to a stanza. */
package telnolor.xmpp;

public enum Authorization {
	BAD_REQUEST("bad-request", "modify"),
	FEATURE_NOT_IMPLEMENTED("feature-not-implemented", "cancel"),
	FORBIDDEN("forbidden", "auth"),
	INTERNAL_SERVER_ERROR("internal-server-error", "wait"),
	ITEM_NOT_FOUND("item-not-found", "cancel");

	private final String condition;
	private final String errorType;

	Authorization(String condition, String errorType) {
		this.condition = condition;
		this.errorType = errorType;
	}

	/**
	 * The error answer: from and to swapped, type error, the request's children kept.
	 */
	public Element getResponseMessage(Element request, String text) {
		Element response = new Element(request.getName());
		request.getAttributes().forEach(response::setAttribute);
		response.setAttribute("from", request.getAttribute("to")).setAttribute("to", request.getAttribute("from"));
		response.setAttribute("type", "error");
		request.getChildren().forEach(response::addChild);
		Element error = new Element("error").setAttribute("type", errorType);
		error.addChild(new Element(condition, null, "urn:ietf:params:xml:ns:xmpp-stanzas"));
		if (text != null) {
			error.addChild(new Element("text", text, "urn:ietf:params:xml:ns:xmpp-stanzas"));
		}
		return response.addChild(error);
	}
}
