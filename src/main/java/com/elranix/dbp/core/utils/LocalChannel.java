package com.elranix.dbp.core.utils;

import com.elranix.dbp.core.exceptions.ContentNotFoundException;
import com.elranix.dbp.core.exceptions.NotAcceptableException;
import com.elranix.dbp.core.exceptions.NotPermittedException;
import com.elranix.dbp.persistence.dto.FileDto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * Handling upload and delete of files to server locally
 *
 */
public class LocalChannel {

	protected final Log logger = LogFactory.getLog(getClass());

	private String hostDir;
	/**
	 * Initialize channel with directory, creating it if it does not exist
	 * 
	 * @param hostDir
	 *            directory in which files are stored
	 */
	public LocalChannel(String hostDir) {
		Path path = Paths.get(hostDir);
		if (Files.notExists(path)) {
			logger.info("Directory does not exist, creating now");
			Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwxrwxr-x");
			FileAttribute<Set<PosixFilePermission>> attr = PosixFilePermissions.asFileAttribute(perms);
			try {
				Files.createDirectory(path, attr);
			} catch (IOException e) {
				logger.error("Don't have permission to create directory : " + hostDir);
				throw new NotPermittedException("Don't have permission to create directory : " + hostDir);
			}
		}
		this.hostDir = hostDir;
	}

	/**
	 * Upload multipart file using the channel
	 * 
	 * @param multipartFile
	 *            the file wanted to be uploaded
	 * @param fileName
	 *            name under which the file is stored
	 */
	public void uploadFile(MultipartFile multipartFile, String fileName) {

		try {
			convertFile(multipartFile, fileName);
		} catch (IOException e) {
			logger.error("Couldn't convert/store multipart file");
			throw new NotAcceptableException("Couldn't convert/store multipart file");
		}
	}

	/**
	 * Delete the file named by the last segment of the given URL
	 * 
	 * Uses local directory contained at startup
	 * 
	 * @param packageURL
	 *            URI of uploaded package
	 */
	public void deletePackageByURL(String packageURL) {
		String fileName = getFileName(packageURL);

		String absolutePath = Paths.get(hostDir, fileName).toString();
		Path path = Paths.get(absolutePath);

		System.out.println("delete " + path.toString());

		try {
			Files.delete(path);
		} catch (NoSuchFileException e) {
			logger.error(fileName + " : no such" + " file exists");
			throw new ContentNotFoundException(fileName + " : no such" + " file exists");
		} catch (IOException e) {
			// File permission problems are caught here.
			logger.error("Don't have permission to delete file : " + fileName);
			throw new NotPermittedException("Don't have permission to delete file : " + fileName);
		}
	}

	/**
	 * Delete the given file
	 * 
	 * Uses local directory contained at startup
	 * 
	 * @param fullName
	 *            name of the file to delete, without any directory name
	 *            prefixes
	 */
	public void deleteFile(String fullName) {

		String absolutePath = Paths.get(hostDir, fullName).toString();
		Path path = Paths.get(absolutePath);

		System.out.println("delete " + path.toString());

		try {
			Files.delete(path);
		} catch (NoSuchFileException e) {
			logger.error(fullName + " : no such" + " file exists");
			throw new ContentNotFoundException(fullName + " : no such" + " file exists");
		} catch (IOException e) {
			// File permission problems are caught here.
			logger.error("Don't have permission to delete file : " + fullName);
			throw new NotPermittedException("Don't have permission to delete file : " + fullName);
		}
	}

	private void convertFile(MultipartFile multipartFile, String fileName) throws IOException {

		String absolutePath = Paths.get(hostDir, fileName).toString();
		File file = new File(absolutePath);
		file.createNewFile();
		FileOutputStream outputStream = new FileOutputStream(file);
		outputStream.write(multipartFile.getBytes());
		outputStream.close();
	}

	/**
	 * Extract the part after the last '/' of a URI or URL
	 * 
	 * @param fullName
	 *            the complete String of URI or URL
	 * @return the last path segment
	 */
	private String getFileName(String fullName) {

		return fullName.substring(fullName.lastIndexOf('/') + 1);
	}

	/**
	 * Get the files contained in the server directory, excluding directories
	 * and .ipk/.opk packages
	 * 
	 * Uses local directory contained in startup
	 * 
	 * @return a list of files with name, size and URL based on baseURL
	 */
	public List<FileDto> listFiles(String baseURL) throws IOException {

		try (Stream<Path> stream = Files.list(Paths.get(hostDir))) {

			return stream.filter(file -> {
				String fileName = file.toFile().getName();
				return (!Files.isDirectory(file) && !fileName.endsWith(".ipk") && !fileName.endsWith(".opk"));
			}).map((path) -> {
				FileDto dto = new FileDto(path.getFileName().toString(), path.toFile().length());
				try {
					dto.updateUrl(baseURL);
				} catch (MalformedURLException ex) {
					logger.error("Could not encode file URL for " + baseURL + " and " + dto.getName());
				}
				return dto;
			}).collect(Collectors.toList());
        }
	}
}
