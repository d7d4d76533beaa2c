package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidationErrorInfo;

/**
 * Stand-in for the host platform: what an operation gives back to its caller.
 */
public class OperationResult {

    private boolean success;

    private String message;

    private boolean showMessage = true;

    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public void addErrorInfo(ValidationErrorInfo errorInfo) {
        errors.add(errorInfo);
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return errors;
    }
}
