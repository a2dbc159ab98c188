package com.gardafen.members.sdk.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * The body of a multipart upload: the bytes of a picked photo or file (its path, else its content
 * uri), typed by the file's extension, telling the listener how far the upload has come.
 */
public final class UploadCallback extends RequestBody {

	/** Told after each chunk written: the upload and its percentage done (0-100). */
	public interface Listener {
		void onProgress(PhotoData data, int percent);
	}

	private static final int CHUNK_SIZE = 8192;

	private final Context context;
	private final PhotoData data;
	private final Listener listener;

	public UploadCallback(Context context, PhotoData data, Listener listener) {
		this.context = context;
		this.data = data;
		this.listener = listener;
	}

	@Override
	public MediaType contentType() {
		return MediaType.parse(data.getFileExtension(context).mimeType);
	}

	/** The file's size, or -1 (unknown) for a content uri or a missing file. */
	@Override
	public long contentLength() {
		if (data.pathTo != null) {
			File file = new File(data.pathTo);
			if (file.exists()) {
				return file.length();
			}
		}
		return -1;
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		long total = contentLength();
		long written = 0;
		byte[] buffer = new byte[CHUNK_SIZE];
		try (InputStream in = open()) {
			int read;
			while ((read = in.read(buffer)) != -1) {
				sink.write(buffer, 0, read);
				written += read;
				if (listener != null && total > 0) {
					listener.onProgress(data, (int) (written * 100 / total));
				}
			}
		}
		// Without a known size there was no progress along the way: only the end is told.
		if (listener != null && total <= 0) {
			listener.onProgress(data, 100);
		}
	}

	private InputStream open() throws IOException {
		if (data.pathTo != null && new File(data.pathTo).exists()) {
			return new FileInputStream(data.pathTo);
		}
		if (data.uri != null) {
			InputStream in = context.getContentResolver().openInputStream(data.uri);
			if (in != null) {
				return in;
			}
		}
		throw new IOException("No file to upload: " + data.pathTo);
	}
}
