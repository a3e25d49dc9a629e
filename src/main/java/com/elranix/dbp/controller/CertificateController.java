/*
 * Spring MVC controller under /dbpservice/certificate that pairs dock records with their
 * certificate rows for listing, stores uploaded PEM certificates as a dock's scheduled
 * certificate, and sends certificate commands to docks over MQTT. Each command gets a job id from
 * ConverterDock.generateJobId while the shared dockJobLock write lock is held. The command map is
 * then encoded as MessagePack, addressed to a topic built from the dock's MAC and job id, and
 * published by a short-lived client. generateCsr stores rsa_strength and validDays in fields that
 * buildMessageMap reads, so they must be set before a gen_csr message is built. The waiting
 * endpoints either sleep for a fixed time or poll dockJobIdMap, then read the dock's certificate
 * row.
 */
package com.elranix.dbp.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elranix.dbp.communication.utils.CSRUtils;
import com.elranix.dbp.core.exceptions.NotAcceptableException;
import com.elranix.dbp.core.exceptions.NotPermittedException;
import com.elranix.dbp.core.utils.CertificateUtils;
import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.core.utils.CriteriaParser;
import com.elranix.dbp.core.utils.GenericSpecificationsBuilder;
import com.elranix.dbp.core.validate.ValidateCertificate;
import com.elranix.dbp.core.validate.ValidateDock;
import com.elranix.dbp.persistence.converter.ConverterCertificate;
import com.elranix.dbp.persistence.converter.ConverterDock;
import com.elranix.dbp.persistence.converter.ConverterUserActivity;
import com.elranix.dbp.persistence.dbo.CertificateDbo;
import com.elranix.dbp.persistence.dbo.DockDbo;
import com.elranix.dbp.persistence.dbo.JobDbo;
import com.elranix.dbp.persistence.dbo.UserActivityDbo;
import com.elranix.dbp.persistence.dto.CertificateDto;
import com.elranix.dbp.persistence.dto.CertificateUploadDto;
import com.elranix.dbp.persistence.dto.DockDto;
import com.elranix.dbp.persistence.dto.DufMessage;
import com.elranix.dbp.persistence.dto.ISharedEnums;
import com.elranix.dbp.persistence.dto.UserActivityDto;
import com.elranix.dbp.persistence.repository.CertificateRepository;
import com.elranix.dbp.persistence.repository.DockRepository;
import com.elranix.dbp.persistence.repository.JobRepository;
import com.elranix.dbp.persistence.repository.UserActivityRepository;
import com.elranix.dbp.persistence.specification.CertificateSpecification;
import com.elranix.dbp.persistence.specification.DockSpecification;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.msgpack.jackson.dataformat.MessagePackFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/dbpservice/certificate")
public class CertificateController {
	
	/**
	 * Logger named after the runtime class; it records permission denials, command topics and
	 * progress.
	 */
	protected final Log logger = LogFactory.getLog(getClass());
	@Autowired private CertificateRepository certDao;
	@Autowired private DockRepository dockDao;
	@Autowired private UserActivityRepository userActivityDao;
	/**
	 * Lock shared with other beans; only its write lock is taken here, around job id generation,
	 * so concurrent requests cannot interleave updates to dockJobIdMap.
	 */
	@Autowired private ReadWriteLock dockJobLock;
	/**
	 * Shared job id map handed to generateJobId; getCertificateInfoWait treats the presence of a
	 * job id key as "response not yet arrived".
	 */
	@Autowired private ConcurrentHashMap<String, List<String>> dockJobIdMap;  
	/**
	 * Supplies the MQTT broker URL and the file persistence directory used by sendDufMessage, and
	 * is also passed to generateJobId.
	 */
	@Autowired private ConfigAttributes configAttributes; 
	@Autowired private JobRepository jobRepository;
	
	/**
	 * Set by generateCsr from the request (default "2048") and read by buildMessageMap for gen_csr
	 * arguments; it holds the last request's value.
	 */
	private String rsa_strength;
	/**
	 * Set by generateCsr (default "365") and sent as the "day" argument of gen_csr.
	 */
	private String validDays;
	
	@ModelAttribute
    public void setVaryResponseHeader(HttpServletResponse response) {
        response.setHeader("Access-Control-Allow-Origin", "*");
    }
	
