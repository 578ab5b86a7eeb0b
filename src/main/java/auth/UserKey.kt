/*
 * Identifies a user by uid, which the SQL stores use to filter and key rows.
 */
package auth

class UserKey(val uid: String)
