/*
 * Error for unsupported saves; as an IllegalStateException, generic handlers also catch it.
 */
package org.solteren.sim

class UnsupportedSaveException(message: String) : IllegalStateException(message)
