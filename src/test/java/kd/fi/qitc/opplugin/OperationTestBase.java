/*
 * Base class for the operation tests. It reopens the stubs sample data before each test so every
 * test starts from the same records. It also offers helpers to run an operation and to load tasks,
 * the sample library, traces and error messages. Task ids are TASK plus a sample number, so task 3
 * is 1000000000503.
 */
package kd.fi.qitc.opplugin;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.host.DataStore;
import kd.bos.host.RunOperation;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs the registered operations on the sample data of stubs/, as the host does.
 */
abstract class OperationTestBase {

    /**
     * Ids of users, a group, the sample library and the task base in the sample data.
     */
    static final long ZHANGSAN = 1000000000011L;
    static final long LISI = 1000000000012L;
    static final long ZHAOLIU = 1000000000014L;
    static final long GROUP_2 = 1000000000102L;
    static final long SAMPLE_LIB = 1000000000401L;
    static final long TASK = 1000000000500L;

    @BeforeEach
    void openSampleData() throws Exception {
        // Runs before each test, so changes made by one test do not carry into the next.
        DataStore.open(Path.of("stubs/sample-data.json"));
    }

    /** Runs an operation on records; each variable is "name=value". */
    static OperationResult run(String entity, String operation, List<Long> ids, String... variables) {
        // Variables pass through as "name=value" strings, for example "operation=taskallocation".
        return OperationServiceHelper.executeOperate(operation, entity, ids.toArray(), RunOperation.option(variables));
    }

    /** The task with the sample data's number, 1 to 8. */
    static DynamicObject task(int number) {
        // Adds the number to TASK. For example, task(8) loads 1000000000508.
        return BusinessDataServiceHelper.loadSingle(TASK + number, "bfqc_task");
    }

    static DynamicObject sampleLib() {
        return BusinessDataServiceHelper.loadSingle(SAMPLE_LIB, "bfqc_samplelib");
    }

    static List<Long> tasks(int... numbers) {
        return Arrays.stream(numbers).mapToObj(n -> TASK + n).collect(Collectors.toList());
    }

    static DynamicObject[] traces(int taskNumber) {
        // Loads every trace of one task. Callers read index 0 as the first trace and the last
        // index as the latest.
        return BusinessDataServiceHelper.load("bfqc_tasktrace", "",
            new QFilter[] {new QFilter("taskid", "=", TASK + taskNumber)});
    }

    /**
     * Keeps only the messages, in the order the result lists them.
     */
    static List<String> errors(OperationResult result) {
        return result.getAllErrorInfo().stream().map(ValidationErrorInfo::getMessage).collect(Collectors.toList());
    }
}
