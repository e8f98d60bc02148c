/*
 * Integration test of the optimization process. The @BeforeClass method deploys the definition,
 * starts one instance as kermit with five points, and completes the decision task. It saves the
 * process variable after each step, the notification shown and both task ids in static fields.
 * Most tests then only inspect that shared state, the files it produced and the CMIS repository.
 * Two tests deploy or start further processes and check that they fail.
 */
package org.quanovex.laboratory.vcn;

import static org.junit.Assert.*;
import static org.mockito.Mockito.verify;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.impl.pvm.PvmException;
import org.activiti.engine.task.Attachment;
import org.activiti.explorer.ui.MainWindow;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.quanovex.laboratory.vcn.application.OptimizationApplication;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.vaadin.ui.Window.Notification;

public class OptimizationProcessIT {

	/**
	 * Form field ids, space-separated and paired by position with POINTS; each point is written as
	 * "x,y".
	 */
	private static final String POINT_IDS = "x0y0 x1y1 x2y2 x3y3 x4y4";
	private static final String[] POINTS = { "1.5,2", "3,4.25", "5,6", "7,8", "9,10" };

	private static ClassPathXmlApplicationContext context;
	private static ProcessEngine engine;
	private static Session cmis;
	private static String processDefinitionId, decisionTaskId, analysisTaskId;
	private static OptimizationApplication afterOptimization, afterStore;
	private static Notification notification;

	@BeforeClass
	public static void runProcess() throws Exception {
		context = new ClassPathXmlApplicationContext("test-context.xml");
		engine = context.getBean("processEngine", ProcessEngine.class);
		engine.getRepositoryService().createDeployment().addClasspathResource("optimization.bpmn20.xml").deploy();
		// singleResult needs exactly one deployed definition, which holds here because this runs
		// before any test deploys more.
		processDefinitionId = engine.getRepositoryService().createProcessDefinitionQuery().singleResult().getId();
		engine.getIdentityService().setAuthenticatedUserId("kermit");

		// The start form runs the process up to the decision task, which is then the single task
		// assigned to kermit.
		String instanceId = engine.getFormService().submitStartFormData(processDefinitionId, form(POINT_IDS, POINTS)).getId();
		decisionTaskId = engine.getTaskService().createTaskQuery().taskAssignee("kermit").singleResult().getId();
		afterOptimization = (OptimizationApplication) engine.getRuntimeService().getVariable(instanceId, "optimizationApplication");
		ArgumentCaptor<Notification> shown = ArgumentCaptor.forClass(Notification.class);
		// The mainWindow bean must be a Mockito mock; verify requires exactly one showNotification
		// call.
		verify(context.getBean("mainWindow", MainWindow.class)).showNotification(shown.capture());
		notification = shown.getValue();
		// Completing the decision leads to the analysis task, and the variable is read again to
		// get the stored analysis.
		engine.getFormService().submitTaskFormData(decisionTaskId, form("theoreticalOptimalSequence theoreticalOptimalDistance "
				+ "theoreticalCalculatedEmissions realSequence realDistance", "1342", "12.5", "48.75", "1234", "14.0"));
		analysisTaskId = engine.getTaskService().createTaskQuery().taskAssignee("kermit").singleResult().getId();
		afterStore = (OptimizationApplication) engine.getRuntimeService().getVariable(instanceId, "optimizationApplication");

		Properties parameters = new Properties();
		parameters.load(OptimizationProcessIT.class.getResourceAsStream("/cmis.properties"));
		cmis = SessionFactoryImpl.newInstance().createSession(new HashMap<String, String>((Map) parameters));
	}

