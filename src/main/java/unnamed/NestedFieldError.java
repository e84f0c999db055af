/*
 * Groups several FieldError entries under one parent field name and asks them for messages in list
 * order. Equality and hashing cover the name and the list, and since FieldError compares by value,
 * two nested errors match only when every child's details match.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class NestedFieldError {
    private String fieldName;
    private List<FieldError> errors;

    public NestedFieldError(String fieldName, List<FieldError> errors) {
        this.fieldName = fieldName;
        this.errors = errors;
    }

    public List<FieldError> getErrors() {
        return errors;
    }

    /**
     * Scans child errors in order, and each child scans its own details in order, so the result is
     * the first non-empty user message found anywhere; null when none has one or the list is
     * empty.
     */
    public String getFirstMessage() {
        for (FieldError fieldError : errors) {
            if (fieldError.getFirstMessage() != null) return fieldError.getFirstMessage();
        }
        return null;
    }

    /**
     * Concatenates every child's detail codes, not user messages. Example: children with codes [a]
     * and [b, c] give [a, b, c].
     */
    public List<String> getMessages() {
        List<String> messages = new ArrayList<>();
        for (FieldError fieldError : errors) {
            messages.addAll(fieldError.getMessages());
        }
        return messages;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NestedFieldError that = (NestedFieldError) o;

        if (fieldName != null ? !fieldName.equals(that.fieldName) : that.fieldName != null) return false;
        return errors != null ? errors.equals(that.errors) : that.errors == null;
    }

    @Override
    public int hashCode() {
        // A null name or list contributes 0, so objects equal by equals always get the same hash.
        int result = fieldName != null ? fieldName.hashCode() : 0;
        result = 31 * result + (errors != null ? errors.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ApiServerNestedFieldError{" +
                "fieldName='" + fieldName + '\'' +
                ", errors=" + errors +
                '}';
    }
}
