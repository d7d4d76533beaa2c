/*
 * Runs the sampling operation for one quality scheme record. Before the transaction, the operation
 * is cancelled with an error when anything other than exactly one record is passed, or when that
 * one record's enable flag is false. Inside the transaction, the scheme is reloaded by primary key
 * and handed to QualityScheme, whose doSampling returns a task count. A count of zero gives a hint
 * to check the sampling parameters. Any other count reports the scheme name and the number of
 * tasks, sets status to C and saves the record.
 */
package kd.fi.qitc.opplugin.scheme;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.business.util.QualityScheme;

/**
 * 质检方案抽检操作服务插件
 *
 */
public class SamplingPlugin extends AbstractOperationServicePlugIn {
	
	private static final Log log = LogFactory.getLog(SamplingPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These keys are added so the fields are loaded on the entities that the later events
		// receive: enable is read by the check before the transaction, and status is written after
		// sampling.
		List<String> fieldKeys = e.getFieldKeys();
		// 启用标识
		fieldKeys.add("enable");
		// status
		fieldKeys.add("status");
	}

	/**
     * 事务操作前校验，只支持单个操作
     *
     * @param e 操作事物参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    	DynamicObject[] entities = e.getDataEntities();
    	
    	// 进行单条校验
    	if(entities.length == 1 && !entities[0].getBoolean("enable")){
            // Cancelling here keeps the operation from reaching beginOperationTransaction, which
            // reads entities[0] without checking the count.
            e.setCancel(true);
			// 数据为禁用状态，不能抽检。
            String hint = ResManager.loadKDString("%s数据为禁用状态，不能抽检。", "SamplingPlugin_0",
                    "fi-qitc-opplugin", new Object[0]);
			// The scheme number fills the single %s placeholder of the localized text.
			hint = String.format(hint, entities[0].getString("number"));
            ValidationErrorInfo errorInfo = new ValidationErrorInfo("",
                    null,
                    0,
                    0,
                    "400",
                    "",
					hint,
                    ErrorLevel.Error);
            this.operationResult.addErrorInfo(errorInfo);
        }else if (entities.length != 1) {
        	// This branch covers zero records as well as two or more, and both are cancelled with
        	// the same batch hint.
        	log.warn("一次只能执行一个质检方案，但是传入了{}个！", entities.length);
            e.setCancel(true);
            // 不支持批量抽检，请选择一条数据。
            String hint = ResManager.loadKDString("不支持批量抽检，请选择一条数据。",
            		"SamplingPlugin_1", "fi-qitc-opplugin", new Object[0]);
            ValidationErrorInfo errorInfo = new ValidationErrorInfo("",
                    null,
                    0,
                    0,
                    "400",
                    "",
                    hint,
                    ErrorLevel.Error);
            this.operationResult.addErrorInfo(errorInfo);
        }
    }
    
    /**
     * 开启事务操作，进行抽检相关操作
     *
     * @param e 操作事物参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    	DynamicObject[] entities = e.getDataEntities();
		Object pkValue = entities[0].getPkValue();
		// The full scheme is reloaded by primary key to read its name and build QualityScheme, but
		// the status update below still goes through the operation entity entities[0].
		DynamicObject object = BusinessDataServiceHelper.loadSingle(pkValue, "bfqc_qualityscheme");
		String schemeName = object.getString("name");
		QualityScheme qualityScheme = new QualityScheme(object);
		String message = null;
		try {
			// The returned value is used as the number of generated tasks: 0 selects the parameter
			// hint, and any other value is formatted into the success message with %d.
			int success = qualityScheme.doSampling();
			if (success == 0) {
				// 未质检到符合要求的任务，请检查抽检参数后重新操作。
				message = ResManager.loadKDString("未质检到符合要求的任务，请检查抽检参数后重新操作。", "SamplingPlugin_2",
		                "fi-qitc-opplugin", new Object[0]);
			} else {
				// 质检方案（%s）已经执行结束，共生成%d条质检任务！
				message = String.format(ResManager.loadKDString(
						"质检方案（%s）已经执行结束，共生成%d条质检任务！",
						"SamplingPlugin_3", "fi-qitc-opplugin", new Object[0]), schemeName, success);
				// Status C is set and saved only when the count is non-zero, so a run that finds
				// nothing leaves the scheme's status unchanged.
				entities[0].set("status", "C");
				SaveServiceHelper.save(new DynamicObject[] {entities[0]});
			}
		} finally {
			// If doSampling throws, message is still null, so the result is not marked successful
			// and the exception propagates out of the transaction.
			if (message != null) {
				this.operationResult.setMessage(message);
				this.operationResult.setSuccess(true);
			}
		}
    }

}
