/*
 * Runs the assign operations and reads their JSON result message. assignnow assigns each task
 * within its own group. assign with taskallocation or redistribute uses the groups and members
 * chosen in inspectorGroupMap. The tests check the counts, digest and error text, each task's
 * inspector, state and step, and the traces written. They also call TaskUserAssignUtil's state
 * rules directly.
 */
package kd.fi.qitc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.qitc.opplugin.util.TaskUserAssignUtil;

class TaskAssignPluginTest extends OperationTestBase {

    /**
     * Maps a group id to its chosen member ids, given as strings. Group 101 has ZHANGSAN and LISI,
     * and group 102 has ZHAOLIU.
     */
    static final String GROUP_MAP = "inspectorGroupMap={1000000000101:[\"1000000000011\",\"1000000000012\"],"
        + "1000000000102:[\"1000000000014\"]}";

    /**
     * The operation returns its summary as JSON in the result message.
     */
    static JSONObject resultData(OperationResult result) {
        return JSON.parseObject(result.getMessage());
    }

    /**
     * For example, taskIds(1) gives taskIds=[1000000000501].
     */
    static String taskIds(int... numbers) {
        return "taskIds=" + JSON.toJSONString(tasks(numbers));
    }

    @Test
    void assignNowGivesEachTaskToTheActiveMembersOfItsOwnGroup() {
        OperationResult result = run("bfqc_task", "assignnow", tasks(1, 2, 3, 4, 8), taskIds(1, 2, 3, 4, 8));

        JSONObject data = resultData(result);
        assertEquals(5, data.getIntValue("totalTaskCount"));
        // Three tasks succeed. Task 4 is refused for its state and task 8 for its disabled group.
        assertEquals(3, data.getIntValue("totalSuccessCount"));
        assertEquals("共5条任务，分配成功3条，失败2条。", data.getString("digest"));
        // errorMsg names only task 4's state refusal.
        assertEquals("BX-0004-华南公司：任务状态为待质检，不能分配。", data.getString("errorMsg"));
        // Tasks 1 and 2 alternate between their group's two members, and task 3 goes to the one
        // member of its group.
        assertEquals(ZHANGSAN, task(1).getLong("inspector.id"));
        assertEquals(LISI, task(2).getLong("inspector.id"));
        assertEquals(ZHAOLIU, task(3).getLong("inspector.id"));
        for (int number : new int[] {1, 2, 3}) {
            assertEquals("3", task(number).getString("taskstate"));
            assertEquals("B", task(number).getString("processstep"));
            DynamicObject trace = traces(number)[0];
            assertEquals("assignnow", trace.getString("operation"));
            assertEquals("3", trace.getString("newtaskstatus"));
        }
        // task 8's group is disabled: an assignment exception
        assertEquals("2", task(8).getString("taskstate"));
        assertNull(task(8).getDynamicObject("inspector"));
        assertEquals("3", task(4).getString("taskstate"));
        // Task 4 was refused before any change, so it has no trace.
        assertEquals(0, traces(4).length);
    }

    @Test
    void aSingleTaskInAWrongStateGetsTheShortMessage() {
        JSONObject data = resultData(run("bfqc_task", "assignnow", tasks(7), taskIds(7)));

        // One task in a wrong state gets the short prompt, without its name.
        assertEquals("请选择待分配、分配异常的任务。", data.getString("errorMsg"));
        assertEquals(0, data.getIntValue("totalSuccessCount"));
        assertEquals("5", task(7).getString("taskstate"));
    }

