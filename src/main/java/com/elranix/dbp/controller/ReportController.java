/*
 * Handles a single POST endpoint that builds a report, stores a copy and returns the file to the
 * caller. createReport validates the request DTO, checks the caller's authorities against the
 * report type and loads the caller as a UserDbo from the numeric authentication name.
 * fillAndExportReport picks a template from the type, compiles and fills it through the shared
 * filler, exports it in the requested format through the shared exporter into a per-format
 * subdirectory, and wraps the bytes in a MultipartFile. createReport then uploads that file to a
 * remote server or a local directory, depending on configuration, and finally reads the exported
 * copy back from the export directory and sends it as an attachment.
 */
package com.elranix.dbp.controller;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.core.exceptions.NotAcceptableException;
import com.elranix.dbp.core.exceptions.NotPermittedException;
import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.core.utils.LocalChannel;
import com.elranix.dbp.core.utils.SecureChannel;
import com.elranix.dbp.core.utils.SimpleReportExporter;
import com.elranix.dbp.core.utils.SimpleReportFiller;
import com.elranix.dbp.core.validate.ValidateReport;
import com.elranix.dbp.persistence.converter.ConverterDock;
import com.elranix.dbp.persistence.converter.ConverterKey;
import com.elranix.dbp.persistence.converter.ConverterUserActivity;
import com.elranix.dbp.persistence.dbo.UserDbo;
import com.elranix.dbp.persistence.dto.ReportDto;
import com.elranix.dbp.persistence.repository.DockRepository;
import com.elranix.dbp.persistence.repository.KeyRepository;
import com.elranix.dbp.persistence.repository.UserActivityRepository;
import com.elranix.dbp.persistence.repository.UserRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

/**
 * Mapped under /dbpservice/report; the endpoint returns raw file bytes in a ResponseEntity instead
 * of resolving a view.
 */
@Controller
@RequestMapping("/dbpservice/report")
public class ReportController {

    /** Logger for this class. */
    protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Supplies the report directories, the public address, the storage preference and the remote
	 * host credentials used throughout both methods.
	 */
	@Autowired
	ConfigAttributes configAttributes;

	/**
	 * Shared filler that keeps the template name, compiled template, parameters and filled result
	 * between calls, so one request's calls run in a fixed order on it.
	 */
	@Autowired
	SimpleReportFiller reportFiller;

	/**
	 * Shared exporter that receives the filled report from the filler and writes files under the
	 * configured report directory.
	 */
	@Autowired
	SimpleReportExporter reportExporter;

	@Autowired
	private UserActivityRepository userActivityDao;

	@Autowired
	private UserRepository userDao;
	@Autowired
	private KeyRepository keyDao;
	@Autowired
	private DockRepository dockDao;


