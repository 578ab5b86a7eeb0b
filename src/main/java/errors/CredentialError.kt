/*
 * Credential failure with a numeric code; callbacks report it as code and message.
 */
package errors

class CredentialError(message: String, val code: Int) : Exception(message)
