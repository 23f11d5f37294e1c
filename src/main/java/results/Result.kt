/*
 * Gives the exception inside a Failure, or null for any other value.
 */
package results

import outcome.Failure

object Result {
    fun exceptionOf(value: Any?): Throwable? = (value as? Failure)?.exception
}
