package com.elranix.dbp.core.utils;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.core.exceptions.NotAcceptableException;
import com.elranix.dbp.core.validate.ValidateInternal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.multipart.MultipartFile;

public class SecureChannel {

	private JSch jSch = null;
	private Session mainSession = null;

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Initialize an SSH session with the remote server
	 * 
	 * @param host
	 *            address of remote server
	 * @param user
	 *            login user name
	 * @param password
	 *            user password
	 */
	public SecureChannel(String host, String user, String password) {
		logger.info("Creating secure channel");
		jSch = new JSch();
		if (!ValidateInternal.isNullOrEmpty(host) && !ValidateInternal.isNullOrEmpty(user)
				&& !ValidateInternal.isNullOrEmpty(password)) {
			try {
				mainSession = jSch.getSession(user, host, 22);

			} catch (JSchException e) {
				logger.error("Couldn't set session with file server");
				throw new InternalException("Couldn't set session with file server");
			}
			mainSession.setPassword(password);
			mainSession.setConfig("StrictHostKeyChecking", "no");

		} else
			throw new InternalException("Remote file server can't be setup, some parameters are empty");
	}

	/**
	 * Upload multipart file using the channel
	 * 
	 * @param multipartFile
	 *            file to upload
	 * @param fileName
	 *            name under which the file is stored
	 * @param hostDir
	 *            full path + '/'
	 */
	public void uploadFile(MultipartFile multipartFile, String fileName, String hostDir) {

		File uploadedFile = null;
		try {
			uploadedFile = convertFile(multipartFile, fileName);
		} catch (IOException e) {
			logger.info("Couldn't convert multipart file");
			throw new NotAcceptableException("Couldn't convert multipart file");
		}

		// exec 'scp -t uploadingDir/fileName' remotely
		try {

			mainSession.connect(3000);

			boolean ptimestamp = true;
			String command = "scp " + (ptimestamp ? "-p" : "") + " -t " + shellQuote(hostDir + fileName);
			Channel channel = mainSession.openChannel("exec");
			((ChannelExec) channel).setCommand(command);

			// get I/O streams for remote scp
			OutputStream out = channel.getOutputStream();
			InputStream in = channel.getInputStream();

			channel.connect();

			if (checkAck(in) != 0) {
				logger.warn("Couldn't get ack that communication was working");
				throw new InternalException("Couldn't get ack that communication was working");
			}

			// send "T<mtime> 0 <atime> 0"
			if (ptimestamp) {
				command = "T" + (uploadedFile.lastModified() / 1000) + " 0";
				// The access time should be sent here,
				// but it is not accessible with JavaAPI ;-<
				command += (" " + (uploadedFile.lastModified() / 1000) + " 0\n");
				out.write(command.getBytes());
				out.flush();
				if (checkAck(in) != 0) {
					logger.warn("Couldn't get ack that last modified was changed");
					throw new InternalException("Couldn't get ack that last modified was changed");
				}
			}

			// send "C0644 filesize filename", where filename should not
			// include '/'
			long filesize = uploadedFile.length();
			command = "C0644 " + filesize + " " + uploadedFile.getName() + "\n";
			out.write(command.getBytes());
			out.flush();
			if (checkAck(in) != 0) {
				logger.warn("Couldn't get ack that filesize was set");
				throw new InternalException("Couldn't get ack that filesize was set");
			}

			// send the content of the file

			FileInputStream inputStream = new FileInputStream(uploadedFile);
			byte[] buf = new byte[1024];
			try {
				while (true) {
					int len = inputStream.read(buf, 0, buf.length);
					if (len <= 0)
						break;
					out.write(buf, 0, len);
				}
			} finally {
				inputStream.close();
			}

			// send '\0'
			buf[0] = 0;
			out.write(buf, 0, 1);
			out.flush();
			if (checkAck(in) != 0) {
				logger.warn("Couldn't get ack that file was sent");
				throw new InternalException("Couldn't get ack that file was sent");
			}

			in.close();
			out.close();

			channel.disconnect();

		} catch (JSchException e) {
			logger.info("Couldn't upload file to server");
			throw new InternalException("Couldn't upload file to server");
		} catch (IOException e) {
			logger.info("Couldn't get/use I/O streams of server");
			throw new InternalException("Couldn't get/use I/O streams of server");
		} finally {
			// disconnecting the session also closes its channel
			mainSession.disconnect();

			uploadedFile.delete();
		}
	}

	/**
	 * Delete a file on the remote server over sftp
	 * 
	 * @param fullName
	 *            name or path of the file to delete; only the part after the
	 *            last '/' is used
	 * @param hostDir
	 *            full path + '/'
	 */
	public void deleteFile(String fullName, String hostDir) {

		String fileName = fullName.substring(fullName.lastIndexOf("/") + 1);

		logger.info("The file : " + fileName + " will now be deleted on the server");

		/*
		 * Create a session sending through our channel
		 */
		try {
			mainSession.connect(3000);

			Channel channel = mainSession.openChannel("sftp");
			channel.connect();
			ChannelSftp channelSftp = (ChannelSftp) channel;
			channelSftp.cd(hostDir);

			channelSftp.rm(fileName);

			channelSftp.disconnect();
			channel.disconnect();

		} catch (JSchException e) {
			logger.error("Couldn't delete file on server");
			throw new InternalException("Couldn't delete file on server");
		} catch (SftpException e) {
			logger.error("Couldn't use sftp commands on server");
			throw new InternalException("Couldn't use sftp commands on server");
		} finally {
			// disconnecting the session also closes its channel
			mainSession.disconnect();
		}
	}

	public void disconnect() {
		mainSession = null;
		jSch = null;
	}

	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	private File convertFile(MultipartFile multipartFile, String fileName) throws IOException {

		File file = new File(fileName);
		file.createNewFile();
		FileOutputStream outputStream = new FileOutputStream(file);
		outputStream.write(multipartFile.getBytes());
		outputStream.close();
		return file;
	}

	static int checkAck(InputStream in) throws IOException {
		int b = in.read();
		// b may be 0 for success,
		// 1 for error,
		// 2 for fatal error,
		// -1
		if (b == 0)
			return b;
		if (b == -1)
			return b;

		if (b == 1 || b == 2) {
			StringBuffer sb = new StringBuffer();
			int c;
			do {
				c = in.read();
				sb.append((char) c);
			} while (c != '\n');
			if (b == 1) { // error
				System.out.print(sb.toString());
			}
			if (b == 2) { // fatal error
				System.out.print(sb.toString());
			}
		}
		return b;
	}
}
