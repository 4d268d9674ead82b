package com.lantavel.hype;

/**
 * An error reported by Hype: a code from {@link ErrorCode} with a description of what failed, the
 * reason it failed and a suggestion of what may mend it. Streams take one as an out-parameter, so
 * a callee may fill it in with {@link #set(ErrorCode, String, String, String)}.
 */
public class Error {

    /**
     * Kept as the int value, so toString has to look the ErrorCode up again.
     */
    private int code;
    private String description;
    private String reason;
    private String suggestion;

    public Error(ErrorCode code, String description, String reason, String suggestion) {
        this.set(code, description, reason, suggestion);
    }

    /**
     * Description, reason and suggestion stay null; toString then prints "null" for each.
     */
    public Error(ErrorCode code) {
        this(code, null, null, null);
    }

    /**
     * Replaces every field, so an Error passed in as an out-parameter carries the callee's error.
     */
    public final void set(ErrorCode code, String description, String reason, String suggestion) {
        // A null code throws NullPointerException here.
        this.code = code.getValue();
        this.description = description;
        this.reason = reason;
        this.suggestion = suggestion;
    }

    /**
     * @return The numeric code, as {@link ErrorCode#getValue()} gives it.
     */
    public final int getCode() {
        return this.code;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getReason() {
        return this.reason;
    }

    public final String getSuggestion() {
        return this.suggestion;
    }

    @Override
    public String toString() {
        ErrorCode errorCode = ErrorCode.getValue(this.code);
        // The code is printed in hex as well, for example 255 as 0xff.
        return String.format("Error %s (0x%x): %s %s %s", errorCode, this.code, this.description, this.reason,
                this.suggestion);
    }
}
