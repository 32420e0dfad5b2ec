package com.raltafen.clm.tools.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

public final class PdfUtil {

	private PdfUtil() {
	}

	/**
	 * Remplit les champs du formulaire et l'aplatit.
	 */
	public static void fillForm(InputStream in, OutputStream out, Map<String, String> fields) {
		fillForm(in, out, fields, true);
	}

	/**
	 * Remplit les champs texte du formulaire par leur nom ; une valeur nulle laisse le champ vide. Le flux du modèle
	 * est fermé une fois lu.
	 * 
	 * @param flatten
	 *            false garde le formulaire modifiable
	 */
	public static void fillForm(InputStream in, OutputStream out, Map<String, String> fields, boolean flatten) {
		try (in; PDDocument document = PDDocument.load(in)) {
			PDAcroForm form = document.getDocumentCatalog().getAcroForm();
			for (Map.Entry<String, String> entry : fields.entrySet()) {
				PDField field = form.getField(entry.getKey());
				if (field != null && entry.getValue() != null) {
					field.setValue(entry.getValue());
				}
			}
			if (flatten) {
				form.flatten();
			}
			document.save(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

}