	//-------------------- Get all certificates - Inner Join --------------------------------------------------------

    @RequestMapping(value = "/get2", method = RequestMethod.GET)
	@ResponseBody
	public List<Object []> findAllCertificates2(@RequestParam(value = "search", required = false) String search){
		
		// Lists every dock matching the search, each paired with its certificate or a placeholder;
		// the result is a list of two-element arrays [CertificateDto, DockDto].
		ConverterDock converterDock = new ConverterDock();
		ConverterCertificate converterCert = new ConverterCertificate();
		
		// A specification whose predicate is null adds no restriction, so without a search string
		// findAll returns every dock.
		Specification<DockDbo> dockSpec = new Specification<DockDbo>() {
            @Override
            public javax.persistence.criteria.Predicate toPredicate(Root<DockDbo> root, CriteriaQuery<?> criteriaQuery, CriteriaBuilder criteriaBuilder) {
                return null;
            }
        };

        if(search != null) {
    		dockSpec = resolveDockSpecification(search);
		}
        
    	// Any one of the ADMIN, REQUESTER or APPROVER authorities is enough; with none the request
    	// fails with NotPermittedException.
    	Authentication authentication = SecurityContextHolder.getContext().getAuthentication();   	
    	SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
        SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
        SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
        
        if(!authentication.getAuthorities().contains(adminAuthority) 
        		&& !authentication.getAuthorities().contains(requesterAuthority)
        		&& !authentication.getAuthorities().contains(approverAuthority)) {
        	
        	logger.warn("User does not have permission to get certificates for docks");
    		throw(new NotPermittedException("User does not have permission to get certificates for docks"));
        }

    	List<DockDbo> dockDbos = dockDao.findAll(dockSpec);
    	List<CertificateDto> certDtos = new ArrayList<CertificateDto>();
    	
		List<Object []> list = new ArrayList<Object []>();	

        // One certificate lookup per dock, so the number of queries grows with the number of
        // matching docks.
        for (DockDbo iterateDock: dockDbos) {

        	Object [] objectArray = new Object [2];
        	DockDto dockDto = converterDock.toDTOInstance(iterateDock);
        	CertificateDbo certDbo = certDao.findCertificateById(dockDto.getDockId());
        	
        	CertificateDto certDto = new CertificateDto();
        	
        	if(certDbo != null) {
            	certDto = converterCert.toDTOInstance(certDbo);
            	// The CSR subject is derived only when an old CSR is stored; otherwise csrSubject
            	// stays unset.
            	if (certDto.getCertificateOldCsr() != null) {
            		String csrSubject = CertificateUtils.getCSRSubject(certDto.getCertificateOldCsr());
            		certDto.setCsrSubject(csrSubject);
            	}
        	}
        	else {
        		// A dock without a certificate row still appears, with empty fields and the issue
        		// date text "No certificate found" so the client can tell it apart.
        		certDto.setCertificateDN("");
        		certDto.setCertificateExpiryDate("");
        		certDto.setCertificateIssueDate("No certificate found");
        		certDto.setCertificateOldCsr("");
        		certDto.setDockId(dockDto.getDockId());
        		certDto.setScheduledCertificate("");
        	}
        	
        	// Index 0 is always the certificate and index 1 the dock; clients rely on this order.
        	objectArray[0] = certDto;
        	objectArray[1] = dockDto;
        	list.add(objectArray);
        }
        	
        logger.info("Get for docks finished processing");
        return list;
	}
    
