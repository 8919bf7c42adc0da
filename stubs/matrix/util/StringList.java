package matrix.util;

import java.util.ArrayList;

/**
 * Plain stand-in for the PLM server's string list.
 */
public class StringList extends ArrayList<String> {

	public StringList() {
		super();
	}

	public StringList(int iSize) {
		super(iSize);
	}

	public void addElement(String iValue) {
		add(iValue);
	}
}
