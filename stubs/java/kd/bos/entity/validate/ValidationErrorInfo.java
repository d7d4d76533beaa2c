package kd.bos.entity.validate;

/**
 * Stand-in for the host platform: one error of an operation, tied to a record.
 */
public class ValidationErrorInfo {

    private final Object pkValue;

    private final int dataEntityIndex;

    private final String errorCode;

    private final String message;

    /**
     * This stub keeps only pkValue, dataEntityIndex, errorCode and message; the platform class
     * also keeps the entity key, row index, title and level.
     */
    public ValidationErrorInfo(String entityKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
        String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.errorCode = errorCode;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