    /**
     * Parses the search string into criteria and combines them into one Specification using
     * DockSpecification for each criterion.
     */
    protected Specification<DockDbo> resolveDockSpecification( final String searchParameters) {		
    	CriteriaParser parser = new CriteriaParser();
        GenericSpecificationsBuilder<DockDbo> specBuilder = new GenericSpecificationsBuilder<DockDbo>();
        return specBuilder.build(parser.parse(searchParameters), DockSpecification::new);	
    }

 	
	//-------------------- RETRIEVE ALL CERTIFICATES and Docks --------------------------------------------------------
	@CrossOrigin(origins = "http://localhost:8000")
    @RequestMapping(value = "/get", method = RequestMethod.GET)
	@ResponseBody
	public List<Object []> findAllCertificates(@RequestParam(value = "search", required = false) String search) { 
		
		// Lists certificate rows matching the search, each paired with its dock; unlike /get2,
		// docks without a certificate row are not included.
		ConverterCertificate converterCert = new ConverterCertificate();
		ConverterDock converterDock = new ConverterDock(); 
		
		Specification<CertificateDbo> certSpec = new Specification<CertificateDbo>() {
            @Override
            public javax.persistence.criteria.Predicate toPredicate(Root<CertificateDbo> root, CriteriaQuery<?> criteriaQuery, CriteriaBuilder criteriaBuilder) {
                return null;
            }
        };

        if(search != null) {
    		certSpec = resolveCertificateSpecification(search);
		}
        
    	Authentication authentication = SecurityContextHolder.getContext().getAuthentication();   	
    	SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");
        SimpleGrantedAuthority requesterAuthority = new SimpleGrantedAuthority("REQUESTER");
        SimpleGrantedAuthority approverAuthority = new SimpleGrantedAuthority("APPROVER");
        
        if(!authentication.getAuthorities().contains(adminAuthority) 
        		&& !authentication.getAuthorities().contains(requesterAuthority)
        		&& !authentication.getAuthorities().contains(approverAuthority)) {
        	
        	logger.warn("User does not have permission to get docks");
    		throw(new NotPermittedException("User does not have permission to get docks"));
        }

        // Starts empty so that when findAll throws, the error is printed and an empty list is
        // returned instead of an error response.
        List<CertificateDbo> certDbos = new ArrayList<CertificateDbo>();  
        
		try {
			certDbos = certDao.findAll(certSpec);
		} catch (Exception ex) {
			System.out.println(ex);
		}

		List<Object []> list = new ArrayList<Object []>();	

        for (CertificateDbo iterateCert: certDbos) {

        	Object [] objectArray = new Object [2];
        	CertificateDto certDto = converterCert.toDTOInstance(iterateCert);
        	
        	// The old CSR is blanked before returning, so this listing never sends CSR text to the
        	// client.
        	certDto.setCertificateOldCsr("");
        	
        	// The dock is looked up by the certificate's dock id for each row.
        	DockDbo dockDbo = dockDao.findOne(certDto.getDockId());
        	DockDto dockDto = converterDock.toDTOInstance(dockDbo);
        	
        	objectArray[0] = certDto;
        	objectArray[1] = dockDto;
        	list.add(objectArray);
        }
        	
        logger.info("Get for docks finished processing");
        return list;
	}
	
	//-------------------- Update a certificate --------------------------------------------------------
	@RequestMapping(value = "/update", method = RequestMethod.PUT)
    @ResponseBody
    public void updateCertificate(@RequestBody CertificateDto certDto) {
		// parseToPEM returns null when the certificate is not in a valid format
		String certPEM = CertificateUtils.parseToPEM(certDto.getScheduledCertificate());
		
		// Only the lines from BEGIN CERTIFICATE to END CERTIFICATE of the parsed PEM are stored.
		if (certPEM != null) {
			String encodedCert = getEncodedCertificate(certPEM);
			
			CertificateDbo dockCertDbo = certDao.findCertificateById(certDto.getDockId());
			
			// With no certificate row for the dock, a new row is created with issue and expiry
			// both set to the current time and the upload stored as the scheduled certificate.
			if(dockCertDbo == null) {
				if(logger.isInfoEnabled()) {
					logger.info("No dock certificate details found, creating one with uploaded certificate.");
				}
				CertificateDbo dockCertDboNew = new CertificateDbo();
				dockCertDboNew.setDockId(certDto.getDockId());
				Date date = Calendar.getInstance().getTime();
				dockCertDboNew.setCertificateExpiryDate(date);
				dockCertDboNew.setCertificateIssueDate(date);
				dockCertDboNew.setScheduledCertificate(encodedCert);
				certDao.save(dockCertDboNew);
			}
			else {
				// For an existing row only the scheduled certificate is replaced through the
				// repository update; other columns stay as they are.
				certDao.updateCertificateByDockId(encodedCert, certDto.getDockId());
			}
		}else {
			throw new NotAcceptableException("Certificate format is not correct");
		}
    }
	
