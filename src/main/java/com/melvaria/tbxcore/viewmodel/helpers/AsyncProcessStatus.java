package com.melvaria.tbxcore.viewmodel.helpers;

/**
 * State of an async process as the UI observes it. Written in Java so that Kotlin callers can read
 * isLoading, isNotLoading and isForbidden both as properties and as calls.
 */
public class AsyncProcessStatus<T> {

    public enum Status { LOADING, SUCCESS, FAILURE, FORBIDDEN, NO_CONNECTION }

    private final Status status;
    private final T data;
    /**
     * The string resource id of a connection failure's message; 0 when there is none.
     */
    private final int errorCode;
    /**
     * The only mutable field; starts false and changes only through setWasUsed.
     */
    private boolean wasUsed = false;

    /**
     * Private: instances come only from the factories.
     */
    private AsyncProcessStatus(Status status, T data, int errorCode) {
        this.status = status;
        this.data = data;
        this.errorCode = errorCode;
    }

    /**
     * LOADING and NO_CONNECTION never carry data.
     */
    public static <T> AsyncProcessStatus<T> createLoading() {
        return new AsyncProcessStatus<>(Status.LOADING, null, 0);
    }

    public static <T> AsyncProcessStatus<T> createFailure(T data) {
        return new AsyncProcessStatus<>(Status.FAILURE, data, 0);
    }

    public static <T> AsyncProcessStatus<T> createFailure(int errorCode, T data) {
        return new AsyncProcessStatus<>(Status.FAILURE, data, errorCode);
    }

    /**
     * Forbidden keeps its data but never a message id.
     */
    public static <T> AsyncProcessStatus<T> createForbidden(T data) {
        return new AsyncProcessStatus<>(Status.FORBIDDEN, data, 0);
    }

    public static <T> AsyncProcessStatus<T> createNoConnection() {
        return new AsyncProcessStatus<>(Status.NO_CONNECTION, null, 0);
    }

    public T getData() {
        return data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean getWasUsed() {
        return wasUsed;
    }

    public void setWasUsed(boolean wasUsed) {
        this.wasUsed = wasUsed;
    }

    public boolean isLoading() {
        return status == Status.LOADING;
    }

    /**
     * Not the negation of isSuccess: failures also count as not loading.
     */
    public boolean isNotLoading() {
        return status != Status.LOADING;
    }

    public boolean isSuccess() {
        return status == Status.SUCCESS;
    }

    public boolean isNoConnection() {
        return status == Status.NO_CONNECTION;
    }

    public boolean isForbidden() {
        return status == Status.FORBIDDEN;
    }
}
