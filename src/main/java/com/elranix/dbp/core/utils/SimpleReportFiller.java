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

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SimpleReportFiller {

	protected final Log logger = LogFactory.getLog(getClass());

	@Autowired
	ConfigAttributes configAttributes;

	private String reportFileName;
	
	private JasperReport jasperReport;
	private JasperPrint jasperPrint;

	private Map<String, Object> parameters = new HashMap<String, Object>();

	private JRBeanCollectionDataSource datasource;

	public void prepareReport(ConfigAttributes configAttributes) {
		compileReport(configAttributes);
		fillReport();
	}

	public void compileReport(ConfigAttributes configAttributes) {
		try {

			String path = configAttributes.getReportTemplateDirectory().concat("/").concat(reportFileName);

			InputStream reportStream = new FileInputStream(new File(path));

			JasperDesign jasperDesign = JRXmlLoader.load(reportStream);
			jasperReport = JasperCompileManager.compileReport(jasperDesign);

			JRSaver.saveObject(jasperReport, configAttributes.getReportTemplateDirectory().concat("/")
					.concat(reportFileName.replace(".jrxml", ".jasper")));

		} catch (JRException ex) {

			logger.error("Could not compile report, exception given : " + ex + ", with message : " + ex.getMessage());

		} catch (FileNotFoundException fex) {

			logger.error("Could not compile report, file not found, exception given : " + fex + ", with message : "
					+ fex.getMessage());
		}
	}

	public void fillReport() {
		logger.info("Jasper Report: " + jasperReport);

		Connection con = null;

		try {

			con = DriverManager.getConnection(configAttributes.getSpringDatasourceURL(),
					configAttributes.getSpringDatasourceUsername(), configAttributes.getSpringDatasourcePassword());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		try {
			jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, con);
		} catch (JRException e) {
			e.printStackTrace();
		}

	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}


	public String getReportFileName() {
		return reportFileName;
	}

	public void setReportFileName(String reportFileName) {
		this.reportFileName = reportFileName;
	}

	public JasperPrint getJasperPrint() {
		return jasperPrint;
	}

}
