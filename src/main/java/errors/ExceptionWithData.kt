/*
 * Exception that carries a string error code beside its message.
 */
package errors

class ExceptionWithData(val code: String, override val message: String) : Exception(message)
