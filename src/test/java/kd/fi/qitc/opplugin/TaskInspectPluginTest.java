/*
 * Drives the save and submit operations of bfqc_taskapproval_inspect for task TASK + 4, using page
 * data records and option variables. It then reads back the task, its traces, the sample library,
 * the inspect message records and three attachments. Save stores the check results but leaves the
 * task open. Submit completes the task, counts a failed sample on the library and completes the
 * library once its last task is done. A check item without a note refuses the submit and stores
 * nothing.
 */
package kd.fi.qitc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class TaskInspectPluginTest extends OperationTestBase {

    /**
     * Page data record with a note on each check item.
     */
    static final long PAGE_DATA = 1000000000701L;

    /**
     * Page data record whose "金额一致性" and "审批完整性" check items have no note.
     */
    static final long PAGE_DATA_WITHOUT_NOTES = 1000000000702L;

    /**
     * Option variables for run, each as name=value: the task, the person, a page id and the sample
     * library.
     */
    static final String[] VARIABLES = {"taskId=" + (TASK + 4), "personId=" + ZHANGSAN, "pageId=page-701",
        "sampleLibId=" + SAMPLE_LIB};

    /**
     * Renders each inspect message record of task TASK + 4 as point name:checksuccess:checkinfo,
     * so a whole set of results compares as one list.
     */
    static List<String> checkResults() {
        return Arrays.stream(BusinessDataServiceHelper.load("bfqc_messagerecord", "",
            new QFilter[] {new QFilter("taskid", "=", TASK + 4), new QFilter("type", "=", "inspect")}))
            .map(r -> r.getString("point.name") + ":" + r.getBoolean("checksuccess") + ":" + r.getString("checkinfo"))
            .collect(Collectors.toList());
    }

    /**
     * Attachments 801 and 802 must end up bound to task TASK + 4 as bfqc_task inspect attachments,
     * while 803 keeps no interid.
     */
    static void assertAttachmentsBound() {
        for (long id : new long[] {1000000000801L, 1000000000802L}) {
            DynamicObject attachment = BusinessDataServiceHelper.loadSingle(id, "bos_attachment");
            assertEquals(TASK + 4, attachment.getLong("interid"));
            assertEquals("bfqc_task", attachment.getString("entitynum"));
            assertEquals("inspect", attachment.getString("attachtype"));
        }
        assertNull(BusinessDataServiceHelper.loadSingle(1000000000803L, "bos_attachment").get("interid"));
    }

    @Test
    void saveStoresTheCheckResultsAndBindsTheAttachments() {
        run("bfqc_taskapproval_inspect", "save", List.of(PAGE_DATA), VARIABLES);
        // Saving twice yet finding exactly three results shows that a second save does not add a
        // second set of check records.
        OperationResult again = run("bfqc_taskapproval_inspect", "save", List.of(PAGE_DATA), VARIABLES);

        assertTrue(again.isSuccess());
        assertEquals(List.of("票据真实性:true:发票真实", "金额一致性:false:金额与发票不符", "审批完整性:true:审批完整"), checkResults());
        DynamicObject task = task(4);
        // After a save the task stays at state 3 and step B, with the failed quality result
        // recorded but no completion time.
        assertEquals("3", task.getString("taskstate"));
        assertEquals("B", task.getString("processstep"));
        assertFalse(task.getBoolean("qualityresult"));
        assertNull(task.get("completiontime"));
        assertAttachmentsBound();
    }

    @Test
    void submitCompletesTheTaskAndCountsTheFailedSample() {
        OperationResult result = run("bfqc_taskapproval_inspect", "submit", List.of(PAGE_DATA), VARIABLES);

        assertTrue(result.isSuccess());
        DynamicObject task = task(4);
        // Submit moves the task to state 7 and step C and sets its completion time.
        assertEquals("7", task.getString("taskstate"));
        assertEquals("C", task.getString("processstep"));
        assertNotNull(task.get("completiontime"));
        assertEquals(3, checkResults().size());
        DynamicObject trace = traces(4)[0];
        assertEquals("inspectsubmit", trace.getString("operation"));
        // The trace text reflects the failed "金额一致性" check.
        assertEquals("质检任务质检不合格", trace.getString("description"));
        DynamicObject lib = sampleLib();
        // The single failed sample is counted, but the library stays at status A in this setup.
        assertEquals(1L, lib.getLong("failnum"));
        assertEquals("A", lib.getString("status"));
        assertAttachmentsBound();
    }

    @Test
    void submitCompletesTheSampleLibraryWithItsLastTask() {
        // Discards, with task 5 recycled before its discard, clear other tasks so that submitting
        // task 4 leaves the library open and task 6's submit can complete it.
        run("bfqc_task", "discard", tasks(1, 2, 3, 7, 8));
        run("bfqc_task", "recycle", tasks(5));
        run("bfqc_task", "discard", tasks(5));
        run("bfqc_taskapproval_inspect", "submit", List.of(PAGE_DATA), VARIABLES);
        assertEquals("A", sampleLib().getString("status"));

        // Task TASK + 6 is submitted with the same page data 701 under a different page id.
        run("bfqc_taskapproval_inspect", "submit", List.of(PAGE_DATA), "taskId=" + (TASK + 6),
            "personId=" + ZHANGSAN, "pageId=page-999", "sampleLibId=" + SAMPLE_LIB);

        assertEquals("C", sampleLib().getString("status"));
    }

    @Test
    void submitNeedsANoteOnEachCheckItem() {
        OperationResult result = run("bfqc_taskapproval_inspect", "submit", List.of(PAGE_DATA_WITHOUT_NOTES), VARIABLES);

        assertFalse(result.isSuccess());
        // Each check item without a note gets its own line in one message.
        assertEquals(List.of("请给名称为“金额一致性”的质检点填写质检说明。\n请给名称为“审批完整性”的质检点填写质检说明。"), errors(result));
        // The refused submit leaves the task at state 3 and writes no check records.
        assertEquals("3", task(4).getString("taskstate"));
        assertEquals(List.of(), checkResults());
    }
}
