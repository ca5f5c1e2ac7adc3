/*
 * Groups a document title, a page count and a file path into one record with public fields.
 */
package eu.dradelio.mfp1.npa;

public class CommandParams {
	public String		title = null;
	public int			pageCount = 0;
	public String		path = null;

	public CommandParams() { }
	public CommandParams( String title, int pageCount, String path ) {
		this.title = title;
		this.pageCount = pageCount;
		this.path = path;
	}
	
}
