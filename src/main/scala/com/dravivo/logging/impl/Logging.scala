package com.dravivo.logging.impl

object Logging {
  /**
   * Left holds the LoggingException, Right the result.
   */
  type ErrorOr[A] = Either[com.dravivo.logging.LoggingException, A]
  type JsonConfig = com.dravivo.thirdparty.org.json.JSONObject

  implicit class RichErrorOr[A](errorOr: ErrorOr[A]) {
    // Returns the right value, or throws the contained LoggingException
    private[impl] def getOrThrow(): A = errorOr.fold(throw _, identity)
  }

  /**
   * The String => Unit type selects the println(String) overload.
   */
  private[impl] def systemErrPrintln: String => Unit =
    System.err.println
}
