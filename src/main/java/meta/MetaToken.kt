/*
 * Stateless marker value; the tests pass one to select a dispatch path.
 */
package meta

class MetaToken