	/**
	 * Names are matched to values by index, so extra names are ignored and extra values throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, String> form(String ids, String... values) {
		String[] names = ids.split(" ");
		Map<String, String> form = new HashMap<String, String>();
		for (int i = 0; i < values.length; i++) {
			form.put(names[i], values[i]);
		}
		return form;
	}

	private static byte[] attachment(String taskId, String name) throws Exception {
		// Only the first attachment is read, after its name is checked.
		Attachment attachment = engine.getTaskService().getTaskAttachments(taskId).get(0);
		assertEquals(name, attachment.getName());
		return IOUtils.toByteArray(engine.getTaskService().getAttachmentContent(attachment.getId()));
	}

	@Test
	public void extractKnowledgeTruncatesTheLastFactor() {
		assertEquals(3, afterOptimization.getCo2ManagedKnowledge());
	}

	@Test
	public void runOptimizationFillsTheInputStoresTheSolutionAndWarnsTheUser() throws Exception {
		Sheet sheet = new XSSFWorkbook(new FileInputStream("target/optimization-input.xlsx")).getSheetAt(0);
		for (int i = 0; i < POINTS.length; i++) {
			String[] xy = POINTS[i].split(",");
			// Point i lands in row 10 + i, with x in column 2 and y in column 3; "3,4.25" gives
			// 3.0 and 4.25 in row 11. A delta of 0 requires exact equality.
			assertEquals(Double.parseDouble(xy[0]), sheet.getRow(10 + i).getCell(2).getNumericCellValue(), 0);
			assertEquals(Double.parseDouble(xy[1]), sheet.getRow(10 + i).getCell(3).getNumericCellValue(), 0);
		}
		// Column 6 of the first input row holds 3, the same value the knowledge test expects.
		assertEquals(3, sheet.getRow(10).getCell(6).getNumericCellValue(), 0);

		// The solution is looked up under /Solutions by its stored name, and its content must
		// match the variable's bytes exactly.
		Document solution = (Document) cmis.getObjectByPath("/Solutions/" + afterOptimization.getExcelSolutionName());
		assertTrue(afterOptimization.getExcelSolution().length > 0);
		assertArrayEquals(afterOptimization.getExcelSolution(), IOUtils.toByteArray(solution.getContentStream().getStream()));
		assertEquals("Optimization finished<br/>", notification.getCaption());
		assertTrue(notification.getDescription().matches("The optimization took \\d+ ms\\."));
	}

	/**
	 * The timeout fails the test if either start blocks for more than a minute.
	 */
	@Test(timeout = 60000)
	public void aFailedOrSilentOptimizerStartsNoProcess() throws Exception {
		File failing = new File("target/failing-optimizer");
		// The script prints 100000 lines and then exits with status 3.
		Files.write(failing.toPath(), "#!/bin/sh\nseq 100000\nexit 3\n".getBytes());
		failing.setExecutable(true);
		String definition = new String(Files.readAllBytes(Paths.get("src/main/resources/optimization.bpmn20.xml")));
		startsNoProcess(definition.replace("stubs/optimizer", failing.getPath()));
		// true exits 0 with no output, and renaming solution.xlsx to none means the expected
		// solution file is not found.
		startsNoProcess(definition.replace("stubs/optimizer", "true").replace("solution.xlsx", "none"));
	}

	private static void startsNoProcess(String definition) {
		// Each definition gets its own deployment, and querying by that deployment id picks it
		// among the definitions already deployed.
		String deploymentId = engine.getRepositoryService().createDeployment().addString("o.bpmn20.xml", definition).deploy().getId();
		try {
			engine.getFormService().submitStartFormData(engine.getRepositoryService().createProcessDefinitionQuery()
					.deploymentId(deploymentId).singleResult().getId(), form(POINT_IDS, POINTS));
			// Reached only if the start succeeds; each failing case must raise PvmException
			// instead.
			fail();
		} catch (PvmException expected) {
		}
	}

	@Test
	public void informedDecisionCarriesTheSolution() throws Exception {
		assertArrayEquals(afterOptimization.getExcelSolution(), attachment(decisionTaskId, "OptimizationSolution"));
	}

	@Test
	public void storeOutputsAppendsTheDecisionToANewVersionOfTheAnalysis() throws Exception {
		// false asks for the latest version of any kind, not only the latest major version.
		Document latest = ((Document) cmis.getObjectByPath("/analysis.xlsx")).getObjectOfLatestVersion(false);
		// the seeded analysis holds its header row alone
		Row row = new XSSFWorkbook(latest.getContentStream().getStream()).getSheetAt(0).getRow(1);
		// Columns 6 and 10 are not checked.
		int[] columns = { 2, 3, 4, 5, 7, 8, 9 };
		double[] values = { 1342, 12.5, 3, 48.75, 1234, 14.0, 42.0 };
		for (int i = 0; i < columns.length; i++) {
			assertEquals(values[i], row.getCell(columns[i]).getNumericCellValue(), 0);
		}
		// Column 11 holds the solution document's name as text.
		assertEquals(afterOptimization.getExcelSolutionName(), row.getCell(11).getStringCellValue());
	}

	@Test
	public void analyzeOptimizationCarriesTheAnalysis() throws Exception {
		assertArrayEquals(afterStore.getExcelAnalysis(), attachment(analysisTaskId, "OptimizationAnalysis"));
	}

	@Test
	public void aPointWithoutACommaStartsNoProcess() {
		long instances = engine.getRuntimeService().createProcessInstanceQuery().count();
		try {
			// "1.5" has no comma, so the first point splits into a single element.
			engine.getFormService().submitStartFormData(processDefinitionId, form(POINT_IDS, "1.5", "3,4", "5,6", "7,8", "9,10"));
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		// The failed start must leave the instance count unchanged, so no partial instance
		// remains.
		assertEquals(instances, engine.getRuntimeService().createProcessInstanceQuery().count());
	}
}
