/*
 * Starts the shared process state: a new OptimizationApplication gets its CO2 factor from the
 * knowledge workbook and is stored as the optimizationApplication variable that later steps read
 * and update.
 */
package org.quanovex.laboratory.vcn.service;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;
import org.activiti.engine.impl.el.Expression;
import org.quanovex.laboratory.vcn.application.OptimizationApplication;
import org.quanovex.laboratory.vcn.utils.POICMISHelper;

public class ExtractKnowledgeTask implements JavaDelegate {

	private Expression knowledgeDocumentId;

	@Override
	public void execute(DelegateExecution execution) throws Exception {
		OptimizationApplication oa = new OptimizationApplication();
		POICMISHelper helper = new POICMISHelper();
		helper.openWorkbook(knowledgeDocumentId.getValue(execution).toString());
		// Column 2 of the last row holds the factor; the long cast truncates, so 2.9 becomes 2.
		long co2ManagedKnowledge = (long) helper.getNumericCellValue(helper.getLastRowNumber(), 2);
		oa.setCo2ManagedKnowledge(co2ManagedKnowledge);
		execution.setVariable("optimizationApplication", oa);
	}

}
