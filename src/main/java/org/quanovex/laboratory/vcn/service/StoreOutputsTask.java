/*
 * Records one run: computes real emissions on the shared optimizationApplication and appends them
 * with the other results as a new row of the analysis workbook. The workbook is then saved as a
 * new version of that document in analysisFolderId, and its bytes are kept for the analysis
 * attachment.
 */
package org.quanovex.laboratory.vcn.service;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;
import org.activiti.engine.impl.el.Expression;
import org.quanovex.laboratory.vcn.application.OptimizationApplication;
import org.quanovex.laboratory.vcn.utils.POICMISHelper;

public class StoreOutputsTask implements JavaDelegate {

	private Expression analysisDocumentId;
	private Expression analysisFolderId;
	
	private final static String EXCEL_MIMETYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	
	@Override
	public void execute(DelegateExecution execution) throws Exception {
		OptimizationApplication oa = (OptimizationApplication) execution.getVariable("optimizationApplication");
		// Real distance times CO2 factor: "120.5" and 2 give 241.0; a non-numeric distance throws
		// NumberFormatException.
		oa.setRealCalculatedEmissions(Double.parseDouble(oa.getRealDistance()) * oa.getCo2ManagedKnowledge());
	

		
		POICMISHelper helper = new POICMISHelper();
		
		String cmisWorkbookId = analysisDocumentId.getValue(execution).toString();

		helper.openWorkbook(cmisWorkbookId);

		// Every value lands in this row: name in column 11, a yyyyMMddHHmmss timestamp in column
		// 1, theoretical values in 2 to 5 and real ones in 7 to 9.
		int newRowNumber = helper.getNewRowNumber();
		helper.setCellValue(oa.getExcelSolutionName(), newRowNumber, 11, true);
		helper.setCellValue(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), newRowNumber, 1, true);
		// Sequences go through Integer.parseInt, so they must be whole numbers in int range.
		helper.setCellValue(Integer.parseInt(oa.getTheoreticalOptimalSequence()), newRowNumber, 2, true);
		helper.setCellValue(Double.parseDouble(oa.getTheoreticalOptimalDistance()), newRowNumber, 3, true);
		helper.setCellValue(oa.getCo2ManagedKnowledge(), newRowNumber, 4, true);
		helper.setCellValue(Double.parseDouble(oa.getTheoreticalCalculatedEmissions()), newRowNumber, 5, true);
		helper.setCellValue(Integer.parseInt(oa.getRealSequence()), newRowNumber, 7, true);
		helper.setCellValue(Double.parseDouble(oa.getRealDistance()), newRowNumber, 8, true);
		helper.setCellValue(oa.getRealCalculatedEmissions(), newRowNumber, 9, true);
		helper.evaluateAll();

		ByteArrayOutputStream excelAnalysis = helper.getExcelAnalysis();
		helper.saveDocumentVersionToFolder(excelAnalysis, analysisFolderId.getValue(execution).toString(), "EPES_Lab_ANALYSIS", ".xlsx", EXCEL_MIMETYPE, cmisWorkbookId);
		oa.setExcelAnalysis(excelAnalysis.toByteArray());
		execution.setVariable("optimizationApplication", oa);
		
		System.out.println("Service is executed!");
	}

}
