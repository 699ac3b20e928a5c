/*
 * Routes each report and log call to an optional delegate and, when none is set, writes it to
 * Android's Log instead. initialize stores the delegate and destroy clears it, so calls before
 * initialize or after destroy use the local fallback. Each method checks the delegate first; most
 * fallbacks treat message as a format string filled from args.
 */
package com.melvaria.tbxcore.util

import android.util.Log

/**
 * Singleton that forwards exceptions and logs to the delegate set through [initialize].
 *
 * If there is no delegate specified, then it will just log the information.
 */
object ExceptionAndLogReporter : IExceptionAndLogReporter {
    private const val TAG = "TbxPlayer"
    /**
     * Null until initialize runs and again after destroy; while null, every method logs locally.
     */
    private var delegate: IExceptionAndLogReporter? = null

    /**
     * Replaces any earlier delegate; there is no chaining.
     */
    fun initialize(delegateImpl: IExceptionAndLogReporter) {
        delegate = delegateImpl
    }

    fun destroy() {
        delegate = null
    }

    override fun onException(exception: Exception, message: String, vararg args: Any) {
        if (delegate != null) {
            // The safe call is needed because a mutable property cannot be smart-cast after the
            // null check.
            delegate?.onException(exception, message, *args)
        } else {
            // The message is a format pattern: "id %d" with args 7 logs "id 7", and a specifier
            // without a matching argument makes String.format throw.
            Log.e(TAG, String.format(message, *args), exception)
        }
    }

    override fun onThrowable(throwable: Throwable, message: String, vararg args: Any) {
        if (delegate != null) {
            delegate?.onThrowable(throwable, message, *args)
        } else {
            Log.e(TAG, String.format(message, *args), throwable)
        }
    }

    /**
     * Unlike the other fallbacks, this one uses the caller's tag rather than TAG and does not
     * format the message.
     */
    override fun log(priority: Int, tag: String, message: String, throwable: Throwable?) {
        if (delegate != null) {
            delegate?.log(priority, tag, message, throwable)
        } else {
            // The fallback logs at the given priority, with the throwable's stack trace if any.
            Log.println(priority, tag, message + if (throwable != null) "\n" + Log.getStackTraceString(throwable) else "")
        }
    }

    override fun logD(message: String, vararg args: Any) {
        if (delegate != null) {
            delegate?.logD(message, *args)
        } else {
            Log.d(TAG, String.format(message, *args))
        }
    }

    override fun logE(message: String, vararg args: Any) {
        if (delegate != null) {
            delegate?.logE(message, *args)
        } else {
            Log.e(TAG, String.format(message, *args))
        }
    }

    override fun logE(throwable: Throwable, message: String, vararg args: Any) {
        if (delegate != null) {
            delegate?.logE(throwable, message, *args)
        } else {
            Log.e(TAG, String.format(message, *args), throwable)
        }
    }

    override fun logI(message: String, vararg args: Any) {
        if (delegate != null) {
            delegate?.logI(message, *args)
        } else {
            Log.i(TAG, String.format(message, *args))
        }
    }

    override fun logV(message: String, vararg args: Any) {
        if (delegate != null) {
            delegate?.logV(message, *args)
        } else {
            Log.v(TAG, String.format(message, *args))
        }
    }

    override fun logW(message: String, vararg args: Any) {
        if (delegate != null) {
            delegate?.logW(message, *args)
        } else {
            Log.w(TAG, String.format(message, *args))
        }
    }

    /**
     * The curl text is logged verbatim at debug level, so any percent signs in it are kept as
     * written.
     */
    override fun logCurl(curl: String) {
        if (delegate != null) {
            delegate?.logCurl(curl)
        } else {
            Log.d(TAG, curl)
        }
    }
}
