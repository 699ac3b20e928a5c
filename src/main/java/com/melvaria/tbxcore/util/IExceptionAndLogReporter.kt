package com.melvaria.tbxcore.util

/**
 * Describes methods used for reporting exceptions and logs.
 */
interface IExceptionAndLogReporter {
    /**
     * Reports the exception.
     * @param exception The exception to be reported.
     * @param message The message to be reported.
     * @param args The message arguments.
     */
    fun onException(exception: Exception, message: String = "", vararg args: Any)

    /**
     * Reports the throwable.
     * @param throwable The throwable to be reported.
     * @param message The message to be reported.
     * @param args The message arguments.
     */
    fun onThrowable(throwable: Throwable, message: String = "", vararg args: Any)

    /**
     * Logs the message with the given priority and tag.
     */
    fun log(priority: Int, tag: String, message: String, throwable: Throwable?)

    /**
     * Reports the debug log.
     * @param message The message to be reported.
     * @param args The message arguments.
     */
    fun logD(message: String, vararg args: Any)

    /**
     * Reports the error log.
     * @param message The message to be reported.
     * @param args The message arguments.
     */
    fun logE(message: String, vararg args: Any)

    /**
     * Reports the error log.
     * @param throwable The throwable to be reported.
     * @param message The message to be reported.
     * @param args The message arguments.
     */
    fun logE(throwable: Throwable, message: String, vararg args: Any)

    /**
     * Reports the info log.
     * @param message The message to be reported.
     * @param args The message arguments.
     */
    fun logI(message: String, vararg args: Any)

    /**
     * Reports the verbose log.
     * @param message The message to be reported.
     * @param args The message arguments.
     */
    fun logV(message: String, vararg args: Any)

    /**
     * Reports the warning log.
     * @param message The message to be reported.
     * @param args The message arguments.
     */
    fun logW(message: String, vararg args: Any)

    /**
     * Logs the CURL order.
     * @param curl The CURL order to be logged.
     */
    fun logCurl(curl: String)
}
