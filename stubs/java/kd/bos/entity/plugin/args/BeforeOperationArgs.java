package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: the step before the transaction, which may cancel the operation.
 */
public class BeforeOperationArgs extends OperationArgs {

    private boolean cancel;

    public BeforeOperationArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
