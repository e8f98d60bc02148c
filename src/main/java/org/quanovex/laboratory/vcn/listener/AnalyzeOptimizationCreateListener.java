/*
 * When a user task is created, takes the analysis workbook bytes from the shared
 * optimizationApplication process variable and attaches them to that task as an xlsx attachment.
 * The attachment is linked to both the task id and its execution id, and the step that saved the
 * analysis must already have stored those bytes.
 */
package org.quanovex.laboratory.vcn.listener;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.ProcessEngines;
import org.activiti.engine.TaskService;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;
import org.quanovex.laboratory.vcn.application.OptimizationApplication;

public class AnalyzeOptimizationCreateListener implements TaskListener {

	public void notify(DelegateTask delegateTask) {
		DelegateExecution execution = delegateTask.getExecution();

		OptimizationApplication oa = (OptimizationApplication) execution.getVariable("optimizationApplication");
		byte[] excelAnalysis = oa.getExcelAnalysis();
		
		Map<String, ProcessEngine> processEngines = ProcessEngines.getProcessEngines();
		// Looks up the engine registered as "default"; if no engine has that name, get returns
		// null and the next line throws NullPointerException.
		ProcessEngine processEngine = processEngines.get("default");
		TaskService taskService = processEngine.getTaskService();
        taskService.createAttachment("xlsx", delegateTask.getId(), execution.getId(),
                "OptimizationAnalysis", "Optimization analysis for decision making",
                new ByteArrayInputStream(excelAnalysis));
	}
}
