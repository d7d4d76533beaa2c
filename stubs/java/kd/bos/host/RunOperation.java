package kd.bos.host;

import java.nio.file.Path;
import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Stand-in for the host platform: runs an operation as the host does when a user starts it on
 * some records, prints the OperationResult and writes the data file back.
 *
 * <pre>RunOperation data.json entity operation id[,id...] [name=value ...]</pre>
 */
public final class RunOperation {

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: RunOperation <data.json> <entity> <operation> <id[,id...]> [name=value ...]");
            System.exit(2);
        }
        Path file = Path.of(args[0]);
        DataStore.open(file);
        Object[] pks = Arrays.stream(args[3].split(",")).map(Long::valueOf).toArray();
        OperationResult result;
        try {
            result = OperationServiceHelper.executeOperate(args[2], args[1], pks,
                option(Arrays.copyOfRange(args, 4, args.length)));
        } catch (RuntimeException e) {
            // the transaction was undone: nothing is written back
            System.out.println("failed: " + e);
            System.exit(1);
            return;
        }
        System.out.println("success: " + result.isSuccess());
        if (result.getMessage() != null) {
            System.out.println("message: " + result.getMessage());
        }
        for (ValidationErrorInfo error : result.getAllErrorInfo()) {
            System.out.println("error (" + error.getPkValue() + "): " + error.getMessage());
        }
        DataStore.write(file);
    }

    /** The option holding the variables, each given as "name=value". */
    public static OperateOption option(String... variables) {
        OperateOption option = OperateOption.create();
        for (String variable : variables) {
            int eq = variable.indexOf('=');
            option.setVariableValue(variable.substring(0, eq), variable.substring(eq + 1));
        }
        return option;
    }
}
