/*
 * Runs the task state operations on the sample tasks and checks each task's new state, its step
 * and the trace written. Suspend and cancel suspend move tasks between states 3 and 4. Recycle
 * moves a task to 5, and cancel recycle returns it to 1. Discard moves tasks in states 1, 2 and 5
 * to 6 and updates the sample library. A refused task keeps its state. The message is short for
 * one selected task and names each task when several are chosen.
 */
package kd.fi.qitc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class QualityManagementPluginTest extends OperationTestBase {

    /**
     * Treats the last loaded trace of the task as the one the operation just wrote.
     */
    static void assertTrace(int taskNumber, String operation, String oldState, String newState) {
        DynamicObject[] traces = traces(taskNumber);
        DynamicObject trace = traces[traces.length - 1];
        assertEquals(operation, trace.getString("operation"));
        assertEquals(oldState, trace.getString("oldtaskstatus"));
        assertEquals(newState, trace.getString("newtaskstatus"));
    }

    @Test
    void suspendTakesTasksInInspection() {
        // Tasks 4 and 5 are in inspection ("3") and both become paused ("4").
        assertTrue(run("bfqc_task", "suspend", tasks(4, 5)).isSuccess());

        assertEquals("4", task(4).getString("taskstate"));
        assertEquals("4", task(5).getString("taskstate"));
        assertTrace(5, "pending", "3", "4");
        // currenthandler records the inspector assigned to the task.
        assertEquals(LISI, traces(5)[0].getLong("currenthandler"));
    }

    @Test
    void suspendRefusesOtherStatesOneByOne() {
        // The same refusal gives the short prompt for one task. For several tasks it gives one
        // message per refused task, prefixed with its name.
        OperationResult single = run("bfqc_task", "suspend", tasks(1));
        OperationResult several = run("bfqc_task", "suspend", tasks(1, 4, 6));

        assertEquals(List.of("请选择待质检的任务。"), errors(single));
        assertEquals(List.of("BX-0001-华东公司: 任务状态不是待质检，不能暂挂。", "BX-0006-华南公司: 任务状态不是待质检，不能暂挂。"),
            errors(several));
        // The batch reports failure because tasks 1 and 6 were refused.
        assertFalse(several.isSuccess());
        assertEquals("1", task(1).getString("taskstate"));
        // Task 4 was in inspection and is paused, so the valid record of a mixed batch is still
        // processed.
        assertEquals("4", task(4).getString("taskstate"));
    }

    @Test
    void cancelSuspendReturnsTheTaskToInspection() {
        assertTrue(run("bfqc_task", "cancelsuspend", tasks(6)).isSuccess());
        // Task 4 starts in inspection in fresh data, so cancelling a suspend is refused.
        assertEquals(List.of("请选择质检暂挂的任务。"), errors(run("bfqc_task", "cancelsuspend", tasks(4))));

        assertEquals("3", task(6).getString("taskstate"));
        assertTrace(6, "cancelpending", "4", "3");
        assertEquals(ZHANGSAN, traces(6)[0].getLong("currenthandler"));
    }

    @Test
    void recycleClearsTheAssignmentAndReopensTheSampleLibrary() {
        // The library is forced to C first, so the recycle must move it back to A.
        DynamicObject lib = sampleLib();
        lib.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[] {lib});

        assertTrue(run("bfqc_task", "recycle", tasks(4)).isSuccess());

        DynamicObject task = task(4);
        assertEquals("5", task.getString("taskstate"));
        assertEquals("A", task.getString("processstep"));
        // Recycle clears the inspector, person id and assign time, and puts the step back to A.
        assertNull(task.getDynamicObject("inspector"));
        assertNull(task.get("personid"));
        assertNull(task.get("assigntime"));
        assertTrace(4, "recycle", "3", "5");
        assertEquals(ZHANGSAN, traces(4)[0].getLong("currenthandler"));
        assertEquals("A", sampleLib().getString("status"));
        // Task 7 is already recycled ("5"), so it is refused.
        assertEquals(List.of("请选择待质检的任务。"), errors(run("bfqc_task", "recycle", tasks(7))));
    }

    @Test
    void cancelRecycleMakesTheTaskToBeAssigned() {
        // Task 7 is recycled and task 1 is to be assigned, so only task 1 is reported.
        OperationResult result = run("bfqc_task", "cancelrecycle", tasks(7, 1));

        assertEquals(List.of("BX-0001-华东公司: 任务状态不是回收，不能取消回收。"), errors(result));
        assertEquals("1", task(7).getString("taskstate"));
        assertEquals("A", task(7).getString("processstep"));
        assertTrace(7, "cancelrecycle", "5", "1");
    }

    @Test
    void discardLowersTheValidTotalAndCompletesTheLibraryWhenNothingIsLeftOpen() {
        // Tasks 1, 2, 3, 7 and 8 are all in discardable states.
        assertTrue(run("bfqc_task", "discard", tasks(1, 2, 3, 7, 8)).isSuccess());

        assertEquals("6", task(3).getString("taskstate"));
        // Discarding also ends the step at C and stamps a completion time.
        assertEquals("C", task(3).getString("processstep"));
        assertNotNull(task(3).get("completiontime"));
        assertTrace(3, "desert", "2", "6");
        // The count starts at 8 valid samples, and 8 minus 5 discarded gives 3.
        assertEquals(3L, sampleLib().getLong("validtotalnum"));
        // Still A because tasks 4, 5 and 6 remain open.
        assertEquals("A", sampleLib().getString("status"));

        // Task 6 is paused, which discard does not accept.
        assertEquals(List.of("请选择待分配、分配异常、回收的任务。"), errors(run("bfqc_task", "discard", tasks(6))));
        // Task 6 is brought back to inspection, then tasks 4 to 6 are recycled so they can be
        // discarded.
        run("bfqc_task", "cancelsuspend", tasks(6));
        run("bfqc_task", "recycle", tasks(4, 5, 6));
        assertTrue(run("bfqc_task", "discard", tasks(4, 5, 6)).isSuccess());
        // 3 minus 3 gives 0. With no open task left, the library becomes C.
        assertEquals(0L, sampleLib().getLong("validtotalnum"));
        assertEquals("C", sampleLib().getString("status"));
    }
}
