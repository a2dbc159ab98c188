package app.api;

import java.io.File;
import java.util.Locale;

/**
 * A file the server sent instead of JSON (saved to the download folder) with its content type, and
 * the table of file types the app knows by extension and MIME type.
 */
public final class FileExtensions {
	public final File file;
	public final String contentType;

	public FileExtensions(File file, String contentType) {
		this.file = file;
		this.contentType = contentType;
	}

	/** The extension for a content type ("application/pdf; charset=x" gives "pdf"), or null. */
	public static String extensionForMimeType(String mimeType) {
		FileExtension extension = FileExtension.forMimeType(mimeType);
		return extension == null ? null : extension.value;
	}

	public enum FileExtension {
		PDF("pdf", "application/pdf"),
		DOC("doc", "application/msword"),
		DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
		XLS("xls", "application/vnd.ms-excel"),
		XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
		GIF("gif", "image/gif"),
		PNG("png", "image/png"),
		JPG("jpg", "image/jpeg"),
		JPEG("jpeg", "image/jpeg");

		public final String value;
		public final String mimeType;

		FileExtension(String value, String mimeType) {
			this.value = value;
			this.mimeType = mimeType;
		}

		public String typeName() {
			return value;
		}

		/** The first type with this MIME type (parameters after ';' ignored), or null. */
		public static FileExtension forMimeType(String mimeType) {
			if (mimeType == null) {
				return null;
			}
			String type = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
			for (FileExtension extension : values()) {
				if (extension.mimeType.equals(type)) {
					return extension;
				}
			}
			return null;
		}

		/** The type with this extension (any case, without the dot), or null. */
		public static FileExtension forExtension(String extension) {
			for (FileExtension value : values()) {
				if (value.value.equalsIgnoreCase(extension)) {
					return value;
				}
			}
			return null;
		}

		/** Whether a reply of this content type is one of the known file types. */
		public static boolean isSupported(String contentType) {
			return forMimeType(contentType) != null;
		}
	}
}
