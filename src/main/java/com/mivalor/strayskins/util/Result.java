/*
 * Holds either a success or an error value, plus an explicit flag. A null success value therefore
 * cannot be mistaken for an error. Callers check isError before using the matching getter, and the
 * other getter returns null.
 */
package com.mivalor.strayskins.util;

/**
 * 成功值或错误值之一。
 */
public final class Result<S, E> {
    private final S successValue;
    private final E errorValue;
    private final boolean error;

    private Result(S successValue, E errorValue, boolean error) {
        this.successValue = successValue;
        this.errorValue = errorValue;
        this.error = error;
    }

    public static <S, E> Result<S, E> success(S value) {
        return new Result<>(value, null, false);
    }

    public static <S, E> Result<S, E> error(E value) {
        return new Result<>(null, value, true);
    }

    public boolean isError() {
        return error;
    }

    public S getSuccessValue() {
        return successValue;
    }

    public E getErrorValue() {
        return errorValue;
    }
}
