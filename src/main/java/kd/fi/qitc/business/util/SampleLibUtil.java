/*
 * Keeps a sample library's status and counters in step with its tasks. Each method loads the
 * library by id, changes one thing and saves it. changeToComplete first checks whether any task of
 * the library is still open. inspectSubmit counts one result and then calls changeToComplete, so
 * the last task to finish closes the library.
 */
package kd.fi.qitc.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

/**
 * 样本库：状态与样本数量
 */
public class SampleLibUtil {

    /** 分配中 */
    public static final String STATUS_ASSIGN = "A";

    /** 已完成 */
    public static final String STATUS_COMPLETE = "C";

    /**
     * 样本库改为分配中
     */
    public static void changeToAssign(Long sampleLibId) {
        DynamicObject sampleLib = BusinessDataServiceHelper.loadSingle(sampleLibId, "bfqc_samplelib");
        sampleLib.set("status", STATUS_ASSIGN);
        SaveServiceHelper.save(new DynamicObject[] {sampleLib});
    }

    /**
     * 样本库没有未结束（质检完成、废弃之外）的任务时改为已完成
     */
    public static void changeToComplete(Long sampleLibId) {
        // The three filters are combined with AND. They match tasks of this library whose state is
        // neither completed "7" nor discarded "6", so tasks that are paused, recycled, to be
        // assigned or in exception all count as open.
        QFilter[] openTasks = new QFilter[] {new QFilter("samplelib", "=", sampleLibId),
            new QFilter("taskstate", "!=", QualityTaskStatusEnum.QUA_CHECK_COMPLETED.getValue()),
            new QFilter("taskstate", "!=", QualityTaskStatusEnum.DEPRECATED.getValue())};
        // With no open task, including a library with no tasks at all, the status becomes C.
        // Otherwise the status is left untouched.
        if (!QueryServiceHelper.exists("bfqc_task", openTasks)) {
            DynamicObject sampleLib = BusinessDataServiceHelper.loadSingle(sampleLibId, "bfqc_samplelib");
            sampleLib.set("status", STATUS_COMPLETE);
            SaveServiceHelper.save(new DynamicObject[] {sampleLib});
        }
    }

    /**
     * 有效样本总数增加delta（废弃任务时为负数）
     */
    public static void updateValidTotalNum(Integer delta, Long sampleLibId) {
        DynamicObject sampleLib = BusinessDataServiceHelper.loadSingle(sampleLibId, "bfqc_samplelib");
        // The sum is stored without bounds. For example, 5 with a delta of -2 gives 3.
        sampleLib.set("validtotalnum", sampleLib.getLong("validtotalnum") + delta);
        SaveServiceHelper.save(new DynamicObject[] {sampleLib});
    }

    /**
     * 提交质检：计入一个合格或不合格的样本，全部任务结束时样本库改为已完成
     */
    public static void inspectSubmit(boolean allPass, Long sampleLibId) {
        DynamicObject sampleLib = BusinessDataServiceHelper.loadSingle(sampleLibId, "bfqc_samplelib");
        // allPass chooses the counter, and each call adds exactly one to it.
        String countField = allPass ? "passnum" : "failnum";
        sampleLib.set(countField, sampleLib.getLong(countField) + 1);
        SaveServiceHelper.save(new DynamicObject[] {sampleLib});
        changeToComplete(sampleLibId);
    }
}
