package com.melvaria.tbxcore.http

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 *  Klasse, die zum Erzeugen der Fehlerobjekte aus den HTTP Response-Fehlern benutzt wird.
 */
open class ApiError {

    /**
     * HTTP Response Code, zu dem der Fehler gehört.
     */
    var responseCode: Int? = null

    /**
     * ID eines Fehlers. Hilft den Fehler schneller zu finden, wenn es bei einem HTTP Response zu
     * einem Fehler gekommen ist.
     */
    @SerializedName("code")
    var errorCode: String? = null

    /**
     * Nachricht zu dem Fehler.
     */
    @SerializedName("message")
    var errorMessage: String? = null
        /**
         * Callers cannot assign this field. It is filled only when Gson deserializes the object or
         * from inside this class.
         */
        private set

    /**
     * Details zu dem Fehler.
     */
    @SerializedName("details")
    var errorDetails: String? = null
        private set

    companion object {

        /**
         * Statische Strings zum Erzeugen von [ApiError][.errorCode]
         */
        const val CLOUD_PAY_NO_KEY = "CLOUD_PAY_NO_KEY"
        const val UNITY_NO_TOKEN = "UNITY_NO_TOKEN"
        const val CLOUD_PAY_NO_TOKEN = "CLOUD_PAY_NO_TOKEN"
        const val CLOUD_PAY_DISABLED = "CLOUD_PAY_DISABLED"
        const val EMPTY_RESPONSE = "EMPTY_RESPONSE"
        const val APP_FAILURE_STATE = "APP_FAILURE_STATE"
        const val MISSING_PARAMS = "MISSING_PARAMS"

        const val IDP_MISSING_SHORT_NAME = "IDP_MISSING_SHORT_NAME"
        const val SP_AUTH_ASSERT_CODE_MISSING = "SP_AUTH_ASSERT_CODE_MISSING"
        const val IDP_AUTH_WRONG_PARAM = "IDP_AUTH_WRONG_PARAM"
        const val IDP_AUTH_EMPTY_DATA = "IDP_AUTH_EMPTY_DATA"
        const val SP_AUTH_DATA_REQUEST_URL_OR_STATE_MISSING = "SP_AUTH_DATA_REQUEST_URL_OR_STATE_MISSING"
        const val SP_AUTH_DATA_REQUEST_NOT_REDIRECT = "SP_AUTH_DATA_REQUEST_NOT_REDIRECT"
        const val SP_AUTH_MISSING_TOKEN = "SP_AUTH_MISSING_TOKEN"

        const val CP_002 = "CP-002"
        const val CP_004 = "CP-004"
        const val CP_006 = "CP-006"
        const val CP_037 = "CP-037"

        const val CP_042 = "CP-042"
        const val CP_137 = "CP-137"
        const val CP_500 = "CP-500"

        const val CPAY_001 = "CPAY-001"
        const val CPAY_004 = "CPAY-004"
        const val CPAY_006 = "CPAY-006"
        const val CPAY_008 = "CPAY-008"
        const val CPAY_015 = "CPAY-015"
        const val CPAY_019 = "CPAY-019"

        const val CPAY_020 = "CPAY-020"
        const val CPAY_022 = "CPAY-022"
        const val CPAY_026 = "CPAY-026"
        const val CPAY_029 = "CPAY-029"
        const val CIB_001 = "CIB-001"
        const val GE_001 = "GE-001"
        const val PA_004 = "PA-004"
        const val PD_405 = "PD-405"
        const val PS_002 = "PS-002"

        const val SE_001 = "SE-001"
        const val SE_002 = "SE-002"
        const val SE_003 = "SE-003"
        const val SE_004 = "SE-004"
        const val SE_005 = "SE-005"
        const val SE_006 = "SE-006"
        const val SE_007 = "SE-007"

        const val ICL_001 = "ICL-001"
        const val ICL_002 = "ICL-002"

        const val IP_001 = "IP-001"
        const val IP_002 = "IP-002"

        const val IDP_005 = "IDP-005"
        const val IDP_046 = "IDP-046"
        const val UN_020 = "UN-020"
        const val CS_011 = "CS-011"

        const val CS_012 = "CS-012"


        /**
         * Erzeugen einen ApiError mit dem entsprechenden Error Code
         *
         * @param code Der errorCode, das eingeführt werden soll.
         */
        fun createWithErrorCode(code: String): ApiError {
            // Only errorCode is set. responseCode, errorMessage and errorDetails stay null.
            val error = ApiError()
            error.errorCode = code
            return error
        }

        /**
         *
         * @param errorCode        zu prüfender ApiError errorCode
         * @param errorCodeList Liste an [errorCodes][ApiError.errorCode], in denen errorCode
         * enthalten sein soll.
         *
         * @return true, wenn errorCode in den zu prüfenden errorCodes enthalten ist.
         */
        fun isErrorCodeIn(
                errorCode: String?,
                errorCodeList: List<String>
        ): Boolean {
            // A null errorCode never matches, because the list holds only non-null codes. An empty
            // list always gives false. The comparison ignores letter case.
            return errorCodeList.any { it.equals(errorCode, true) }
        }

        /**
         * Variante von [isErrorCodeIn] für einen einzelnen errorCode
         *
         * @param errorCode        der ApiError errorCode
         * @param errorCodeToCheck errorCode, der geprüft werden soll.
         *
         * @return true, wenn errorCode gleich errorCodeToCheck ist (ohne Groß-/Kleinschreibung).
         */
        fun isErrorCodeIn(errorCode: String?, errorCodeToCheck: String): Boolean {
            // Wraps the single code in a list so that null handling and case-insensitive matching
            // are the same as in the list variant.
            val errorCodeList: MutableList<String> = ArrayList()
            errorCodeList.add(errorCodeToCheck)
            return isErrorCodeIn(errorCode, errorCodeList)
        }

        /**
         * Prüft, ob der errorCode ein Geräte- oder Authorisierungsfehler ist.
         *
         * @param errorCode der zu prüfende errorCode
         *
         * @return true, wenn errorCode CP-006, CP-037, CP-137, CP-004 oder ICL-001 ist
         */
        fun isWrongDeviceError(errorCode: String?): Boolean {
            // These codes are the union of the isAuthTokenError codes and the isDeviceError codes.
            return isErrorCodeIn(
                    errorCode,
                    listOf(
                            CP_006,
                            CP_037,
                            CP_137,
                            CP_004,
                            ICL_001
                    )
            )
        }
    }

