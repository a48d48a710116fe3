/*
 * Uploads registered files in numbered POST chunks to a host taken from the network session info,
 * one file at a time. handleResponse parses the serial number, host and upload path. registerFile
 * queues a file under a time-based id and returns the address text that names it. uploadAll reads
 * each file from a page's in-memory photos or through FileAccessBase, and posts chunks until the
 * last one, which carries end=1 and a closing boundary. The task passed to uploadAll is kept in
 * state, and its running flag is checked between steps so the upload can stop early.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class Uploader extends BaseScreen {

	// ///////////////////////////////////////////////////////////////
	private Vector files = new Vector();
	/**
	 * Set by uploadAll; postChunk reads it, so postChunk must run only after uploadAll has set it.
	 */
	private Network state = null;
	private byte status = STATUS_FINISH;
	private static final byte STATUS_FINISH = (byte) 0;
	private static final byte STATUS_UPLOADING = (byte) 1;

	// ///////////////////////////////////////////////////////////////
	public static int chunkSize = 20 * 1024;
	/**
	 * Sent in every chunk URL, and wrapped in CRLFs by buildBoundary to separate the parts of the
	 * body.
	 */
	private static final String BOUNDARY = "-----Ajzlizbchdz";
	// ///////////////////////////////////////////////////////////////
	private static String serialNumber = null;
	private static String uploadPath = null;
	/**
	 * Both this field and uploadPath stay null until handleResponse has parsed session info.
	 */
	private static String hostAddress = null;

	public Uploader(final App app) {
		super(app, null);
	}

	/**
	 * Session info is split on '|'. Field 1 is the serial number and field 2 is 'ip,port,path',
	 * and fewer fields throw. For example, 'x|S1|h,80,/up' gives host h:80 and path /up.
	 */
	public final void handleResponse(final Page pageOld) {
		if ((Network.sessionInfo != null)
				&& (Network.sessionInfo.length() != 0)) {
			final String[] s = StringUtil.split(Network.sessionInfo, "|");
			Uploader.serialNumber = s[1];

			final String[] s1 = StringUtil.split(s[2], ",");

			final String ip = s1[0];
			final String port = s1[1];
			Uploader.uploadPath = s1[2];
			Uploader.hostAddress = new StringBuffer().append(ip).append(":")
					.append(port).toString();
		}

		// The page's strings are resolved only when its cursor node yields bytes whose first byte
		// is not 14.
		if ((pageOld != null) && !pageOld.isLocked() && pageOld.hasContent()) {
			int cacheIndex = pageOld.cursorIndex;
			byte[] firstCmd = Page.nodeBytes(pageOld.cursorNode, cacheIndex);
			if ((firstCmd == null) || (firstCmd[0] == 14)) {
				return;
			}

			pageOld.bytecodeTable.resolveStrings(this);
		}
	}

	/**
	 * Drops the queued files and the task but keeps the parsed session fields.
	 */
	public final void reset() {
		status = STATUS_FINISH;
		files.removeAllElements();
		state = null;
	}

	// ==================================================
	public final boolean hasPendingFiles() {
		// Stays true from the first non-empty registration until reset; finishing an upload does
		// not clear it.
		return status == STATUS_UPLOADING;
	}

	public final String registerFile(final String file) {
		if ((file != null) && (file.length() > 0)) {
			status = STATUS_UPLOADING;
		}

		final String fileId = new StringBuffer().append(
				Long.toString(System.currentTimeMillis())).append(
				files.size()).toString();

		files.addElement(new String[] { fileId, file });

		final StringBuffer sb = new StringBuffer(20);
		sb.append("file|upload://");
		sb.append(Uploader.serialNumber).append(':');
		sb.append(fileId).append(':');
		sb.append('0');
		return sb.toString();
	}

	// ==================================================
	private static short sequence = 0;

	public final void uploadAll(final Network task,
			final Page pageOfBytecode) {
		// The counter stat is recorded even when the task is not running.
		Network.recordStat(Network.counterStat, 1L, true);

		state = task;
		if (!state.isRunning()) {
			return;
		}

		final int filesSize = files.size();
		// One boundary block is built per call. It starts the first chunk of each file and ends
		// the last one.
		byte[] bytesBoundary = buildBoundary();

		for (int index = 0; index < filesSize && state.isRunning(); index++) {
			final String sid = ((String[]) files.elementAt(index))[0];
			final String abspath = ((String[]) files.elementAt(index))[1];
			if (abspath == null) {
				continue;
			}

			byte[] boundaryBytes = bytesBoundary;
			final Page pageOfBytecode2 = pageOfBytecode;
			final int index2 = index;
			final String abspath2 = abspath;
			final String sessionId = sid;

			int finished = 0;
			int fileSize = 0;
			int chunkNumber = 0;
			FileAccessBase sys = null;
			InputStream in1 = null;
			ByteArrayInputStream in2 = null;
			byte[] sourceBuffer = null;
			String pathname = abspath2;
			int headLength = 0;
			long lastGraphicUpdate = 0L;
			final boolean isLoadPhoto0 = abspath2
					.startsWith("photo://UC_Photo_");
			StringBuffer progressText = new StringBuffer();
			// 此次发送任务的编号
			short sid3 = 0;
			{
				// The sequence wraps from 32767 back to 0, so the short never overflows; each file
				// gets its own number for speed sampling.
				if (sequence == 32767) {
					sequence = 0;
				} else {
					sequence++;
				}
				sid3 = sequence;
			}

			try {
				while (finished != 1 && state.isRunning()) {
					// Leaves room for the boundary that is added to the last chunk. With the
					// 20-byte boundary and 20480-byte chunks, 20460 bytes of data fit in each
					// chunk.
					int maxChunkBytes = Uploader.chunkSize
							- (boundaryBytes == null ? 0 : boundaryBytes.length);
					byte[] head = null;
					try {
						long _180_millis = System.currentTimeMillis();

						if (isLoadPhoto0) {
							if (in1 == null) {
								pathname = abspath2.substring(8);
								if (pageOfBytecode2 != null
										&& pageOfBytecode2.photos != null) {
									final int index3 = Integer
											.parseInt(abspath2
													.substring(
															17,
															abspath2
																	.indexOf(".png")));
									sourceBuffer = (byte[]) pageOfBytecode2.photos
											.elementAt(index3);
								}

								if (sourceBuffer != null) {
									in2 = new ByteArrayInputStream(sourceBuffer);
									in1 = new DataInputStream(in2);
								}
							}
						} else {
							if (sys == null) {
								// The file and its stream are opened once per file and kept across
								// chunks, so each pass continues where the last read stopped.
								sys = FileAccessBase.open(pathname, 3);
							}
							if (in1 == null) {
								in1 = sys.openInputStream();
							}
						}

						// Only the first chunk carries a header. The header is the boundary, then
						// a short length equal to the block size plus 2, then a byte 1, then the
						// UTF strings filename and the last path segment.
						if (headLength == 0) {
							String filename = pathname
									.substring(
											pathname.lastIndexOf('/') + 1,
											pathname.length());

							ByteArrayOutputStream out0 = new ByteArrayOutputStream();
							DataOutputStream dataOutputStream0 = new DataOutputStream(
									out0);
							dataOutputStream0.writeByte(1);
							dataOutputStream0.writeUTF("filename");
							dataOutputStream0.writeUTF(filename);
							byte[] nameBlock = out0.toByteArray();
							dataOutputStream0.close();
							out0.close();

							// 拼接数据，拼上数据长度.
							ByteArrayOutputStream out1 = new ByteArrayOutputStream();
							DataOutputStream dataOutputStream1 = new DataOutputStream(
									out1);
							dataOutputStream1.writeShort(nameBlock.length + 2);
							dataOutputStream1.write(nameBlock);
							final byte[] fieldBlock = out1.toByteArray();
							dataOutputStream1.close();
							out1.close();

							// The header and a second boundary are taken off the data room, so
							// header plus data plus any closing boundary still total at most
							// chunkSize.
							maxChunkBytes = maxChunkBytes - fieldBlock.length
									- boundaryBytes.length;
							head = StringUtil.concatBytes(boundaryBytes,
									fieldBlock);
							headLength = head.length;
						}

						if (!state.isRunning()) {
							break;
						}

						byte[] bytesToUpload;
						if ((bytesToUpload = readChunk(head, in1, maxChunkBytes)) != null) {
							// fileSize counts only file bytes, not the header. The file is
							// finished once fileSize reaches the photo buffer length or the file
							// size.
							fileSize += bytesToUpload.length - (head == null ? 0 : head.length);
							if (isLoadPhoto0
									&& (sourceBuffer != null & fileSize < sourceBuffer.length)
									|| sys != null && fileSize < sys.size()) {
								finished = 0;
							} else {
								// 最后一块，末尾补上分隔符
								finished = 1;
								bytesToUpload = StringUtil.concatBytes(
										bytesToUpload, boundaryBytes);
							}
						}

						int position = (finished == 1) ? 1 : 0;
						// Chunks are numbered from 0 for each file and sent as seq; end=1 marks
						// the last chunk.
						int seq = chunkNumber++;

						// Base paramters
						// ///////////////////////////////////////////////
						StringBuffer buff4 = new StringBuffer(40);
						buff4.append(Uploader.uploadPath);
						buff4.append('?');
						buff4.append("sn=").append(Uploader.serialNumber)
								.append('&');
						buff4.append("session=").append(sessionId).append('&');
						buff4.append("boundary=").append(Uploader.BOUNDARY)
								.append('&');
						buff4.append("seq=").append(seq).append('&');
						if (position != 0) {
							buff4.append("end=1");
						} else {
							buff4.append("end=0");
						}
						// ///////////////////////////////////////////////

						String urlText = buff4.toString();

						// 每块最多尝试发送三次
						if (!state.isRunning()
								|| !postChunk(urlText, bytesToUpload)
								&& state.isRunning()
								&& !postChunk(urlText, bytesToUpload)
								&& state.isRunning()
								&& !postChunk(urlText, bytesToUpload)
								&& state.isRunning() || !state.isRunning()) {
							// Reached when the task has stopped or three posts of this chunk have
							// all failed; the rest of this file is abandoned and the loop goes on
							// to the next file.
							break;
						}

						int fileCount = files.size();

						// Progress is redrawn at most every 500 ms. It shows [n/total] only when
						// more than one file is queued, followed by the sent size and the total
						// size.
						if ((System.currentTimeMillis() - lastGraphicUpdate) > 500L) {
							progressText.setLength(0);
							if (fileCount > 1) {
								progressText.append('[').append(index2 + 1)
										.append('/').append(fileCount)
										.append("] ");
							}

							progressText.append(
									StringUtil.formatSize((long) fileSize))
									.append(" / ")
									.append(
											StringUtil
													.formatSize(isLoadPhoto0 ? sourceBuffer.length
															: sys.size()));

							state.setProgress(progressText.toString());
							App.getInstance().sendCommand(112);
							App.getInstance().refresh();
							lastGraphicUpdate = System.currentTimeMillis();
						}

						// //////////////////////////////////////////////////////////
						if (bytesToUpload != null) {
							// Speed covers both the read and the post of this chunk, header bytes
							// included.
							long _320_millis = System.currentTimeMillis();
							long __duration_millis = (_320_millis - _180_millis);
							// Bytes per millisecond; a chunk that reads and posts within the same
							// millisecond counts as taking 1 ms.
							long speed = bytesToUpload.length
									/ Math.max(1L, __duration_millis);

							// The sum over all active files is averaged with the stored stat 106
							// when that stat is positive; for example, samples 30 and 10 with a
							// stored 20 give (40 + 20) / 2 = 30.
							long avg = Network.getStat(106) > 0L ? (recordSpeed(
									sid3, speed) + Network.getStat(106)) / 2L
									: recordSpeed(sid3, speed);
							Network.recordStat(Network.speedStat, avg, false);
						}
						// ///////////////////////////////////////////////////

					} catch (OutOfMemoryError oome) {
						// Running out of memory shows an error and abandons this file; any other
						// exception abandons it silently.
						App.getInstance().showError("Out Of Memory");
						break;
					} catch (Exception e) {
						break;
					}
					DeviceProfile.collectGarbage();
				}
			} finally {
				// 把文件的任务从速率网络中清除
				forgetSpeed(sid3);
				// 关流
				StringUtil.closeQuietly(in1);
				// These closes run on every exit from the chunk loop, so the photo streams and the
				// file handle are released before the next file starts.
				StringUtil.closeQuietly(in2);
				StringUtil.closeQuietly(sys);
			}
		}
		DeviceProfile.collectGarbage();
	}

	// ///////////////////////////////////////////////////////////////
	private final boolean postChunk(final String urlText,
			final byte[] uploadChunk) {
		// Succeeds only when the upload_rst response header is exactly 0. A first response whose
		// Content-Type contains text/vnd.wap.wml posts the same chunk once more. A null connection
		// or any Throwable ends the call as a failure.
		HttpConnection connection = null;
		OutputStream out = null;
		boolean isSucceed = false;
		boolean needLoop = true;
		boolean isRedirected = false;
		while (needLoop && !isSucceed) {
			needLoop = false;
			try {
				connection = Network.openConnection("http://",
						Uploader.hostAddress, urlText);
				if (connection == null) {
					break;
				}

				connection.setRequestMethod(HttpConnection.POST);
				out = connection.openOutputStream();
				out.write(uploadChunk);
				// Stopping the task after the write returns false without reading any response
				// header.
				if (!state.isRunning()) {
					break;
				}

				out.close();
				Network.recordStat(Network.bytesSentStat, uploadChunk.length, true);

				final String contentType = connection
						.getHeaderField("Content-Type");
				if (contentType != null) {
					final String lowerCase = contentType.toLowerCase();
					final int p = lowerCase.indexOf("text/vnd.wap.wml");
					if (!isRedirected && p >= 0) {
						if (!isRedirected) {
							isRedirected = true;
							needLoop = true;
						}
					}
				}

				final String res = connection.getHeaderField("upload_rst");
				isSucceed = "0".equals(res);

			} catch (final Throwable e) {

			} finally {
				StringUtil.closeQuietly(connection);
				connection = null;
				StringUtil.closeQuietly(out);
				out = null;
			}
		}
		StringUtil.closeQuietly(connection);
		StringUtil.closeQuietly(out);
		// ////////////////////////////////////////////////////////////////
		return isSucceed;
	}

	// ///////////////////////////////////////////////////////////////
	// 帮助计算平均速度
	private static Hashtable speedSamples = new Hashtable();

	/**
	 * Stores this file's latest speed under its sequence number and returns the sum for every file
	 * still registered; forgetSpeed removes a file's sample when that file ends.
	 */
	private static long recordSpeed(final short sameple, final long bytesPerMS) {
		speedSamples.put(String.valueOf(sameple), new Long(bytesPerMS));
		final Enumeration enu = speedSamples.elements();
		long sum = 0L;
		while (enu.hasMoreElements()) {
			final long _bytesPerMS = ((Long) enu.nextElement()).longValue();
			sum += _bytesPerMS;
		}
		return sum;
	}

	// 把文件的任务从速率网络中清除
	private static void forgetSpeed(final short sameple) {
		speedSamples.remove(String.valueOf(sameple));
	}

	// ///////////////////////////////////////////////////////////////
	// 构造body token
	private static byte[] buildBoundary() {

		// Produces CR LF, the boundary text in the default encoding, then CR LF again. Writing to
		// a byte array stream does not raise the declared IOException.
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		out.write((byte) 0x0D);
		out.write((byte) 0x0A);
		try {
			out.write(BOUNDARY.getBytes());
		} catch (IOException e) {

		}

		out.write((byte) 0x0D);
		out.write((byte) 0x0A);

		byte[] buffer = out.toByteArray();
		StringUtil.closeQuietly(out);
		// ///////////////////////////////////////////////////////
		return buffer;
	}

	// ///////////////////////////////////////////////////////////////
	// 先写入head，再从流中每次最多读1KB，总长度不超过maxBytes
	private static byte[] readChunk(final byte[] head, final InputStream in,
			final int maxBytes) throws IOException {
		// Returns head followed by up to maxBytes bytes from in, shrinking the buffer so that no
		// read goes past the limit. With maxBytes 2500, it reads 1024, then 1024, then 452 bytes.
		// At end of stream it returns only head, or an empty array when head is null.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (head != null) {
			out.write(head);
		}
		byte[] buffer = new byte[1024];
		int total = 0;
		if (1024 > maxBytes) {
			buffer = new byte[maxBytes];
		}

		try {
			int l;
			// A read error is passed on to the caller.
			while (-1 != (l = in.read(buffer)) && total < maxBytes) {
				total += l;
				out.write(buffer, 0, l);
				if (total + buffer.length > maxBytes) {
					buffer = new byte[maxBytes - total];
				}
			}
		} catch (final Exception e) {
			// Only IOExceptions propagate; any other exception ends reading and returns the bytes
			// gathered so far.
			if (e instanceof IOException) {
				throw (IOException) e;
			}
		}
		// ////////////////////////////////////////////////////////
		return out.toByteArray();
	}
}
