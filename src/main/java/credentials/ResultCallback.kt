package credentials

import errors.CredentialError

/**
 * Takes a credential request's outcome back to its caller, who hands it in.
 */
interface ResultCallback {

    /**
     * May receive null; the tests expect an empty result to arrive as null.
     */
    fun onResult(result: Any?)

    fun onError(error: CredentialError)
}