	//-------------------- Update certificate for multiple docks --------------------------------------------------------
	@RequestMapping(value = "/updateMulti", method = RequestMethod.PUT)
    @ResponseBody
    public void updateMultipleCertificate(@RequestBody CertificateUploadDto certificateUploadDto) {
		// parseToPEM returns null when the certificate is not in a valid format
		String certPEM = CertificateUtils.parseToPEM(certificateUploadDto.getScheduledCertificate());
		
		// The upload is checked once here, then each dock goes through updateCertificate, which
		// parses it again; an empty dock list changes nothing.
		if (certPEM != null) {	
			for (DockDto dockDto : certificateUploadDto.getDockList()) {
				CertificateDto certDto = new CertificateDto();
				certDto.setDockId(dockDto.getDockId());
				// Every dock receives the same uploaded text, so all listed docks end up with the
				// same scheduled certificate.
				certDto.setScheduledCertificate(certificateUploadDto.getScheduledCertificate());
				updateCertificate(certDto);
			}
		}else {
			throw new NotAcceptableException("Certificate format is not correct");
		}
    }
	
	// gets the encoded certificate from the full info
	public String getEncodedCertificate(String fullCertificate) {
		// Concatenates every line from the BEGIN line through the END line, each ending in "\n";
		// text outside the markers is dropped, and with no BEGIN line the result is empty.
		String encodedCertificate = "";
		boolean match = false;
		// Splits on the platform line separator, so marker lines must equal the marker text
		// exactly, with no leftover characters from another separator.
		String [] lines = fullCertificate.split(System.getProperty("line.separator"));
		
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].equals("-----BEGIN CERTIFICATE-----")) {
				match = true;
				encodedCertificate += lines[i] + "\n";
				// Moves to the following line so that the match check below appends the first
				// base64 line in this same pass; the BEGIN line is therefore added only once.
				i++;
			}
			else if (lines[i].equals("-----END CERTIFICATE-----")) {
				encodedCertificate += lines[i] + "\n";
				// Clearing match after appending keeps the END line from being added a second time
				// by the check below.
				match = false;
			}
			if (match) {
				encodedCertificate += lines[i] + "\n";
			}
		}
		return encodedCertificate;
	}
	
	// INACTIVE
	//-------------------- Delete a certificate --------------------------------------------------------
	@RequestMapping(value = "/delete", method = RequestMethod.DELETE)
    @ResponseBody
    public void deleteCertificate(@RequestBody CertificateDto dto) {			
	}
	
	// INACTIVE
	//-------------------- Install new certificate (uploaded by file) through controller --------------------------------------------------------
	@RequestMapping(value = "/install_new_certificate", method = RequestMethod.POST)
    @ResponseBody
    public void installCertificate(@RequestBody CertificateDto dto) {
    }
		
	//*********** HELPER METHOD(S) ************//
		protected Specification<CertificateDbo> resolveCertificateSpecification(final String searchParameters) { 
			// Same parsing as resolveDockSpecification, but each criterion becomes a
			// CertificateSpecification.
			CriteriaParser parser = new CriteriaParser();
			GenericSpecificationsBuilder<CertificateDbo> specBuilder = new GenericSpecificationsBuilder<CertificateDbo>();  
			return specBuilder.build(parser.parse(searchParameters), CertificateSpecification::new);
		}
		
	//*****Helper method for user activity**********//
		private void constructActivity (int userId, String activity, String activityType) {
			// Builds a user activity record from the user id, activity text and type, converts it
			// to a database object and saves it.
			ConverterUserActivity converterUserActivity = new ConverterUserActivity();
			UserActivityDto userActivityDto = new UserActivityDto();
			userActivityDto.setUserId(userId);
			userActivityDto.setActivity(activity);
			userActivityDto.setActivityType(activityType);
			
			UserActivityDbo userActivityDbo = converterUserActivity.toDBOInstance(userActivityDto);
			userActivityDao.save(userActivityDbo);
			logger.info("User Activity Updated");
		}
		
		//--------------------------- Test API to parse CSR date of csr_old---------------------------------//
		@RequestMapping(value = "/test", method = RequestMethod.GET)
		@ResponseBody
		public String Test() {		
			
			// Simple testing of date format		
			Map<String, String> monthMap = new HashMap<String, String>();
			// Maps three-letter month names to month numbers so an OpenSSL-style date can be
			// rebuilt as yyyy-MM-dd.
			monthMap.put("Jan", "1");
			monthMap.put("Feb", "2");
			monthMap.put("Mar", "3");
			monthMap.put("Apr", "4");
			monthMap.put("May", "5");
			monthMap.put("Jun", "6");
			monthMap.put("Jul", "7");
			monthMap.put("Aug", "8");
			monthMap.put("Sep", "9");
			monthMap.put("Oct", "10");
			monthMap.put("Nov", "11");
			monthMap.put("Dec", "12");
			
			String stringDate1 = "Oct 28 12:08:01 2025 GMT";
			
			try {
				SimpleDateFormat	formatter = new SimpleDateFormat("yyyy-MM-dd");
				String [] splitArray = stringDate1.split(" ");
				
				// For "Oct 28 12:08:01 2025 GMT" the parts are year "2025", month "10" and day
				// "28", giving "2025-10-28"; the time and zone are ignored.
				String newDate = splitArray[3] + "-" + monthMap.get(splitArray[0]) + "-" + splitArray[1];
				Date date = formatter.parse(newDate);
				String msg = "";
			}
			catch (Exception ex) {
				System.out.println(ex.toString());
			}
			
			// The parsed date is not returned; the endpoint always answers "Hello", and parse
			// errors are only printed.
			return "Hello";
		}
		
		/**
		 * Expects the body "dockId/rsaStrength/validDays/subject"; an empty field falls back to
		 * 2048 bits, 365 days or "/CN=dock". Only ADMIN users may call it.
		 */
		@RequestMapping(value = "/get_csr", method = RequestMethod.POST)
		@ResponseBody
		public CertificateDto generateCsr(@RequestBody String data) {	
			
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			SimpleGrantedAuthority grantedAuthority = new SimpleGrantedAuthority("ADMIN");
			if (!authentication.getAuthorities().contains(grantedAuthority)) {
				logger.warn("User does not have permission to retrieve CSR");
				throw(new NotPermittedException("User does not have permission to retrieve the CSR"));
			}
			
			String [] splitData = data.split("/");
			if (splitData.length < 4) {
				throw new NotAcceptableException("Invalid number of parameters for generating CSR");
			}
			
			// A non-numeric dock id makes parseInt throw NumberFormatException before any job or
			// message is created.
			int dockId = Integer.parseInt(splitData[0]);
			
			if (splitData[1].equals("")) {
				rsa_strength = "2048";				
			}
			else {
				rsa_strength = splitData[1];
			}
			
			if (splitData[2].equals("")) {
				validDays = "365";
			}
			else {
				validDays = splitData[2];
			}
			
			// A non-empty subject is passed through CSRUtils.sanatizeSubject before it is logged
			// and sent.
			String subject = splitData[3].equals("") ? "/CN=dock" : CSRUtils.sanatizeSubject(splitData[3]);
			logger.info("Subject: " + subject);			
			
			ValidateDock validateDock = new ValidateDock();			
			ConverterDock converterDock = new ConverterDock();					
 			DockDbo retrievedDbo = dockDao.findOne(dockId);	
 			
 			String newJobMapId;
 			// The write lock is held only while the job id is generated, and finally releases it
 			// even when generation throws.
 			dockJobLock.writeLock().lock();
 			try {
 				newJobMapId = converterDock.generateJobId(dockJobIdMap, configAttributes, retrievedDbo, "gen_csr");
 			} finally {
 				dockJobLock.writeLock().unlock();
 			}
 			
 			// The message is built now but sent later, after the job bookkeeping and the dock
 			// status check.
 			DufMessage dufMessage = handleCommandMessage(retrievedDbo, newJobMapId, "gen_csr", subject);
 			
 			Integer nCountDockJobs = jobRepository.countDockJobByType(retrievedDbo.getDockId(), "gen_csr");
 			
 			JobDbo dboJob = null;	
 			
 			// A new gen_csr job is created only when the dock has no job of that type yet;
 			// otherwise the existing one is left and the command is still sent to an active dock.
 			if (nCountDockJobs == null || nCountDockJobs == 0) {
 				dboJob = JobDbo.createNewJob(newJobMapId, "gen_csr");		
 				dboJob.setJobDockId(retrievedDbo.getDockId());
 				dboJob.setJobTopic(dufMessage.getTopic());
 				dboJob.setJobPayload(dufMessage.getPayload());
 			}
 			else {
 				logger.warn("Dock already has job to request CSR...");
 			}
 			
 			// For an inactive dock the new job is saved without a start time or BUSY status, and
 			// the request ends with NotAcceptableException without publishing the message.
 			if (retrievedDbo.getStatus() == false) {
 				if (dboJob != null) {
 					jobRepository.save(dboJob);
 				}							
				logger.error("The Dock with id " + retrievedDbo.getDockId() + " is inactive");
				throw new NotAcceptableException("Dock is currently inactive, request will be made when it comes online");				
 			}
 			
 			// For an active dock the job is stamped with the start time and set to BUSY before the
 			// command is published.
 			if (dboJob != null) {
	 			dboJob.setJobStartedOn(Calendar.getInstance().getTime());
				dboJob.setJobStatus(ISharedEnums.eJobStatus.BUSY);
				jobRepository.save(dboJob);
 			}
 			
			logger.info("New map ID : " + newJobMapId);			
			sendDufMessage(dufMessage);
			logger.info("Command sent to dock to retrieve message");
			
			// The get CSR is asynchronous
			try {
			   // The dock answers asynchronously, so the request thread blocks a fixed 10 seconds
			   // and then returns whatever certificate row exists at that moment.
			   TimeUnit.SECONDS.sleep(10);
			} catch (InterruptedException e) {				
				System.out.println(e.toString());
			}
			
			ValidateCertificate validateCertificate = new ValidateCertificate();
			ConverterCertificate converterCert = new ConverterCertificate();
			
			int userId = Integer.parseInt(authentication.getName());
			
			if(authentication.getAuthorities().contains(grantedAuthority)) {
	        	logger.info("User has permission to retrieve the certificate CSR"); 	
	        	// Returns the dock's certificate row as stored after the wait, which may not yet
	        	// include the new CSR.
	        	CertificateDbo retrievedCertificateDbo = certDao.findCertificateById(dockId);
	        	CertificateDto retrievedCertificateDto = converterCert.toDTOInstance(retrievedCertificateDbo);
	        	return retrievedCertificateDto;		   
	        }
	        else {       	
	        	logger.warn("User does not have permission to retrieve CSR"); 		
	        	throw(new NotPermittedException("User does not have permission to retrieve the CSR"));  	
	        }
		}
		
		// REST Service for testing certs_cert_info
		@RequestMapping(value = "/cert_test", method = RequestMethod.POST)
		@ResponseBody
		public void getCertificateInfo(@RequestBody DockDto dockDto) {	
			
			// Sends get_cert_info to an existing, active dock and returns at once without waiting
			// for the dock's answer.
			ValidateDock validateDock = new ValidateDock();			
			ConverterDock converterDock = new ConverterDock();
					
			DockDbo retrievedDbo = validateDock.checkDockExists(dockDao, dockDto);			
			validateDock.checkDockActive(retrievedDbo);
			
			String newJobMapId;
			dockJobLock.writeLock().lock();
			try {
				newJobMapId = converterDock.generateJobId(dockJobIdMap, configAttributes, retrievedDbo, "get_cert_info");
			} finally {
				dockJobLock.writeLock().unlock();
			}
			
			logger.info("New map ID : " + newJobMapId);			
			// handleCommand builds and publishes in one step; no job row is written for this
			// command.
			handleCommand(retrievedDbo, newJobMapId, "get_cert_info");
			logger.info("Command sent to dock to retrieve message");
		}
		
		// Get certificate details and wait for response to arrive
		@RequestMapping(value = "/cert_test/wait", method = RequestMethod.POST)
		@ResponseBody
		public CertificateDto getCertificateInfoWait(@RequestBody DockDto dockDto) {	
			
			ValidateDock validateDock = new ValidateDock();			
			ConverterDock converterDock = new ConverterDock();
					
			// Same checks and command as /cert_test, but then waits for the answer before reading
			// the certificate row.
			DockDbo retrievedDbo = validateDock.checkDockExists(dockDao, dockDto);			
			validateDock.checkDockActive(retrievedDbo);
			
			String newJobMapId;
			dockJobLock.writeLock().lock();
			try {
				newJobMapId = converterDock.generateJobId(dockJobIdMap, configAttributes, retrievedDbo, "get_cert_info");
			} finally {
				dockJobLock.writeLock().unlock();
			}
			
			logger.info("New map ID : " + newJobMapId);			
			handleCommand(retrievedDbo, newJobMapId, "get_cert_info");
			
			// wait for 30 seconds for the certificate info to arrive
			
			int index = 30;
			// Waits up to about 30 seconds in one-second steps while the job id is still a key of
			// dockJobIdMap; once the key is gone, or the thread is interrupted, index becomes -1
			// and the loop ends.
			while (index-- > 0) {
				if (dockJobIdMap.containsKey(newJobMapId)) {
					try {
						// wait for 1 second
						Thread.currentThread().sleep(1000);
					} catch (InterruptedException e) {
						logger.error("Got interrupted while waiting for certificate details response");
						index = -1;
					}
				}
				else {
					index = -1;
					break;
				}
			}
			
			ConverterCertificate converterCert = new ConverterCertificate();
			
	        // Read after the wait whether or not the answer arrived, so a timeout returns the
	        // older row or the placeholder.
	        CertificateDbo retrievedCertificateDbo = certDao.findCertificateById(dockDto.getDockId());
			
	        CertificateDto certificateDto = new CertificateDto();
			
			 if(retrievedCertificateDbo != null) {
				 certificateDto = converterCert.toDTOInstance(retrievedCertificateDbo);
		        	
		 	}
		 	else {
		 		// Same placeholder as in /get2, so clients handle a missing certificate the same
		 		// way on both endpoints.
		 		certificateDto.setCertificateDN("");
		 		certificateDto.setCertificateExpiryDate("");
	    		certificateDto.setCertificateIssueDate("No certificate found");
	    		certificateDto.setCertificateOldCsr("");
	    		certificateDto.setDockId(dockDto.getDockId());
	    		certificateDto.setScheduledCertificate("");
		 	}
			 
			logger.info("Command sent to dock to retrieve message");	
			return certificateDto;
		}
		
		/**
		 * Command topic for one dock and job; for example mac "m1" and job id "j7" give
		 * "m1/in/cmd/j7".
		 */
		private String buildTopic(String mac, String newMapId) {			
			return mac + "/in/cmd/" + newMapId;
		}
		
				
		/**
		 * Builds the command map: "lua_script" names the command, and "args" holds subject, day
		 * and rsa_strength for gen_csr or null for anything else.
		 */
		private Map<String, Object> buildMessageMap(String command, String subject) {
			
			Map<String, Object> srcMap = new HashMap<String, Object>();
						
			// We check here for "gen_csr" in order to set the subject for later use if not default
			if (command.equals("gen_csr")) {
				Map<String, String> srcMapArgs = new HashMap<String, String>();	
				srcMapArgs.put("subject", subject);	
				// Takes validDays and rsa_strength from the fields set by generateCsr, so gen_csr
				// maps must be built after those fields are assigned.
				srcMapArgs.put("day", validDays);
				srcMapArgs.put("rsa_strength", rsa_strength);				
				srcMap.put("args", srcMapArgs);
				
			}
			else {
				srcMap.put("args", null);
			}
			
			srcMap.put("lua_script", command);
			return srcMap;			
		}
		
		/**
		 * Encodes the command map as MessagePack bytes and wraps them with the dock's topic; on
		 * IOException it logs a warning and returns null.
		 */
		private DufMessage buildPayload(DockDbo dbo, String newJobMapId, Map<String, Object> srcMap) {
			
			 DufMessage dufMessage = null;
			 
			try {
				// Jackson's ObjectMapper with MessagePackFactory writes binary MessagePack instead
				// of JSON text.
				ObjectMapper objectMapper = new ObjectMapper(new MessagePackFactory());
				byte[] bytes = objectMapper.writeValueAsBytes(srcMap);
				
				String topic = buildTopic(dbo.getMac(), newJobMapId);
				logger.info("Publishing message on topic : " + topic);	
				dufMessage = new DufMessage(topic, bytes);
			} catch (IOException ioe) {
				logger.warn("Could not construct map message pack");
			}			
			return dufMessage;
		}
		
		/**
		 * Publishes one message with a new MQTT client that uses a random client id and file
		 * persistence in the configured backup directory, then disconnects and closes it.
		 */
		private void sendDufMessage(DufMessage dufMessage) {
			
			logger.info("Constructing certificate message");
			MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(configAttributes.getBrokerBackupDirectory());
			// Construct the MqttConnectOptions object
			MqttConnectOptions conOpt = new MqttConnectOptions();
			// A clean session keeps no broker state between the short-lived connections made for
			// each message.
			conOpt.setCleanSession(true);
			// Construct an MQTT blocking mode client
			MqttClient client;
			try {
				client = new MqttClient(configAttributes.getBrokerUrl(), MqttClient.generateClientId(), dataStore);
				// Connect to the MQTT server
				client.connect(conOpt);
				
				// Send the message
				try {
					MqttMessage pubMsg = new MqttMessage(dufMessage.getPayload());
					// QoS 0 is at-most-once delivery with no acknowledgement, so a dock that is
					// not listening misses the command.
					pubMsg.setQos(0);
					logger.info("Publishing message on topic : " + dufMessage.getTopic());									
					client.publish(dufMessage.getTopic(), pubMsg);	
					logger.info("Message sent to dock");
				} finally {
					// Disconnect and close run in finally so the connection and persistence files
					// are released even when publish throws.
					client.disconnect();
					client.close();
				}				
			} catch (MqttException e) {
				e.printStackTrace();
				logger.error("Client could not be created for publishing cmd. " + e);
			}	
		}
		
		/**
		 * Builds the message without sending it, which lets generateCsr record the topic and
		 * payload in the job before publishing.
		 */
		private DufMessage handleCommandMessage(DockDbo dbo, String newJobMapId, String command, String subject) {
			
			logger.info("Handle certificate command: " + command);	
			Map<String, Object> srcMap = buildMessageMap(command, subject);
			DufMessage dufMessage = buildPayload(dbo, newJobMapId, srcMap);
			return dufMessage;			
		}
		
		/**
		 * Build and send in one step with a null subject; used for commands that need no
		 * arguments.
		 */
		private void handleCommand(DockDbo dbo, String newJobMapId, String command) {
			
			logger.info("Handle certificate command: " + command);	
			Map<String, Object> srcMap = buildMessageMap(command, null);
			DufMessage dufMessage = buildPayload(dbo, newJobMapId, srcMap);
			sendDufMessage(dufMessage);
		}
		
		  /**
		   * Inner value holder combining certificate id and dates with dock id, IP, name and MAC
		   * as plain getter and setter pairs; being non-static, each instance is tied to a
		   * controller instance.
		   */
		  public class CertificateAndDock {
				
			    private int certificateId; 
			    private int dockId;
			    private String dockIp;
			    private String dockName;
			    private String dockMac;
			    
			    private String certificateExpiryDate;
			    private String certificateIssueDate;

				public int getCertificateId() {
					return certificateId;
				}

				public void setCertificateId(int certificateId) {
					this.certificateId = certificateId;
				}

				public int getDockId() {
					return dockId;
				}

				public void setDockId(int dockId) {
					this.dockId = dockId;
				}

				public String getDockIp() {
					return dockIp;
				}

				public void setDockIp(String dockIp) {
					this.dockIp = dockIp;
				}

				public String getDockName() {
					return dockName;
				}

				public void setDockName(String dockName) {
					this.dockName = dockName;
				}

				public String getDockMac() {
					return dockMac;
				}

				public void setDockMac(String dockMac) {
					this.dockMac = dockMac;
				}

				public String getCertificateExpiryDate() {
					return certificateExpiryDate;
				}

				public void setCertificateExpiryDate(String certificateExpiryDate) {
					this.certificateExpiryDate = certificateExpiryDate;
				}

				public String getCertificateIssueDate() {
					return certificateIssueDate;
				}

				public void setCertificateIssueDate(String certificateIssueDate) {
					this.certificateIssueDate = certificateIssueDate;
				}			    
			    
		  }
			
}
