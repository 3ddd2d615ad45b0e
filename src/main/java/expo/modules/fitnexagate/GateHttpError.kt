/*
 * Exception that pairs an HTTP status with a message, which may be a terminal sub-code.
 */
package expo.modules.fitnexagate

class GateHttpError(val status: Int, message: String) : Exception(message)
