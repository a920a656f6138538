/*
 * Exercises the batch module through the running back end and through its DAOs. Batch file rows
 * are saved, listed, updated and deleted by command, and uploads go to a folder that a registry
 * row names. A FileUploadJob subclass runs in its own thread over the given contents. All tests
 * share one admin client and its LoginKey, set once in start, and cmd puts that key in front of
 * each call. Each type or job code ends in System.nanoTime so the filters match only this run's
 * rows, and the registry rows added are removed after all tests.
 */
package com.meltara.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltara.BackEnd;
import com.meltara.batch.bean.BatchFileBean;
import com.meltara.batch.bean.BatchJobLogBean;
import com.meltara.batch.bean.FileFieldMetaBean;
import com.meltara.batch.bean.FileRecordValidator;
import com.meltara.batch.bean.UploadResponseBean;
import com.meltara.batch.dao.BatchFileDAO;
import com.meltara.batch.dao.BatchJobLogDAO;
import com.meltara.common.base.FileParameter;
import com.meltara.common.utilities.DBHelper;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BatchJobsTest {

	/**
	 * JUnit makes one temporary folder for the class; the registry rows added here point uploads
	 * and downloads to it.
	 */
	@TempDir
	static Path dir;

	/**
	 * Set once by start before any test runs, and shared by all tests.
	 */
	static BackEnd.Client client;

	static String key;

	@BeforeAll
	static void start() throws Exception {
		client = BackEnd.client();
		key = client.login("admin", "Admin@123");
	}

	@AfterAll
	static void removeRegistryRows() throws Exception {
		// Runs after all tests, whether they passed or failed, so the registry rows added for
		// types and job codes do not stay behind.
		BatchRegistryRows.removeAll();
	}

	static String cmd(String pCommand, String... pNameValues) throws Exception {
		// Copies the key pair into an array long enough for all pairs; two pairs, for example,
		// give six slots with LoginKey and key at 0 and 1 and the pairs from index 2.
		String[] lArgs = Arrays.copyOf(new String[] { "LoginKey", key }, pNameValues.length + 2);
		System.arraycopy(pNameValues, 0, lArgs, 2, pNameValues.length);
		return client.cmd(pCommand, lArgs);
	}

	@Test
	void batchFilesAreSavedListedUpdatedAndDeleted() throws Exception {
		String lType = "BFT" + System.nanoTime();
		assertEquals("0|Saved Successfully", cmd("SaveBatchFile", "BFDirection", "1", "BFFileType", lType, "BFFileName", "a.csv", "BFStatus", "1", "BFAUId", "1"));
		String[] lRows = cmd("ListBatchFiles", "BFFileType", lType).split("~");
		// The head "0||1" gives the row count, and each row follows after a "~".
		assertEquals("0||1", lRows[0]);
		// The -1 limit keeps trailing empty fields, which the count of 22 relies on.
		String[] lFields = lRows[1].split("\\|", -1);
		assertEquals(22, lFields.length);
		assertEquals("admin", lFields[21]);
		String lId = lFields[0];
		// FieldIds 0,2 narrows each row to the id and the type, and BF21 filters on the value of
		// field 21.
		assertEquals("0||1~" + lId + "|" + lType + "~", cmd("ListBatchFiles", "BF21", "admin", "BFFileType", lType, "FieldIds", "0,2"));
		assertEquals("0||0~", cmd("ListBatchFiles", "BF21", "nobody" + lType, "BFFileType", lType));
		assertTrue(cmd("ListBatchFilesForLOV").contains("~" + lType + "|" + lType + "~"));

		// BF0 with record version BF20 1 updates the row and raises its version to 2, as the next
		// list shows with status 3 and version 2.
		assertEquals("0|Saved Successfully", cmd("SaveBatchFile", "BF0", lId, "BF20", "1", "BFFileType", lType, "BFStatus", "3", "BFAUId", "1"));
		assertEquals("0||1~" + lId + "|3|2~", cmd("ListBatchFiles", "BFFileType", lType, "FieldIds", "0,6,20"));
		assertEquals("1|Mandatory parameter BFRecordVersion missing", cmd("DeleteBatchFile", "BF0", lId));
		// Version 1 is stale after the update, so this delete fails and only version 2 succeeds.
		assertTrue(cmd("DeleteBatchFile", "BF0", lId, "BF20", "1").startsWith("1|"));
		assertEquals("0|Deleted Successfully", cmd("DeleteBatchFile", "BF0", lId, "BF20", "2"));
		assertEquals("0||0~", cmd("ListBatchFiles", "BFFileType", lType));
	}

	@Test
	void uploadFileStoresTheFileUnderTheFolderOfItsType() throws Exception {
		String lType = "UPL" + System.nanoTime();
		// The value sets the upload folder and the allowed extensions csv and txt, with ^ between
		// the settings.
		BatchRegistryRows.add("server.other.uploadconfig", lType, "uploadpath=" + dir + "^extentions=csv,txt");

		// The stored name, checked below, is "data", a 14-digit stamp and a one- or two-digit
		// suffix, and it keeps the csv extension.
		String lReply = upload(lType, "C:\\in\\data.csv", "a,b\n1,2\n");
		assertTrue(lReply.startsWith("<html><body onload=\"javascript:window.parent['form']['doc'].setValue('data_"), lReply);
		// Pulls the stored file name out of the setValue call in the HTML reply.
		String lStored = lReply.replaceAll(".*setValue\\('([^']*)'.*", "$1");
		assertTrue(lStored.matches("data_\\d{14}_\\d{1,2}\\.csv"), lStored);
		assertEquals("a,b\n1,2\n", Files.readString(dir.resolve(lStored)));
		assertTrue(upload(lType, "run.exe", "x").contains("Disallowed file extension exe"));
		// "sv" is refused though it ends "csv", so an extension has to match a listed one whole.
		assertTrue(upload(lType, "a.sv", "x").contains("Disallowed file extension sv"));
		// A type with no upload config row is rejected.
		assertTrue(upload("NO" + lType, "a.csv", "x").contains("Invalid file type"));
	}

	private static String upload(String pType, String pFileName, String pContents) throws Exception {
		String lBoundary = "boundary" + System.nanoTime();
		ByteArrayOutputStream lBody = new ByteArrayOutputStream();
		// The reply turns varname "form.doc" into window.parent['form']['doc'].
		String[][] lFields = { { "Cmd", "UploadFile" }, { "filetype", pType }, { "varname", "form.doc" } };
		for (String[] lField : lFields) {
			lBody.writeBytes(("--" + lBoundary + "\r\nContent-Disposition: form-data; name=\"" + lField[0] + "\"\r\n\r\n" + lField[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		// The file part goes last, followed by the closing boundary with its trailing "--".
		lBody.writeBytes(("--" + lBoundary + "\r\nContent-Disposition: form-data; name=\"filecontent\"; filename=\"" + pFileName
				+ "\"\r\nContent-Type: text/plain\r\n\r\n" + pContents + "\r\n--" + lBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// Uses the client's own HttpClient so its session cookies go with the multipart request.
		return client.http.send(HttpRequest.newBuilder(URI.create(client.url + "/ControllerServlet"))
				.header("Content-Type", "multipart/form-data; boundary=" + lBoundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(lBody.toByteArray())).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/**
	 * A caller's job type: "Name,Amount" records, checked by FileRecordValidator and loaded as
	 * batchjoblog rows (job code <code>R, Argument1 = the upper-cased name) in the job's transaction.
	 */
	static class NameAmountUploadJob extends FileUploadJob {

		/**
		 * The name may hold at most 10 characters and the amount at most 2 decimals, as the
		 * response lines of the first job test show; runJob can replace this validator.
		 */
		FileRecordValidator validator = new FileRecordValidator(new FileFieldMetaBean[] {
				new FileFieldMetaBean("Name", FileFieldMetaBean.DATATYPE_STRING, true, 10L, null, 1, 6, 0),
				new FileFieldMetaBean("Amount", FileFieldMetaBean.DATATYPE_DOUBLE, true, 1000.0, 0.0, 2, -1, 0) },
				new BatchJobLogBean());

		NameAmountUploadJob(BatchFileBean pBatchFileBean, FileParameter pFileParameter) {
			super(pBatchFileBean, pFileParameter);
		}

		/**
		 * Only the first header column is checked.
		 */
		public boolean checkHeader(String[] pHeaderFields) {
			return "Name".equals(pHeaderFields[0]);
		}

		public UploadResponseBean loadRecord(long pRecordNumber, String[] pRecordFields) throws Exception {
			// A "boom" name throws, which the ERR test uses to fail the job and roll back its
			// rows.
			if ("boom".equals(pRecordFields[0]))
				throw new Exception("Record " + pRecordNumber + " exploded");
			// The response bean is read after parseRecord, so it carries this record's code and
			// message.
			UploadResponseBean lResponse = validator.getUploadResponseBean();
			if (validator.parseRecord(pRecordFields, true)) {
				BatchJobLogBean lRow = (BatchJobLogBean) validator.getParseBean();
				// The R suffix keeps the loaded rows apart from the job's own log row, which has
				// the plain code; loadedNames lists by code plus R.
				lRow.setJobCode(batchJobLogBean.getJobCode() + "R");
				// Saved on the job's connection, so a failing load rolls these rows back, as the
				// ERR test checks.
				new BatchJobLogDAO().save(connection, lRow);
			}
			// Each line of the response file is number|code|message, for example "3|02|Field :
			// Name(toolongname1) is greater than Max length of 10.".
			setRecordResponse(pRecordNumber, pRecordNumber + "|" + lResponse.getResponseCode() + "|" + lResponse.getResponseMessage());
			return lResponse;
		}

		public void initializeBeforeLoad() {
		}

		public String getFieldSeperator() {
			return ",";
		}
	}

	/** Inserts the batch file row, runs the job (checking pFields, if given) to its end and returns the reloaded row. */
	private static BatchFileBean runJob(String pCode, String pContents, FileFieldMetaBean... pFields) throws Exception {
		// Maps the code to the temporary folder for uploads and downloads.
		BatchRegistryRows.add("server.upload.filepaths", pCode, "uploadpath=" + dir + "^downloadpath=" + dir);
		BatchFileBean lBatchFile = new BatchFileBean();
		lBatchFile.setDirection(1L);
		lBatchFile.setFileType(pCode);
		lBatchFile.setFileName("C:\\in\\data.csv");
		lBatchFile.setStatus(BatchFileBean.STATUS_PENDING_LONG);
		lBatchFile.setAUId(1L);
		lBatchFile.setRecordCreator(1L);
		try (Connection lConnection = DBHelper.getInstance().getConnection()) {
			// Saved first so the row has an id for the job and for the reload.
			new BatchFileDAO().save(lConnection, lBatchFile);
			NameAmountUploadJob lJob = new NameAmountUploadJob(lBatchFile, new FileParameter(lBatchFile.getFileName(), "text/csv", pContents.getBytes(StandardCharsets.UTF_8)));
			if (pFields.length > 0)
				lJob.validator = new FileRecordValidator(pFields, new BatchJobLogBean());
			// Waits up to 30 seconds for the job thread; a slower job would leave the reload an
			// unfinished row.
			lJob.newThread("uploadjob").join(30000);
			return new BatchFileDAO().findById(lConnection, lBatchFile.getId());
		}
	}

	/** Argument1 of the rows NameAmountUploadJob loaded for the job code, sorted. */
	private static java.util.List<String> loadedNames(String pCode) throws Exception {
		String[] lRows = cmd("ListBatchJobLogs", "BJL1", pCode + "R").split("~");
		// Row 0 is the count head, so each later row gives one name, taken from field 6.
		String[] lNames = new String[lRows.length - 1];
		for (int lPtr = 1; lPtr < lRows.length; lPtr++)
			lNames[lPtr - 1] = lRows[lPtr].split("\\|", -1)[6];
		// Sorting makes the comparison independent of load order.
		Arrays.sort(lNames);
		return Arrays.asList(lNames);
	}

	@Test
	void fileUploadJobLoadsValidRecordsAndAnswersEachOne() throws Exception {
		String lCode = "JOB" + System.nanoTime();
		// Four records count: apple and banana load (banana trimmed, the blank line not counted),
		// toolongname1 is over 10 characters and pear has three decimals, so totals are 4, 2 and
		// 2.
		BatchFileBean lBatchFile = runJob(lCode, "Name,Amount\r\napple,12.50\r\n\r\n  banana , 3\r\ntoolongname1,1\r\npear,1.234\r\n");
		assertEquals(BatchFileBean.STATUS_SUCCESS_LONG, lBatchFile.getStatus());
		assertEquals(Arrays.asList(4L, 2L, 2L), Arrays.asList(lBatchFile.getTotalCount(), lBatchFile.getSuccessCount(), lBatchFile.getErrorCount()));
		assertEquals(Arrays.asList("APPLE", "BANANA"), loadedNames(lCode));

		String lBJLId = lBatchFile.getBJLId().toString();
		String[] lLog = cmd("ListBatchJobLogs", "BJL1", lCode).split("~");
		assertEquals("0||1", lLog[0]);
		assertTrue(lLog[1].startsWith(lBJLId + "|" + lCode + "|"), lLog[1]);
		// Field 4 of the job's log row is its status.
		assertEquals("3", lLog[1].split("\\|", -1)[4]);
		assertTrue(cmd("ListBatchJobLogsForLOV").contains("~" + lBJLId + "|" + lCode + "~"));
		String lDetails = cmd("GetBatchJobLogDetails", "BJL0", lBJLId);
		assertTrue(lDetails.startsWith("0||~" + lBJLId + "|" + lCode + "|"), lDetails);
		assertTrue(lDetails.contains("~Starting batch job : " + lCode + " Id : " + lBJLId + "\r\nTotal Count   : 4\r\nSuccess Count : 2\r\nError Count   : 2\r\n"), lDetails);

		HttpResponse<String> lResponse = client.send("DownloadResponseFile", "LoginKey", key, "BJL0", lBJLId);
		// The response file name joins RTN_, the batch file id, the log id and the base name of
		// the uploaded file.
		assertEquals("attachment; filename=RTN_" + lBatchFile.getId() + "_" + lBJLId + "_data.csv", lResponse.headers().firstValue("content-disposition").get());
		assertEquals("1|00|\r\n2|00|\r\n3|02|Field : Name(toolongname1) is greater than Max length of 10.\r\n"
				+ "4|02|Field : Amount(1.234) has decimal length of 3 but requred is 2 .\r\n", lResponse.body());
		lResponse = client.send("DownloadUploadedFile", "LoginKey", key, "BF0", lBatchFile.getId().toString());
		assertEquals("text/csv", lResponse.headers().firstValue("content-type").get());
		assertTrue(lResponse.body().startsWith("Name,Amount\r\napple,12.50\r\n"));

		// Field 17 is the record version the delete needs.
		String lVersion = lLog[1].split("\\|", -1)[17];
		assertEquals("0|Deleted Successfully", cmd("DeleteBatchJobLog", "BJL0", lBJLId, "BJL17", lVersion));
		assertEquals("0||0~", cmd("ListBatchJobLogs", "BJL1", lCode));
		assertEquals("0|Saved Successfully", cmd("SaveBatchJobLog", "BJLJobCode", lCode, "BJLStatus", "1"));
		// BJL4 filters on status, so the hand-saved log with status 1 is found.
		assertTrue(cmd("ListBatchJobLogs", "BJL1", lCode, "BJL4", "1").startsWith("0||1~"));
	}

	@Test
	void fileUploadJobStoresABlankOptionalLongAsANullTime() throws Exception {
		String lCode = "TIME" + System.nanoTime();
		// The first field of ",pear" is blank; the optional datetime field takes it as null, which
		// the list shows as an empty field 2.
		BatchFileBean lBatchFile = runJob(lCode, ",pear\n", new FileFieldMetaBean("At", FileFieldMetaBean.DATATYPE_LONG, false, null, null, 0, 2, FileFieldMetaBean.DATATYPE_DATETIME),
				new FileFieldMetaBean("Name", FileFieldMetaBean.DATATYPE_STRING, true, null, null, 1, 6, 0));
		assertEquals(BatchFileBean.STATUS_SUCCESS_LONG, lBatchFile.getStatus());
		assertEquals("", cmd("ListBatchJobLogs", "BJL1", lCode + "R").split("~")[1].split("\\|", -1)[2]);
	}

	@Test
	void fileUploadJobRollsBackAFailedLoadAndRecordsWhy() throws Exception {
		String lCode = "ERR" + System.nanoTime();
		// The exception text becomes the remarks, the counts stay unset and no R rows remain.
		BatchFileBean lBatchFile = runJob(lCode, "apple,1\nboom,2\n");
		assertEquals(BatchFileBean.STATUS_ERROR_LONG, lBatchFile.getStatus());
		assertEquals("Record 1 exploded", lBatchFile.getRemarks());
		assertNull(lBatchFile.getTotalCount());
		assertEquals(Arrays.asList(), loadedNames(lCode));
		String[] lLog = cmd("ListBatchJobLogs", "BJL1", lCode).split("~")[1].split("\\|", -1);
		// Field 4 of the log is the status and field 16 the remarks.
		assertEquals(Arrays.asList("4", "Record 1 exploded"), Arrays.asList(lLog[4], lLog[16]));
		assertTrue(cmd("GetBatchJobLogDetails", "BJL0", lLog[0]).endsWith("Error while running batch job : " + lCode + "\r\n"));

		// Contents of only blank lines fail the job with a remark naming the file; the B suffix
		// gives it a fresh code.
		lBatchFile = runJob(lCode + "B", "\n  \n");
		assertEquals(BatchFileBean.STATUS_ERROR_LONG, lBatchFile.getStatus());
		assertEquals("No data found in the file : C:\\in\\data.csv.", lBatchFile.getRemarks());
	}
}