    @Test
    void taskAllocationGivesConsecutiveSlicesToTheChosenMembersOfEachGroup() {
        // Three tasks are split between two groups, each with its chosen members, three members in
        // all.
        JSONObject data = resultData(run("bfqc_task", "assign", tasks(1, 2, 3), "operation=taskallocation",
            taskIds(1, 2, 3), GROUP_MAP, "inspectorLength=3"));

        assertEquals(3, data.getIntValue("totalSuccessCount"));
        Set<Long> inspectors = new HashSet<>();
        int secondGroupTasks = 0;
        for (int number : new int[] {1, 2, 3}) {
            DynamicObject task = task(number);
            assertEquals("3", task.getString("taskstate"));
            inspectors.add(task.getLong("inspector.id"));
            if (task.getLong("inspectiongroup.id") == GROUP_2) {
                secondGroupTasks++;
                assertEquals(ZHAOLIU, task.getLong("inspector.id"));
            }
        }
        // Each of the three chosen members gets one task.
        assertEquals(Set.of(ZHANGSAN, LISI, ZHAOLIU), inspectors);
        assertEquals(1, secondGroupTasks);
        // the slices are consecutive, so the middle task stays with the first group's share
        assertEquals(1000000000101L, task(2).getLong("inspectiongroup.id"));
    }

    @Test
    void anInactiveChosenMembersShareGoesToTheActiveOnesOfItsGroup() {
        // Member 1000000000013 of group 101 is chosen, but its share goes to ZHANGSAN.
        JSONObject data = resultData(run("bfqc_task", "assign", tasks(1, 2, 3), "operation=taskallocation", taskIds(1, 2, 3),
            "inspectorGroupMap={1000000000101:[\"1000000000011\",\"1000000000013\"],1000000000102:[\"1000000000014\"]}",
            "inspectorLength=3"));

        assertEquals(3, data.getIntValue("totalSuccessCount"));
        assertEquals(ZHANGSAN, task(1).getLong("inspector.id"));
        assertEquals(ZHANGSAN, task(2).getLong("inspector.id"));
        assertEquals(ZHAOLIU, task(3).getLong("inspector.id"));
    }

    @Test
    void redistributeTakesTasksInInspectionOrSuspended() {
        // Every task goes to group 102's single member.
        JSONObject data = resultData(run("bfqc_task", "assign", tasks(4, 6, 1), "operation=redistribute",
            taskIds(4, 6, 1), "inspectorGroupMap={1000000000102:[\"1000000000014\"]}", "inspectorLength=1"));

        assertEquals("共3条任务，分配成功2条，失败1条。", data.getString("digest"));
        // Task 1 is to be assigned, which redistribute does not accept.
        assertEquals("BX-0001-华东公司：任务状态为待分配，不能分配。", data.getString("errorMsg"));
        for (int number : new int[] {4, 6}) {
            assertEquals(ZHAOLIU, task(number).getLong("inspector.id"));
            assertEquals(GROUP_2, task(number).getLong("inspectiongroup.id"));
            assertEquals("redistribute", traces(number)[0].getString("operation"));
        }
        // Task 6 was paused, which shows that paused tasks can be redistributed.
        assertEquals("4", traces(6)[0].getString("oldtaskstatus"));
        assertEquals("1", task(1).getString("taskstate"));
    }

    @Test
    void stateRulesOfTheAssignChecks() {
        // Step letter "B" or null is not a task state, so the message is prefixed with the name.
        assertEquals("T：任务状态异常。", TaskUserAssignUtil.checkTaskStateBySingleSelect("assignnow", "T", "B"));
        assertEquals("T：任务状态异常。", TaskUserAssignUtil.checkTaskStateByMultiSelect("redistribute", "T", null));
        // A real but unaccepted state gives the short prompt when one task is selected.
        assertEquals("请选择待质检、质检暂挂的任务。",
            TaskUserAssignUtil.checkTaskStateBySingleSelect("redistribute", "T", "2"));
        // taskallocation accepts state 2 and returns null, but refuses state 7 with a named
        // message.
        assertNull(TaskUserAssignUtil.checkTaskStateByMultiSelect("taskallocation", "T", "2"));
        assertEquals("T：任务状态为质检完成，不能分配。",
            TaskUserAssignUtil.checkTaskStateByMultiSelect("taskallocation", "T", "7"));
    }
}
