package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/**
 * Stand-in for the host platform: a check that an operation runs on its records before the
 * transaction. A record given an error drops out of the operation.
 */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;

    private OperateOption option;

    private String entityKey;

    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    /** The host hands the validator the operation's records and option. */
    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option) {
        this.dataEntities = dataEntities;
        this.option = option;
    }

    public void initializeConfiguration() {
    }

    public abstract void validate();

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        errors.add(new ValidationErrorInfo(entityKey, dataEntity.getDataEntity().getPkValue(),
            dataEntity.getDataEntityIndex(), 0, "error", "", message, level));
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public List<ValidationErrorInfo> getErrors() {
        return errors;
    }
}
