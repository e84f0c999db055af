/*
 * Holds one form field's server error details and derives messages from them. Equality and hashing
 * cover both the field name and the detail list, so two errors match only when their detail lists
 * are equal element by element.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class FieldError {
    private String fieldName;
    private List<ServerErrorDetail> details;

    public FieldError(String name, List<ServerErrorDetail> details) {
        this.fieldName = name;
        this.details = details;
    }

    public List<ServerErrorDetail> getDetails() {
        return details;
    }

    /**
     * Skips details whose user message is null or empty, as TextUtils.isEmpty treats both alike,
     * and returns the first remaining one; null when no detail has one or the list is empty.
     */
    public String getFirstMessage() {
        for (ServerErrorDetail error : details) {
            if (!TextUtils.isEmpty(error.getUserMessage())) return error.getUserMessage();
        }
        return null;
    }

    /**
     * Collects each detail's code, not its user message, in list order. For example, details with
     * codes a and b give [a, b], and an empty details list gives an empty list.
     */
    public List<String> getMessages() {
        List<String> messages = new ArrayList<>();
        for (ServerErrorDetail detail : details) {
            messages.add(detail.getCode());
        }
        return messages;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FieldError that = (FieldError) o;

        if (fieldName != null ? !fieldName.equals(that.fieldName) : that.fieldName != null) return false;
        return details != null ? details.equals(that.details) : that.details == null;
    }

    @Override
    public int hashCode() {
        // A null name or list contributes 0, and the 31 multiplier mixes the two parts, so objects
        // that are equal by equals always hash alike.
        int result = fieldName != null ? fieldName.hashCode() : 0;
        result = 31 * result + (details != null ? details.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ApiServerFieldError{" +
                "fieldName='" + fieldName + '\'' +
                ", details=" + details +
                '}';
    }
}
