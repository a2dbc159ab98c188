package http2

import java.io.IOException

/**
 * The error code is kept as a field so callers can read it without parsing the message.
 */
class StreamResetException(@JvmField val errorCode: ErrorCode) : IOException("stream was reset: $errorCode")
