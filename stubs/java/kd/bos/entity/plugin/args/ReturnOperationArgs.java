package kd.bos.entity.plugin.args;

/**
 * Stand-in for the host platform: the last step of an operation, before its result returns.
 */
public class ReturnOperationArgs {
}
