package telnolor.push.adhoc;

import telnolor.component.adhoc.AdHocCommand;
import telnolor.component.adhoc.AdHocCommandException;
import telnolor.component.adhoc.AdHocResponse;
import telnolor.component.adhoc.AdhHocRequest;
import telnolor.form.Form;
import telnolor.xmpp.Element;

/**
 * Base of the form based commands: a request without a submitted data form gets the form to fill
 * in, a submitted form is handed to submitForm.
 */
public abstract class AbstractAdHocCommand
		implements AdHocCommand {

	@Override
	public void execute(AdhHocRequest request, AdHocResponse response) throws AdHocCommandException {
		Element x = request.getCommand().getChild("x", Form.XMLNS);
		Form form = (x != null && "submit".equals(x.getAttribute("type")))
					? submitForm(request, response, new Form(x))
					: prepareForm(request, response);
		if (form != null) {
			response.addElement(form.getElement());
		}
	}

	protected abstract Form prepareForm(AdhHocRequest request, AdHocResponse response) throws AdHocCommandException;

	protected abstract Form submitForm(AdhHocRequest request, AdHocResponse response, Form form)
			throws AdHocCommandException;
}
