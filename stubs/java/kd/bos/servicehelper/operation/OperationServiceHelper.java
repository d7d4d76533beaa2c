package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.host.DataStore;

/**
 * Stand-in for the host platform: runs an operation registered on an entity with its plug-ins, in
 * the host's order: prepare properties, add validators, validate (a record with an error drops
 * out), before the transaction (which may cancel), the transaction (with the host's own save for
 * a "save" operation; a failure there undoes what it stored), after it, and return.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
        OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        JSONObject operation = type.getOperation(operationKey);
        if (operation == null) {
            throw new IllegalArgumentException("no operation " + operationKey + " on " + entityNumber);
        }
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : operation.getJSONArray("plugins").toJavaList(String.class)) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(className)
                    .getDeclaredConstructor().newInstance();
                plugin.initialize(option, result);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
        List<DynamicObject> records = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = DataStore.find(entityNumber, pk);
            if (record == null) {
                throw new IllegalArgumentException("no record " + pk + " of " + entityNumber);
            }
            records.add(record);
        }

        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugins.forEach(plugin -> plugin.onPreparePropertys(prepareArgs));
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugins.forEach(plugin -> plugin.onAddValidators(validatorArgs));
        Set<Integer> failed = new HashSet<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            List<ExtendedDataEntity> valid = new ArrayList<>();
            for (int i = 0; i < records.size(); i++) {
                if (!failed.contains(i)) {
                    valid.add(new ExtendedDataEntity(records.get(i), i));
                }
            }
            validator.initialize(valid.toArray(new ExtendedDataEntity[0]), option);
            validator.initializeConfiguration();
            validator.validate();
            for (ValidationErrorInfo error : validator.getErrors()) {
                result.addErrorInfo(error);
                failed.add(error.getDataEntityIndex());
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            if (!failed.contains(i)) {
                passed.add(records.get(i));
            }
        }
        if (passed.isEmpty()) {
            return result;
        }
        DynamicObject[] dataEntities = passed.toArray(new DynamicObject[0]);
        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(dataEntities);
        plugins.forEach(plugin -> plugin.beforeExecuteOperationTransaction(beforeArgs));
        if (beforeArgs.isCancel()) {
            return result;
        }
        var snapshot = DataStore.snapshot();
        try {
            plugins.forEach(plugin -> plugin.beginOperationTransaction(new BeginOperationTransactionArgs(dataEntities)));
            if ("save".equals(operation.getString("type"))) {
                SaveServiceHelper.save(dataEntities);
            }
        } catch (RuntimeException e) {
            DataStore.restore(snapshot);
            throw e;
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(new AfterOperationArgs(dataEntities)));
        plugins.forEach(plugin -> plugin.onReturnOperation(new ReturnOperationArgs()));
        return result;
    }
}
