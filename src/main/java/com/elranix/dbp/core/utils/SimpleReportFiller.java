/*
 * Compiles a JasperReports template from the configured template directory, fills it with data
 * read over a fresh JDBC connection, and keeps the resulting print for the caller. A caller sets
 * the report file name and parameters, then calls prepareReport (or compileReport followed by
 * fillReport), then reads getJasperPrint. All of these calls must happen on one thread, because
 * the file name, compiled report, print and parameters are held in thread-locals.
 */
package com.elranix.dbp.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import com.elranix.dbp.core.exceptions.InternalException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SimpleReportFiller {

	protected final Log logger = LogFactory.getLog(getClass());

	@Autowired
	ConfigAttributes configAttributes;

	// One bean serves every request, so each request thread keeps its own report state.
	private final ThreadLocal<String> reportFileName = new ThreadLocal<String>();
	
	private final ThreadLocal<JasperReport> jasperReport = new ThreadLocal<JasperReport>();
	private final ThreadLocal<JasperPrint> jasperPrint = new ThreadLocal<JasperPrint>();

	/**
	 * Each thread starts with its own empty map until setParameters replaces it.
	 */
	private final ThreadLocal<Map<String, Object>> parameters = ThreadLocal.withInitial(() -> new HashMap<String, Object>());

	private JRBeanCollectionDataSource datasource;

	/**
	 * The argument only locates the template; fillReport reads the database settings from the
	 * injected configAttributes instead.
	 */
	public void prepareReport(ConfigAttributes configAttributes) {
		compileReport(configAttributes);
		fillReport();
	}

	public void compileReport(ConfigAttributes configAttributes) {
		InputStream reportStream = null;
		try {

			// Joins directory, '/' and name, so report.jrxml in directory /t gives
			// /t/report.jrxml; if no file name was set on this thread, concat throws
			// NullPointerException.
			String path = configAttributes.getReportTemplateDirectory().concat("/").concat(reportFileName.get());

			reportStream = new FileInputStream(new File(path));

			JasperDesign jasperDesign = JRXmlLoader.load(reportStream);
			jasperReport.set(JasperCompileManager.compileReport(jasperDesign));

			// Also writes the compiled report beside the template, replacing .jrxml with .jasper,
			// so report.jrxml is saved as report.jasper.
			JRSaver.saveObject(jasperReport.get(), configAttributes.getReportTemplateDirectory().concat("/")
					.concat(reportFileName.get().replace(".jrxml", ".jasper")));

		} catch (JRException ex) {

			logger.error("Could not compile report, exception given : " + ex + ", with message : " + ex.getMessage());
			throw new InternalException("Could not compile report", ex);

		} catch (FileNotFoundException fex) {

			logger.error("Could not compile report, file not found, exception given : " + fex + ", with message : "
					+ fex.getMessage());
			throw new InternalException("Could not compile report, file not found", fex);
		} finally {
			// Runs on every path, including when the file was not found and reportStream is still
			// null.
			IOUtils.closeQuietly(reportStream);
		}
	}

	public void fillReport() {
		logger.info("Jasper Report: " + jasperReport.get());

		Connection con = null;

		try {

			// Opens a new connection for each fill directly from the configured datasource URL and
			// credentials; DriverManager does no pooling.
			con = DriverManager.getConnection(configAttributes.getSpringDatasourceURL(),
					configAttributes.getSpringDatasourceUsername(), configAttributes.getSpringDatasourcePassword());
		} catch (SQLException e) {
			e.printStackTrace();
			throw new InternalException("Could not connect to the database for the report", e);
		}

		try {
			// Relies on compileReport having run earlier on this same thread, since jasperReport
			// is thread-local.
			jasperPrint.set(JasperFillManager.fillReport(jasperReport.get(), parameters.get(), con));
		} catch (JRException e) {
			e.printStackTrace();
			throw new InternalException("Could not fill report", e);
		} finally {
			try {
				// Closes the connection whether or not filling succeeded; a failure to close is
				// only printed.
				con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	public Map<String, Object> getParameters() {
		return parameters.get();
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters.set(parameters);
	}


	public String getReportFileName() {
		return reportFileName.get();
	}

	public void setReportFileName(String reportFileName) {
		this.reportFileName.set(reportFileName);
	}

	public JasperPrint getJasperPrint() {
		return jasperPrint.get();
	}

}