    override fun toString(): String {

        // Null fields are printed as the text "null". responseCode is not included.
        return String.format("Code: %s, Message: %s, Details: %s", errorCode, errorMessage, errorDetails)

    }

    /**
     * Prüft, ob der ApiError errorCode = code enthaelt
     *
     * @param code welcher errorCode ueberprueft werden soll.
     *
     * @return true, wenn ApiError errorCode = code enthaelt.
     */
    fun isErrorCode(code: String?): Boolean {
        // Kotlin's nullable equals treats two nulls as equal, so a null errorCode matches a null
        // code. Letter case is ignored, so "cp-037" matches "CP-037".
        return errorCode.equals(code, ignoreCase = true)
    }

    /**
     * Prüft, ob der ApiError errorCode CP-037, CP-137 oder ICL-001 enthält.
     *
     * @return true, wenn ApiError einen dieser errorCodes enthält.
     */
    fun isAuthTokenError(): Boolean {
        // Matching ignores letter case. A null errorCode gives false.
        return isErrorCodeIn(errorCode, listOf(CP_037, CP_137, ICL_001))
    }

    /**
     * Prüft, ob der ApiError errorCode CP-004 oder CP-006 enthaelt.
     *
     * @return true, wenn ApiError errorCode CP-004 oder CP-006 enthaelt.
     */
    fun isDeviceError(): Boolean {
        return isErrorCodeIn(errorCode, listOf(CP_004, CP_006))
    }

    fun isUserHasNoAccessURNError(): Boolean {
        // This check compares with letter case. The other checks here ignore it.
        return this.errorCode.equals(CS_011)
    }

    fun toJsonString(): String {
        // Gson skips null fields by default. responseCode has no SerializedName, so it is written
        // under its field name.
        return Gson().toJson(this)
    }



}
