/*
 * Gives each pending task's factory the backend to start its work on.
 */
package core

import remote.Backend

class TaskSource(val backend: Backend)
