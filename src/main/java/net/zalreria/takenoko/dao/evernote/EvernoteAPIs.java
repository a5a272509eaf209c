/*
 * Holds one instance each of the notebook, tag, user, search and note API classes, created with
 * the holder.
 */
package net.zalreria.takenoko.dao.evernote;

public class EvernoteAPIs {
	public NotebookAPI notebook = new NotebookAPI();
	public TagAPI tag = new TagAPI();
	public UserInfoAPI user = new UserInfoAPI();
	public NoteSearchAPI search = new NoteSearchAPI();
	public NoteAPI noteupdate = new NoteAPI();
}
