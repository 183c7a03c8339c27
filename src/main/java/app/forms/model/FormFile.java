/*
 * Wraps the signature directory that FormFiles reports for the given form name.
 */
package app.forms.model;

import app.dialog.FormFiles;

import java.io.File;

public class FormFile {
	private final File file;

	public FormFile(String formName) {
		file = new FormFiles(formName).getSignatureDir();
	}

	public File getFile() {
		return file;
	}
}
