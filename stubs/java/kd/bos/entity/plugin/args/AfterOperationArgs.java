package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: the step after the transaction.
 */
public class AfterOperationArgs extends OperationArgs {

    public AfterOperationArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
