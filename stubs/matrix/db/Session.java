package matrix.db;

/**
 * Plain stand-in for the PLM server's session: it only tells the language.
 */
public class Session {

	public String getLanguage() {
		return "en";
	}
}
