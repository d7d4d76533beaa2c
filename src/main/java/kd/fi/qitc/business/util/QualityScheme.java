/*
 * Runs one sampling draw for a quality scheme. It reads the scheme's task rule and bound bill,
 * keeps the bill records that no existing task was made from, shuffles them and takes up to the
 * scheme's sample size. The draw is stored as one sample library in assign status. Then one task
 * per drawn record is built, named from the rule's subject fields and filled from its field
 * mapping, and all tasks are saved in one batch. The library is saved before the tasks are built
 * so each task can point to it.
 */
package kd.fi.qitc.business.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

/**
 * 质检方案
 */
public class QualityScheme {

    /**
     * The scheme record. doSampling reads taskbill, samplesize and inspectiongroup from it and
     * links it to the new library.
     */
    private final DynamicObject scheme;

    public QualityScheme(DynamicObject scheme) {
        this.scheme = scheme;
    }

    /**
     * 抽检：从任务规则绑定的单据中随机抽取抽检数量条尚未生成任务的记录，生成一个样本库，每条记录生成一条待分配的质检任务
     *
     * @return 生成的任务数
     */
    public int doSampling() {
        DynamicObject taskBill = scheme.getDynamicObject("taskbill");
        String billNumber = taskBill.getString("bindbill.number");
        // Collects the source ids of every task already made from this bill, whatever its state or
        // library. A record is therefore drawn at most once across all draws.
        Set<Long> sampledIds = Arrays.stream(BusinessDataServiceHelper.load("bfqc_task", "sourceid",
            new QFilter[] {new QFilter("sourcebill", "=", billNumber)}))
            .map(task -> task.getLong("sourceid")).collect(Collectors.toSet());
        // Loads every record of the bound bill, with only the id selected and no filter, and drops
        // those already sampled.
        List<DynamicObject> records = Arrays.stream(BusinessDataServiceHelper.load(billNumber, "id", new QFilter[0]))
            .filter(record -> !sampledIds.contains(record.getLong("id"))).collect(Collectors.toList());
        Collections.shuffle(records);
        // The sample size is capped by the number of records left. For example, a size of 5 with 2
        // unsampled records draws 2, and a size of 0 draws none.
        List<DynamicObject> drawn = records.subList(0, (int) Math.min(scheme.getLong("samplesize"), records.size()));
        // Returning here, before anything is saved, means an empty draw creates no library and no
        // tasks.
        if (drawn.isEmpty()) {
            return 0;
        }
        // 样本库
        DynamicObject sampleLib = BusinessDataServiceHelper.newDynamicObject("bfqc_samplelib");
        sampleLib.set("scheme", scheme);
        sampleLib.set("status", SampleLibUtil.STATUS_ASSIGN);
        // Both counts start at the drawn count. validtotalnum is lowered later through
        // SampleLibUtil.updateValidTotalNum when tasks are discarded.
        sampleLib.set("totalnum", (long) drawn.size());
        sampleLib.set("validtotalnum", (long) drawn.size());
        SaveServiceHelper.save(new DynamicObject[] {sampleLib});
        // 质检任务
        List<DynamicObject> tasks = new ArrayList<>();
        for (DynamicObject record : drawn) {
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bfqc_task");
            // 任务主题
            task.set("name", taskBill.getDynamicObjectCollection("entryentitysubject").stream()
                .map(subject -> record.getString(subject.getString("billfield"))).collect(Collectors.joining("-")));
            // 字段映射：分录字段（分录.字段）取首行分录的值
            for (DynamicObject field : taskBill.getDynamicObjectCollection("entryentityfield")) {
                // The split is limited to 2 parts. "org" gives one part, read from the record
                // header. "expenseentry.costorg" gives an entry name and a field name.
                String[] source = field.getString("sourcefieldnumber").split("\\.", 2);
                // An entry field is read from the first entry row only. A record with no entry
                // rows maps to null.
                task.set(field.getString("fieldconfiguration"), source.length == 1 ? record.get(source[0])
                    : record.getDynamicObjectCollection(source[0]).stream().findFirst()
                        .map(row -> row.get(source[1])).orElse(null));
            }
            task.set("sourcebill", billNumber);
            // sourceid ties the task back to its record, and it is what later draws exclude
            // through sampledIds.
            task.set("sourceid", record.getPkValue());
            task.set("samplelib", sampleLib);
            task.set("inspectiongroup", scheme.getDynamicObject("inspectiongroup"));
            // New tasks start in state "1" (to be assigned) and step "A".
            task.set("taskstate", QualityTaskStatusEnum.TO_BE_DIS.getValue());
            task.set("processstep", QualityTaskStatusEnum.TO_BE_ALLOCATED.getValue());
            tasks.add(task);
        }
        // Tasks are saved together only after every one has been built.
        SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
        return tasks.size();
    }
}