	/**
	 * Create a report.
	 *
	 * Creates a report of the type and format given in the {@link ReportDto}
	 * parameter, stores it and returns its content.
	 *
	 * @param dto The DTO representing the properties of the report
	 *
	 * @return The report file content, or null when the content type is not handled
	 *
	 * @throws NotPermittedException when user does not have permission to create the report of this type
	 *
	 */
	 @RequestMapping(value = "/create", method = RequestMethod.POST)
	  @ResponseStatus(HttpStatus.CREATED)
	  public ResponseEntity<byte[]> createReport(@RequestBody ReportDto dto) throws IOException {
			// Create validate user object
			ValidateReport validateReport = new ValidateReport();

			// Check report
			validateReport.checkReportCreate(dto);

		    // The authentication is read from the current security context and is used without a
		    // null check, so this endpoint relies on an authenticated request.
		    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

		    // Check Roles of the user
		    SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
		    // Authorities are compared by their role string, so these instances match granted
		    // authorities with the same names.
		    SimpleGrantedAuthority userAdminAuthority = new SimpleGrantedAuthority("USER_ADMIN");
		    SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
		    SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");

		    
		    // Check if user has permission for this report
		    if(dto.getType().equalsIgnoreCase("Activity")) {
			    // Only the Activity type needs ADMIN or USER_ADMIN; the empty branch lets the
			    // request continue and anything else is rejected.
			    if(authentication.getAuthorities().contains(adminAuthority) || authentication.getAuthorities().contains(userAdminAuthority)) {
			    } else{
			    	logger.error("User does not have permission to create User activity report");
			    	throw new NotPermittedException("User does not have permission to create User activity report");
			    }
		    } else {
		    	// Every other type, including an unrecognised one, is allowed for ADMIN, REQUESTER
		    	// or APPROVER.
		    	if(authentication.getAuthorities().contains(adminAuthority) || authentication.getAuthorities().contains(requesterAuthority) ||
		    		authentication.getAuthorities().contains(approverAuthority)) {
			    } else{
			    	logger.error("User does not have permission to create Schedule report");
			    	throw new NotPermittedException("User does not have permission to create User Schedule report");
			    }
		    }


		    /*
		     * User creating the report
		     */
		    String sysUserId = authentication.getName();
		    // The authentication name must be a numeric user id, otherwise parseInt throws
		    // NumberFormatException before any report work starts.
		    UserDbo sysUserDbo = userDao.findOne(Integer.parseInt(sysUserId));
		    logger.info("User has permission to create report, creating now");

		    // Filling and exporting happen before any storage step, so a failed export means
		    // nothing is uploaded.
		    MultipartFile exportedFile = fillAndExportReport(dto, sysUserDbo);
		    String testURL =  configAttributes.getReportPublicAddress() + exportedFile.getOriginalFilename();

		    // Any preference value other than "remote", in any letter case, falls through to local
		    // storage.
		    if(configAttributes.getReportPreference().equalsIgnoreCase("remote")){
		    	SecureChannel secureChannel = new SecureChannel(configAttributes.getReportRemoteHost(),
		    													configAttributes.getReportRemoteUsername(),
		    													configAttributes.getReportRemotePassword());
		    	// Send report to server and disconnect from server
		    	secureChannel.uploadFile(exportedFile, exportedFile.getOriginalFilename(), configAttributes.getReportRemoteDirectory());
		    	// The SFTP-style channel is opened by its constructor and closed here after the
		    	// single upload.
		    	secureChannel.disconnect();
		    	logger.info("Report stored on remote server updating database info");
		    } else {
		    	// Local storage copies the same in-memory file into the configured local directory
		    	// under its original name.
		    	LocalChannel localChannel = new LocalChannel(configAttributes.getReportLocalDirectory());
		    	// Store report in the local directory
		    	localChannel.uploadFile(exportedFile, exportedFile.getOriginalFilename());
		    	logger.info("Report stored on local server updating database info");
		    }

		    // Get path to send to client
		    String pathOfFile = "";
		    logger.info("exportedFile.getContentType() - " + exportedFile.getContentType());
			// These branches mirror the four content types that fillAndExportReport assigns,
			// mapping each to the subdirectory the exporter wrote into.
			if (exportedFile.getContentType() == "application/pdf"){
				logger.info("Returning Pdf Report");
				// The path points at the exporter's output, not at the uploaded copy, so the
				// response is served from the export directory.
				pathOfFile = configAttributes.getReportFileDirectory() + "/pdf/" + exportedFile.getOriginalFilename();
			} else if(exportedFile.getContentType() == "text/csv") {
			    logger.info("Returning Csv Report");
			    pathOfFile = configAttributes.getReportFileDirectory() + "/csv/" + exportedFile.getOriginalFilename();
			} else if(exportedFile.getContentType() == "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") {
			    logger.info("Returning Spreadsheet Report");
			    pathOfFile = configAttributes.getReportFileDirectory() + "/xlsx/" + exportedFile.getOriginalFilename();
			} else if(exportedFile.getContentType() == "text/html") {
			    logger.info("Returning Html Report");
			    pathOfFile = configAttributes.getReportFileDirectory() + "/html/" + exportedFile.getOriginalFilename();
			} else{
				logger.info("Returned null...");
				return null;
			}

			/*
			 * Return report if exists
			 */
			ResponseEntity respEntity = null;
			byte[] reportBytes = null;
			// Read report into buffer
		    File result = new File(pathOfFile);
		    logger.info("pathOfFile - " +   pathOfFile);
		    // When the exported file is missing, the response body is a plain message string with
		    // status OK rather than file bytes.
		    if (result.exists()) {

		        // The stream is opened in try-with-resources, so it closes after the bytes are
		        // copied into memory.
		        try (InputStream inputStream = new FileInputStream(pathOfFile)) {
		        URL url = result.toURL();
		        URLConnection con = url.openConnection();
		        // The MIME type sent back is guessed from the file name extension, for example
		        // ".pdf", independently of the content type stored on the multipart file.
		        String mimeType = con.guessContentTypeFromName(exportedFile.getOriginalFilename());
		        byte[] out = IOUtils.toByteArray(inputStream);
		        HttpHeaders responseHeaders = new HttpHeaders();
		        // The attachment disposition makes clients download the file under its generated
		        // name instead of displaying it.
		        responseHeaders.add("content-disposition", "attachment; filename=" + exportedFile.getOriginalFilename());
		        responseHeaders.add( "Content-Type", mimeType );
		        respEntity = new ResponseEntity(out, responseHeaders, HttpStatus.OK);
		        }
		    } else {
		    	respEntity = new ResponseEntity("File Not Found", HttpStatus.OK);
		    }
		    return respEntity;
	  }

