/*
 * Exports a filled JasperReports print to a file in one of four formats. A caller first stores the
 * print with setJasperPrint and then, on the same thread, calls one export method. Each export
 * method builds a new exporter, feeds it that thread's print, points its output at a file under a
 * per-format directory and runs it. The print stays set for the thread until the next
 * setJasperPrint, so several exports of one print can follow a single set.
 */
package com.elranix.dbp.core.utils;

import java.io.File;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.export.SimpleCsvExporterConfiguration;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePdfExporterConfiguration;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.export.SimpleXlsxReportConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * Writes the filled report to report.file.directory/<pdf|xlsx|csv|html>/<fileName>.
 */
@Component
public class SimpleReportExporter {

	protected final Log logger = LogFactory.getLog(getClass());

	// One bean serves every request, so each request thread keeps its own print.
	private final ThreadLocal<JasperPrint> jasperPrint = new ThreadLocal<JasperPrint>();

	/**
	 * Exports read the print only from the calling thread, so this must run on the thread that
	 * later exports.
	 */
	public void setJasperPrint(JasperPrint jasperPrint) {
		this.jasperPrint.set(jasperPrint);
	}

	public void exportToPdf(String fileName, String author, ConfigAttributes configAttributes) throws JRException {
		JRPdfExporter exporter = new JRPdfExporter();
		exporter.setExporterInput(new SimpleExporterInput(jasperPrint.get()));
		exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(target(configAttributes, "pdf", fileName)));
		SimplePdfExporterConfiguration configuration = new SimplePdfExporterConfiguration();
		// The author goes into the PDF document's metadata.
		configuration.setMetadataAuthor(author);
		exporter.setConfiguration(configuration);
		exporter.exportReport();
	}

	public void exportToXlsx(String fileName, String sheetName, ConfigAttributes configAttributes) throws JRException {
		JRXlsxExporter exporter = new JRXlsxExporter();
		exporter.setExporterInput(new SimpleExporterInput(jasperPrint.get()));
		exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(target(configAttributes, "xlsx", fileName)));
		SimpleXlsxReportConfiguration configuration = new SimpleXlsxReportConfiguration();
		// The one-element array gives the workbook its sheet name.
		configuration.setSheetNames(new String[] { sheetName });
		exporter.setConfiguration(configuration);
		exporter.exportReport();
	}

	public void exportToCsv(String fileName, ConfigAttributes configAttributes) throws JRException {
		JRCsvExporter exporter = new JRCsvExporter();
		exporter.setExporterInput(new SimpleExporterInput(jasperPrint.get()));
		// CSV is written through a character writer, while PDF and XLSX go to a byte stream.
		exporter.setExporterOutput(new SimpleWriterExporterOutput(target(configAttributes, "csv", fileName)));
		exporter.setConfiguration(new SimpleCsvExporterConfiguration());
		exporter.exportReport();
	}

	public void exportToHtml(String fileName, ConfigAttributes configAttributes) throws JRException {
		HtmlExporter exporter = new HtmlExporter();
		exporter.setExporterInput(new SimpleExporterInput(jasperPrint.get()));
		exporter.setExporterOutput(new SimpleHtmlExporterOutput(target(configAttributes, "html", fileName)));
		// No configuration is set, so the HTML exporter runs with its defaults.
		exporter.exportReport();
	}

	private File target(ConfigAttributes configAttributes, String format, String fileName) {
		File directory = new File(configAttributes.getReportFileDirectory(), format);
		// Missing parent folders are created. The result is ignored, since false also comes back
		// when the directory already exists. For example, directory /data/reports, format csv and
		// file a.csv give the target /data/reports/csv/a.csv.
		directory.mkdirs();
		logger.info("Exporting report to " + directory + "/" + fileName);
		return new File(directory, fileName);
	}
}
