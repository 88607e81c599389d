/*
 * Downloads one segment of a stored file from its storage nodes over HTTP and writes it into the
 * local download file at the segment's offset. run tries the node URLs in rotation starting at
 * nodeIdx and skips any URL recorded in the static badUrls map, which every instance shares; a
 * node that fails, answers -1 or sends bad data is added to it. A reply with code 1 carries a run
 * of framed blocks; each one is checked by MD5 and then passed through uncompress before it is
 * written. Writing waits on waitWriteLock, and cdl is counted down on every exit so a caller can
 * wait for all parts.
 */
package org.bradetix.evfs.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bradetix.action.evfs.model.Filestore;

@Slf4j
@AllArgsConstructor
public class PartDownload implements Runnable {
	EVClient evclient;
	int partIndex;
	CountDownLatch cdl;
	CountDownLatch waitWriteLock;
	int nodeIdx;

	public static final MediaType STREAM = MediaType.get("application/octet-stream");
	/**
	 * Maps a rewritten node URL to the time it was marked bad; this class only adds entries, so a
	 * marked URL is skipped by every later download.
	 */
	static ConcurrentHashMap<String, Long> badUrls = new ConcurrentHashMap<>();

	/**
	 * With GCompress set, gunzips the slice in 8 KB steps and returns null on any error, which run
	 * treats as an invalid block; otherwise it returns a plain copy of the slice.
	 */
	public static byte[] uncompress(byte[] bytes, int offset, int size) {
		if (EVClient.GCompress) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayInputStream in = new ByteArrayInputStream(bytes, offset, size);

			try {
				GZIPInputStream ungzip = new GZIPInputStream(in);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = ungzip.read(buffer)) >= 0) {
					out.write(buffer, 0, n);
				}
				byte[] ret = out.toByteArray();
				out.close();
				return ret;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			byte[] ret = new byte[size];
			System.arraycopy(bytes, offset, ret, 0, size);
			return ret;
		}
	}

	@Override
	public void run() {
		try {
			boolean crush_file = true;
			Filestore.FileSegment fp = evclient.fileInfo.getParts(partIndex);
			// Each attempt runs again only if the previous one set crush_file, at most
			// nodesUrlCount * 3 times.
			for (int hosttest = 0; hosttest < fp.getNodesUrlCount() * 3 && crush_file; hosttest++) {
				crush_file = false;
				Filestore.ReqFileGetContent.Builder req = Filestore.ReqFileGetContent.newBuilder();
				req.setPartUuid(fp.getSegmentUuid());
				RequestBody body = RequestBody.create(STREAM, req.build().toByteArray());
				Filestore.RespFileGetContent.Builder ret = Filestore.RespFileGetContent.newBuilder();
				String url = "";
				boolean foundData = false;
				// Example with 2 URLs and nodeIdx 1: i runs 0 to 5, giving indexes 1,0,1,0,1,0, so
				// each node is asked up to three times until it lands in badUrls.
				for (int i = 0; i < fp.getNodesUrlCount() * 3; i++) {
					url = fp.getNodesUrl((nodeIdx + i) % fp.getNodesUrlCount()).replaceAll("tcp://", "http://")
							.replaceAll(":51", ":80").replaceAll(",", "");
					if (!badUrls.containsKey(url)) {
						Request request = new Request.Builder()
								.url(url + "/fbs/fss/pbget.do?fh=VPUTFSS000000P00").post(body).build();
						try (Response response = evclient.client.newCall(request).execute()) {
							ret.mergeFrom(response.body().bytes());
							if (ret.getRetCode() == 1) {
								foundData = true;
								// Breaking on code 1 leaves the successful reply in ret and its
								// host in url, which the write step uses to blame that host for
								// bad data.
								break;
							} else if (ret.getRetCode() == -1) {
								System.out.println("[EVFS] part not found from host=" + url.replaceAll("http://", ""));
								badUrls.put(url, System.currentTimeMillis());
							}
						} catch (Exception e) {
							System.out.println("[EVFS] error in fetch file from host=" + url.replaceAll("http://", ""));
							badUrls.put(url, System.currentTimeMillis());
						}
					}
				}

				if (foundData) {
					// Blocks for up to 180 seconds until the write latch is released; the wait's
					// result is not checked.
					waitWriteLock.await(180, TimeUnit.SECONDS);
					try (RandomAccessFile raf = new RandomAccessFile(evclient.downloadFile, "rw")) {
						// Blocks are written one after another from the segment's skip offset, so
						// their order in the reply is their order in the file.
						raf.skipBytes(fp.getSkip());
						byte[] zipdata = ret.getData().toByteArray();
						ByteArrayInputStream bin = new ByteArrayInputStream(zipdata);
						DataInputStream din = new DataInputStream(bin);
						int rsize = 0, psize = 0;
						byte[] rs = new byte[evclient.buffer_send_size + 8192];
						byte[] sign = new byte[16];
						byte[] partinfo = fp.getSegmentUuid().getBytes();
						MessageDigest md = MessageDigest.getInstance("MD5");

						// each block: length (data + sign), data, then a 16-byte MD5 sign over data and part uuid
						while (din.available() > 0 && !crush_file) {

							// The length prefix counts data plus the 16-byte sign, so a prefix of
							// 1040 gives psize 1024.
							psize = din.readInt() - sign.length;
							// A data length larger than the whole file cannot be valid, so the
							// node is marked bad and the attempt restarts.
							if (psize > evclient.fileInfo.getFileSize()) {
								crush_file = true;
								badUrls.put(url, System.currentTimeMillis());

								System.out.println(
										"[EVFS] filepart not valid data from:" + url + ",parts=" + fp.getIndex() + ",psize=" +psize);
								break;
							} else {
								// The buffer starts at buffer_send_size + 8192 bytes and only
								// grows when a block is larger.
								if (psize > rs.length) {
									rs = new byte[psize];
								}
								rsize = din.read(rs, 0, psize);
								if (rsize != psize) {
									log.error("error in read size:rsize=" + rsize + ",psize=" + psize);
								}
								din.read(sign);
								byte[] rawdata = uncompress(rs, 0, psize);
								md.update(rs, 0, psize);
								// The expected sign is MD5 of the block bytes followed by the
								// segment uuid bytes, the same digest PartUploader builds.
								byte[] datasign = md.digest(partinfo);
								md.reset();
								for (int k = 0; k < sign.length; k++) {
									if (datasign[k] != sign[k]) {
										crush_file = true;
										badUrls.put(url, System.currentTimeMillis());
										System.out.println("[EVFS] filepart not valid sign from:" + url + ",parts="
												+ fp.getIndex());
										break;
									}
								}
								// A block is written only if its sign matched and it decompressed;
								// otherwise the host is marked bad and the outer loop tries again.
								if (!crush_file && rawdata != null) {
									evclient.totalProcessed.addAndGet(rawdata.length);
									raf.write(rawdata);
								} else {
									System.out.println(
											"[EVFS] filepart not valid zip from:" + url + ",parts=" + fp.getIndex());
									crush_file = true;
									badUrls.put(url, System.currentTimeMillis());
								}
							}
						}
						din.close();
						bin.close();
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// Counting down in finally releases the waiting caller even when the part fails or
			// throws.
			cdl.countDown();
		}
	}
}
