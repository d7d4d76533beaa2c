/*
 * Stores one task trace row from a map whose keys are used directly as trace field names, then
 * stamps the creation time and saves the row.
 */
package kd.fi.qitc.business.util;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 任务轨迹
 */
public class TaskTraceEntityUtil {

    /**
     * 保存一条任务轨迹，参数的键即轨迹字段：taskid、topic、operation、newtaskstatus、oldtaskstatus、currenthandler、description
     *
     * @param customParams 轨迹字段值
     */
    public static void saveStateChange(Map<String, Object> customParams) {
        DynamicObject trace = BusinessDataServiceHelper.newDynamicObject("bfqc_tasktrace");
        // Every entry is copied as it is. No key is checked against the field list in the javadoc.
        customParams.forEach(trace::set);
        // Set after the copy, so a createtime key in the map is overwritten.
        trace.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {trace});
    }
}
