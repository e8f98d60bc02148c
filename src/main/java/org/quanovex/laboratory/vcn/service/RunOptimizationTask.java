/*
 * Runs the external optimizer for the process. It parses five "x,y" coordinate pairs from process
 * variables into the shared optimizationApplication, writes them and the CO2 factor into the
 * opened input template workbook, and saves it as a file at inputPath. It then launches the script
 * at scriptPath and waits for it. After a zero exit it reads the file at outputPath, stores it in
 * the solutions folder, and keeps its bytes and stored name on optimizationApplication.
 */
package org.quanovex.laboratory.vcn.service;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;
import org.activiti.engine.impl.el.Expression;
import org.activiti.explorer.NotificationManager;
import org.quanovex.laboratory.vcn.application.OptimizationApplication;
import org.quanovex.laboratory.vcn.utils.POICMISHelper;
import org.quanovex.laboratory.vcn.utils.SpringApplicationContext;

public class RunOptimizationTask implements JavaDelegate {

	/**
	 * Field-injected expressions, each evaluated against the current execution and turned into
	 * text: CMIS ids for the template and the solutions folder, and file-system paths for the
	 * script, its input and its output.
	 */
	private Expression inputTemplateId;
	private Expression solutionsFolderId;
	private Expression scriptPath;
	private Expression inputPath;
	private Expression outputPath;
	
	private final static String EXCEL_MIMETYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

	@Override
	public void execute(DelegateExecution execution) throws Exception {
		OptimizationApplication oa = (OptimizationApplication) execution.getVariable("optimizationApplication");
		String x0y0 = (String) execution.getVariable("x0y0");
		// Each pair must be text like "12.5,3", which gives x 12.5 and y 3.0. Text without a comma
		// makes index 1 throw ArrayIndexOutOfBoundsException, and a missing variable throws
		// NullPointerException. Non-numeric text throws NumberFormatException. Any of these stops
		// the task before the workbook is opened.
		String x0 = x0y0.split(",")[0];
		String y0 = x0y0.split(",")[1];
		oa.setX0(Float.parseFloat(x0));
		oa.setY0(Float.parseFloat(y0));
		
		String x1y1 = (String) execution.getVariable("x1y1");
		String x1 = x1y1.split(",")[0];
		String y1 = x1y1.split(",")[1];
		oa.setX1(Float.parseFloat(x1));
		oa.setY1(Float.parseFloat(y1));
		
		String x2y2 = (String) execution.getVariable("x2y2");
		String x2 = x2y2.split(",")[0];
		String y2 = x2y2.split(",")[1];
		oa.setX2(Float.parseFloat(x2));
		oa.setY2(Float.parseFloat(y2));
		
		String x3y3 = (String) execution.getVariable("x3y3");
		String x3 = x3y3.split(",")[0];
		String y3 = x3y3.split(",")[1];
		oa.setX3(Float.parseFloat(x3));
		oa.setY3(Float.parseFloat(y3));
		
		String x4y4 = (String) execution.getVariable("x4y4");
		String x4 = x4y4.split(",")[0];
		String y4 = x4y4.split(",")[1];
		oa.setX4(Float.parseFloat(x4));
		oa.setY4(Float.parseFloat(y4));
		
		POICMISHelper helper = new POICMISHelper();
		
		helper.openWorkbook(inputTemplateId.getValue(execution).toString());
		
		// Pairs 0 to 4 fill rows 10 to 14, x in column 2 and y in column 3; the CO2 factor goes to
		// row 10, column 6.
		helper.setCellValue(oa.getX0(), 10, 2, false);
		helper.setCellValue(oa.getY0(), 10, 3, false);
		helper.setCellValue(oa.getX1(), 11, 2, false);
		helper.setCellValue(oa.getY1(), 11, 3, false);
		helper.setCellValue(oa.getX2(), 12, 2, false);
		helper.setCellValue(oa.getY2(), 12, 3, false);
		helper.setCellValue(oa.getX3(), 13, 2, false);
		helper.setCellValue(oa.getY3(), 13, 3, false);
		helper.setCellValue(oa.getX4(), 14, 2, false);
		helper.setCellValue(oa.getY4(), 14, 3, false);
		helper.setCellValue(oa.getCo2ManagedKnowledge(), 10, 6, false);
		// Runs after every input is set and before the save, so any recalculation covers all of
		// them.
		helper.evaluateAll();
		
		// The input file must be on disk before the script starts, since the script is only handed
		// fixed arguments.
		helper.saveDocumentToFileSystem(inputPath.getValue(execution).toString());
		
		long lStartTime = new Date().getTime();
		List<String> command = new ArrayList<String>();
		command.add(scriptPath.getValue(execution).toString());
		command.add("optimizer");
		command.add("CHANGE_ME");
		ProcessBuilder builder = new ProcessBuilder(command);
		// The script's standard output goes straight to this JVM's output; only standard error is
		// read here.
		builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		String line;
		
		System.out.println("SOMO Optimization started!");
		Process process = builder.start();
		InputStream is = process.getErrorStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		// Reading standard error to its end keeps the child from blocking on a full pipe before
		// waitFor is reached.
		while ((line = br.readLine()) != null) {
			System.out.println(line);
		}
		int exitCode = process.waitFor();
		process.destroy();
		// A nonzero exit aborts the task with an IOException, so no elapsed time is reported and
		// no solution is read or stored.
		if (exitCode != 0) {
			throw new IOException("The optimization script exited with code " + exitCode);
		}

		long lEndTime = new Date().getTime();
		// Wall-clock milliseconds from just before the process start until the script exits, for
		// example 1500 ms.
		long difference = lEndTime - lStartTime;
		NotificationManager notificationManager = (NotificationManager) SpringApplicationContext.getBean("notificationManager");
		notificationManager.showWarningNotification("optimization.end.caption", "optimization.end.description", new Object[] {String.valueOf(difference)});
		System.out.println("SOMO Optimization finished. Elapsed time: " + difference + " ms.");
		
		// Read only after a zero exit; if the file is missing, the FileInputStream constructor
		// throws FileNotFoundException.
		File file = new File(outputPath.getValue(execution).toString());
		
		FileInputStream fis = null;
		
		//create ByteArrayOutputStream obj, which will contain the file data later
		ByteArrayOutputStream excelSolution = new ByteArrayOutputStream();
		 
		try{
 
			fis = new FileInputStream(file);

			System.out.println("EPES: The file '" + file.getPath() +
					"' has been read. " + 
					"File size to read (in bytes) : "
					+ fis.available());
 
			//read file one byte at a time
			int content;
			// Copies each byte into the in-memory buffer until read returns -1; the available()
			// value above is only printed.
			while((content = fis.read()) != -1){
				excelSolution.write(content);
			}		
 
		}finally{
			// A failure on close is printed, not thrown, so it cannot hide an exception from the
			// read loop.
			try{
				if(fis != null){
					fis.close();
				}
			}catch(IOException ex){
				ex.printStackTrace();
			}
		}
		
		// Saves under base name ExcelSolution with extension .xlsx; getDocumentName is called
		// after this save, so the stored name taken below comes from it.
		helper.saveDocumentToFolder(excelSolution, solutionsFolderId.getValue(execution).toString(), "ExcelSolution", ".xlsx", EXCEL_MIMETYPE);
		oa.setExcelSolution(excelSolution.toByteArray());
		oa.setExcelSolutionName(helper.getDocumentName());
		// Writing the object back makes the solution bytes and name visible to later tasks and
		// task listeners.
		execution.setVariable("optimizationApplication", oa);
	}

}
