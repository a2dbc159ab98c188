package app.api;

/** A failed call to the app server: the HTTP or app error code and its message. */
public final class ApiError {
	public final int code;
	public final String message;

	public ApiError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return "ApiError{code=" + code + ", message='" + message + "'}";
	}
}
