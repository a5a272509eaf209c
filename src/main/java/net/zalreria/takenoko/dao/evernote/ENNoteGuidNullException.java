/*
 * Unchecked exception extending IllegalArgumentException, with empty and message constructors and
 * no added state.
 */
package net.zalreria.takenoko.dao.evernote;

public class ENNoteGuidNullException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;

	public ENNoteGuidNullException() {
		super();
	}

	public ENNoteGuidNullException(String detailMessage) {
		super(detailMessage);
	}
}
