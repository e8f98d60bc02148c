/*
 * When a user task is created, takes the solution workbook bytes produced by the optimization step
 * from the shared optimizationApplication variable and attaches them to the task as xlsx. The
 * attachment is linked to the task id and its execution id, so the user sees the optimizer's
 * output before deciding.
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

public class InformedDecisionCreateListener implements TaskListener {

	public void notify(DelegateTask delegateTask) {
		DelegateExecution execution = delegateTask.getExecution();

		OptimizationApplication oa = (OptimizationApplication) execution.getVariable("optimizationApplication");
		byte[] excelSolution = oa.getExcelSolution();
		
		Map<String, ProcessEngine> processEngines = ProcessEngines.getProcessEngines();
		// The same "default" engine lookup as for the analysis attachment: a missing engine gives
		// null here and the call below fails.
		ProcessEngine processEngine = processEngines.get("default");
		TaskService taskService = processEngine.getTaskService();
        taskService.createAttachment("xlsx", delegateTask.getId(), execution.getId(),
                "OptimizationSolution", "Optimization solution for decision making",
                new ByteArrayInputStream(excelSolution));
	}
}