		/**
		 * Gets a date object from a given String
		 *
		 * @param dateString The Date of the object in string
		 *
		 * @return The date object supplied
		 */
		private Date generateDate(String dateString){
			// Date Format in String
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// The pattern needs both date and time separated by a space, so a string such as a
			// bare day without time fails and surfaces as InternalException.
			try {
				return dateFormat.parse(dateString);
			} catch (ParseException e) {
				logger.error("Date could not be parsed for report");
				throw new InternalException("Date couldn't be used, parse error");
			}
		}

		/**
		 * Fills and exports a report with given parameters
		 *
		 * @param dto The Data Service Object of specifications of report
		 * @param sysUserDbo The user creating the report
		 *
		 * @return The exported file
		 */
		private MultipartFile fillAndExportReport(ReportDto dto, UserDbo sysUserDbo){

				// A fresh converter instance is created for each call.
				ConverterUserActivity converterUserActivity = new ConverterUserActivity();
				ConverterKey converterKey = new ConverterKey();
				ConverterDock converterDock = new ConverterDock();

				// Parsing both dates first rejects badly formatted strings before a template is
				// compiled; this also guarantees the space that the file name code below searches
				// for.
				Date startDate = generateDate(dto.getStartDate());
				Date endDate = generateDate(dto.getEndDate());

				String templateName = "";
				String reportTitle = "";
				String fileTitle = "";

				// Type matching ignores letter case; an unknown type leaves the template, title
				// and file prefix empty and still reaches the filler.
				if(dto.getType().equalsIgnoreCase("Key")){
					logger.info("Generating Key report");
					templateName = "KeyReport.jrxml";
					reportTitle = "Key Report";
					fileTitle = "Key";
				}else if(dto.getType().equalsIgnoreCase("Dock")){
					logger.info("Generating Dock report");
					templateName = "DockReport.jrxml";
					reportTitle = "Dock Report";
					fileTitle = "Dock";
				}else if(dto.getType().equalsIgnoreCase("KeySchedule")){
					logger.info("Generating Key Schedule report");
					templateName = "KeyScheduleReport.jrxml";
					reportTitle = "Key Schedule Report";
					fileTitle = "KeySchedule";
				}else if(dto.getType().equalsIgnoreCase("DockSchedule")){
					logger.info("Generating Dock Schedule report");
					templateName = "DockScheduleReport.jrxml";
					reportTitle = "Dock Schedule Report";
					fileTitle = "DockSchedule";
				}else if(dto.getType().equalsIgnoreCase("Activity")){
					logger.info("Generating User Activity report");
					templateName = "UserActivityTemplate.jrxml";
					reportTitle = "User Activity Report";
					fileTitle = "UserActivity";
				}

				logger.info("User has permission to create report, creating now");
				// Create Report here
				// Template name
				logger.info("Template name: " + templateName);
				// The template name must be set before compileReport, and parameters before
				// fillReport, since the filler reads its own state in that order.
				reportFiller.setReportFileName(templateName);

				// Compile the report template taking into account the configuration
				reportFiller.compileReport(configAttributes);

				// Parameters passed to the report
				Map<String,Object> parameters = new HashMap<String,Object>();

				// The report title and author fields come from the DTO type and the stored user
				// record, not from the request body.
				parameters.put("ReportTitle", reportTitle);
				parameters.put("AuthorId", sysUserDbo.getUserId());
				parameters.put("AuthorName", sysUserDbo.getFullname());
				parameters.put("AuthorSurname", sysUserDbo.getLastname());
				parameters.put("AuthorEmail", sysUserDbo.getEmail());
				parameters.put("AuthorNumber", sysUserDbo.getNumber());
				// The raw date strings are passed twice, under Start/End and START_DATE/END_DATE,
				// so templates using either naming receive the same values.
				parameters.put("Start", dto.getStartDate());
				parameters.put("End", dto.getEndDate());

				parameters.put("START_DATE", dto.getStartDate());
				parameters.put("END_DATE", dto.getEndDate());

				reportFiller.setParameters(parameters);

				// Fill the report based on the parameters and compiled template
				reportFiller.fillReport();

				// Prepare for Export
				try {
					// Everything inside this try, including the format check, is caught below and
					// rethrown as InternalException.
					reportExporter.setJasperPrint(reportFiller.getJasperPrint());

					String fileName = "";
					Path path;
					String contentType = "";
					if(dto.getFormat().equalsIgnoreCase("Pdf")){
						// The name keeps only the part before the first space of each date string,
						// giving for example prefix "Key", start day, "_", end day and ".pdf".
						fileName = fileTitle + "-" + dto.getStartDate().substring(0,dto.getStartDate().indexOf(" ")) +
						"_" + dto.getEndDate().substring(0,dto.getEndDate().indexOf(" ")) + ".pdf";
						// The creator's full name is passed to the PDF export, whereas the
						// spreadsheet export below gets a fixed sheet name.
						reportExporter.exportToPdf(fileName, sysUserDbo.getFullname(), configAttributes);
						path = Paths.get(configAttributes.getReportFileDirectory()+"/pdf/"+fileName);
						contentType = "application/pdf";
					}else if(dto.getFormat().equalsIgnoreCase("Xlsx")){
						fileName = fileTitle + "-" + dto.getStartDate().substring(0,dto.getStartDate().indexOf(" ")) +
						"_" + dto.getEndDate().substring(0,dto.getEndDate().indexOf(" ")) + ".xlsx";
						// "Activities" is used as the sheet name for every report type exported to
						// spreadsheet.
						reportExporter.exportToXlsx(fileName, "Activities", configAttributes);

						path = Paths.get(configAttributes.getReportFileDirectory()+"/xlsx/"+fileName);
						contentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
					}else if(dto.getFormat().equalsIgnoreCase("Csv")){
						fileName = fileTitle + "-" + dto.getStartDate().substring(0,dto.getStartDate().indexOf(" ")) +
						"_" + dto.getEndDate().substring(0,dto.getEndDate().indexOf(" ")) + ".csv";
						reportExporter.exportToCsv(fileName, configAttributes);

						path = Paths.get(configAttributes.getReportFileDirectory()+"/csv/"+fileName);
						contentType = "text/csv";
					}else if(dto.getFormat().equalsIgnoreCase("Html")){
						fileName = fileTitle + "-" + dto.getStartDate().substring(0,dto.getStartDate().indexOf(" ")) +
						"_" + dto.getEndDate().substring(0,dto.getEndDate().indexOf(" ")) + ".html";
						reportExporter.exportToHtml(fileName,  configAttributes);
						path = Paths.get(configAttributes.getReportFileDirectory()+"/html/"+fileName);
						contentType = "text/html";
					}else{
						logger.error("Format could not be used for the report");
						// This NotAcceptableException is itself caught by the enclosing catch and
						// reaches the caller as an InternalException.
						throw new NotAcceptableException("Could not handle format of file");
					}

					logger.info("Path of file - " + path);
					logger.info(dto.getType() + " Report Created, in " + dto.getFormat() +" format");

					byte[] content = null;
				     try{
				         // The whole exported file is read into memory, so very large reports are
				         // held fully in the heap.
				         content = Files.readAllBytes(path);
				     } catch(final IOException e){
				    	 logger.error("File exported but could not convert to multipart file for posting to file server");
				 		throw new InternalException("File exported but could not convert to multipart file for posting to file server");
				     }

				    		 // The bytes are wrapped with form field name "file", the generated
				    		 // file name and the chosen content type so the storage channels can
				    		 // treat them like an uploaded file.
				    		 return new MockMultipartFile("file",
				                         fileName, contentType, content);

				} catch (Exception e) {
					// Any failure during export, naming, the format check or reading back is
					// logged with its message and replaced by one generic InternalException.
					logger.error("Could not export report to given file format, exception given " + e + " with message : " + e.getMessage() );
					throw new InternalException("Could not export report to given file format");
				}

		}
}
