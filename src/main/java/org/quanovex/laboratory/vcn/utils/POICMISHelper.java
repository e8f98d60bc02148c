/*
 * Wraps a CMIS session and one Apache POI workbook. The constructor opens the session from the
 * parameters in /cmis.properties. openWorkbook must run before any sheet method, since the cell,
 * formula and save calls all act on the workbook and first sheet that it loads. A typical path
 * loads a document, writes cells, recalculates formulas, serializes the workbook to bytes, and
 * uploads them either as a new timestamped document or as a new version of an existing one.
 */
package org.quanovex.laboratory.vcn.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class POICMISHelper {

	private Session session;
	private XSSFWorkbook workbook;
	private Sheet sheet;
	private String documentName;

	public POICMISHelper() throws IOException {
		Properties properties = new Properties();
		properties.load(getClass().getResourceAsStream("/cmis.properties"));
		// Every key and value in cmis.properties is passed unchanged as a session parameter, so
		// the file must hold the CMIS binding settings.
		session = SessionFactoryImpl.newInstance().createSession(new HashMap<String, String>((Map) properties));
	}

	public void openWorkbook(String documentId) throws IOException {
		Document document = session.getLatestDocumentVersion(documentId);
		// Only the latest version's content is read, and it must be an .xlsx stream for
		// XSSFWorkbook to parse it.
		workbook = new XSSFWorkbook(document.getContentStream().getStream());
		sheet = workbook.getSheetAt(0);
	}

	public int getLastRowNumber() {
		// Zero-based, so a sheet holding only its header in row 0 gives 0 here and 1 from
		// getNewRowNumber.
		return sheet.getLastRowNum();
	}

	public int getNewRowNumber() {
		return sheet.getLastRowNum() + 1;
	}

	public double getNumericCellValue(int row, int column) {
		// The row and cell must already exist, and the cell must hold a number or formula result.
		return sheet.getRow(row).getCell(column).getNumericCellValue();
	}

	/** With create, a missing row or cell is made. Numbers go through their text: 1.1f is written as 1.1. */
	public void setCellValue(Object value, int row, int column, boolean create) {
		// Without create, the row and cell must already exist.
		Cell cell = create ? CellUtil.getCell(CellUtil.getRow(row, sheet), column) : sheet.getRow(row).getCell(column);
		if (value instanceof Number) {
			cell.setCellValue(Double.parseDouble(value.toString()));
		} else {
			cell.setCellValue(value.toString());
		}
	}

	public void evaluateAll() {
		// Recomputes every formula cell, so formulas that depend on cells set above show current
		// results before the workbook is written.
		XSSFFormulaEvaluator.evaluateAllFormulaCells(workbook);
	}

	public void saveDocumentToFileSystem(String path) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			workbook.write(out);
		}
	}

	/**
	 * The whole workbook is serialized in memory, and the result can be passed to either upload
	 * method.
	 */
	public ByteArrayOutputStream getExcelAnalysis() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		workbook.write(out);
		return out;
	}

	public void saveDocumentToFolder(ByteArrayOutputStream content, String folderId, String name, String extension,
			String mimeType) {
		// A timestamp from year down to millisecond, 17 digits, keeps names distinct; name
		// "solution" with ".xlsx" gives "solution", then the 17 digits, then ".xlsx".
		documentName = name + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + extension;
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
		properties.put(PropertyIds.NAME, documentName);
		session.createDocument(properties, session.createObjectId(folderId),
				contentStream(content, documentName, mimeType), null);
	}

	/**
	 * Null until saveDocumentToFolder has run; afterwards it holds the name of the last upload.
	 */
	public String getDocumentName() {
		return documentName;
	}

	public void saveDocumentVersionToFolder(ByteArrayOutputStream content, String folderId, String name,
			String extension, String mimeType, String documentId) {
		Document document = session.getLatestDocumentVersion(documentId);
		// checkOut returns the id of a private working copy, which is then fetched as a Document.
		Document workingCopy = (Document) session.getObject(document.checkOut());
		// The first argument true checks the content in as a major version.
		workingCopy.checkIn(true, null, contentStream(content, name + extension, mimeType), null);
	}

	private ContentStream contentStream(ByteArrayOutputStream content, String fileName, String mimeType) {
		// The bytes are copied once so that the declared length matches the stream that is
		// uploaded.
		byte[] bytes = content.toByteArray();
		return session.getObjectFactory().createContentStream(fileName, bytes.length, mimeType,
				new ByteArrayInputStream(bytes));
	}
}
