/*
 * Gives garbage collection the SQL database that holds the remote documents.
 */
package local

class DocumentStore(val persistence: SqlDatabase)
