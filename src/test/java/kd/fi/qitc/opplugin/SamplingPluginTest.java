/*
 * Runs the sampling operation on the sample schemes and checks what a draw creates. That covers
 * the message with the task count, the scheme status moved to C, and new tasks outside the
 * existing sample library. Each new task is to be assigned, tied to one new library and mapped
 * from its source expense record. The tests also cover an entry-field mapping, a repeat draw that
 * finds nothing, and the refusals for a disabled scheme and for a batch of schemes.
 */
package kd.fi.qitc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SamplingPluginTest extends OperationTestBase {

    /**
     * A scheme the draws run on.
     */
    static final long SCHEME = 1000000000301L;

    /**
     * A scheme that sampling refuses as disabled.
     */
    static final long DISABLED_SCHEME = 1000000000302L;

    @Test
    void samplingGeneratesTasksToBeAssignedInOneSampleLibrary() {
        OperationResult result = run("bfqc_qualityscheme", "sampling", List.of(SCHEME));

        assertTrue(result.isSuccess());
        assertEquals("质检方案（费用报销抽检）已经执行结束，共生成2条质检任务！", result.getMessage());
        assertEquals("C", BusinessDataServiceHelper.loadSingle(SCHEME, "bfqc_qualityscheme").getString("status"));
        // Tasks outside SAMPLE_LIB are the ones this draw created.
        DynamicObject[] drawn = BusinessDataServiceHelper.load("bfqc_task", "",
            new QFilter[] {new QFilter("samplelib", "!=", SAMPLE_LIB)});
        // the two records of the bill that no task was drawn from yet
        assertEquals(Set.of("BX-0009-华东公司", "BX-0010-华南公司"),
            Arrays.stream(drawn).map(t -> t.getString("name")).collect(Collectors.toSet()));
        for (DynamicObject task : drawn) {
            // New tasks are to be assigned: state "1" and step "A".
            assertEquals("1", task.getString("taskstate"));
            assertEquals("A", task.getString("processstep"));
            // Every drawn task shares one newly created library.
            assertEquals(drawn[0].getLong("samplelib.id"), task.getLong("samplelib.id"));
            assertEquals(1000000000101L, task.getLong("inspectiongroup.id"));
            // The org is mapped from the source record's header org.
            assertEquals(BusinessDataServiceHelper.loadSingle(task.getLong("sourceid"), "demo_expense")
                .getLong("org.id"), task.getLong("org.id"));
        }
        // The library's valid count equals the 2 tasks drawn.
        assertEquals(2L, drawn[0].getDynamicObject("samplelib").getLong("validtotalnum"));
    }

    @Test
    void anOrgMappedFromAnEntryFieldIsTakenFromTheFirstEntryRow() {
        // The rule's first mapped field is re-pointed to the entry path expenseentry.costorg.
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(1000000000201L, "bfqc_taskbill");
        rule.getDynamicObjectCollection("entryentityfield").get(0).set("sourcefieldnumber", "expenseentry.costorg");
        SaveServiceHelper.save(new DynamicObject[] {rule});
        DynamicObject east = BusinessDataServiceHelper.loadSingle(1000000000021L, "bos_org");
        DynamicObject[] records = BusinessDataServiceHelper.load("demo_expense", "", new QFilter[0]);
        // Each record's first entry row gets the org 1000000000021 as its cost org.
        for (DynamicObject record : records) {
            record.getDynamicObjectCollection("expenseentry").get(0).set("costorg", east);
        }
        SaveServiceHelper.save(records);

        OperationResult result = run("bfqc_qualityscheme", "sampling", List.of(SCHEME));

        assertEquals("质检方案（费用报销抽检）已经执行结束，共生成2条质检任务！", result.getMessage());
        // BX-0010's header org is 华南公司; its first entry row bears the cost in 华东公司
        for (DynamicObject task : BusinessDataServiceHelper.load("bfqc_task", "",
            new QFilter[] {new QFilter("samplelib", "!=", SAMPLE_LIB)})) {
            // Every task takes the org from the first entry row, not from the header.
            assertEquals(1000000000021L, task.getLong("org.id"));
        }
    }

    @Test
    void aDrawThatFindsNothingChangesNothing() {
        run("bfqc_qualityscheme", "sampling", List.of(SCHEME));
        // The first draw already took the last unsampled records, so the second draw finds none.
        OperationResult again = run("bfqc_qualityscheme", "sampling", List.of(SCHEME));

        assertTrue(again.isSuccess());
        assertEquals("未质检到符合要求的任务，请检查抽检参数后重新操作。", again.getMessage());
        // 8 sample tasks plus 2 from the first draw make 10. The second draw added none.
        assertEquals(10, BusinessDataServiceHelper.load("bfqc_task", "", new QFilter[0]).length);
    }

    @Test
    void aDisabledSchemeOrSeveralSchemesAreNotSampled() {
        OperationResult disabled = run("bfqc_qualityscheme", "sampling", List.of(DISABLED_SCHEME));
        // Two schemes at once are refused as a batch, whatever their state.
        OperationResult several = run("bfqc_qualityscheme", "sampling", List.of(SCHEME, DISABLED_SCHEME));

        assertFalse(disabled.isSuccess());
        assertEquals(List.of("QS-002数据为禁用状态，不能抽检。"), errors(disabled));
        assertFalse(several.isSuccess());
        assertEquals(List.of("不支持批量抽检，请选择一条数据。"), errors(several));
        // Still 8 tasks and the scheme still in A show that neither call ran a draw.
        assertEquals(8, BusinessDataServiceHelper.load("bfqc_task", "", new QFilter[0]).length);
        assertEquals("A", BusinessDataServiceHelper.loadSingle(SCHEME, "bfqc_qualityscheme").getString("status"));
    }
}
