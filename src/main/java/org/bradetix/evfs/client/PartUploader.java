/*
 * Uploads one segment of evclient.uploadFile to the single node at nodeIdx in chunks of at most
 * buffer_send_size bytes. Each chunk is compressed, signed with MD5 over the compressed bytes plus
 * the segment uuid, and posted with the sign appended and a skip telling the server where the
 * chunk goes in its stored stream. A failed call ends the part with no retry, and cdl is counted
 * down in finally.
 */
package org.bradetix.evfs.client;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPOutputStream;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bradetix.action.evfs.model.Filestore;

@Slf4j
@AllArgsConstructor
public class PartUploader implements Runnable {
	EVClient evclient;
	int partIndex;
	CountDownLatch cdl;
	int nodeIdx;

	public static final MediaType STREAM = MediaType.get("application/octet-stream");

	/**
	 * Gzips the slice when GCompress is set and returns null on error; otherwise it returns a
	 * plain copy of the slice.
	 */
	public static byte[] compress(byte[] origin, int offset, int size) {
		if (EVClient.GCompress) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				GZIPOutputStream gzip = new GZIPOutputStream(out);
				gzip.write(origin, offset, size);
				gzip.finish();
				byte[] ret = out.toByteArray();
				gzip.close();
				out.close();
				return ret;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			byte[] ret = new byte[size];
			System.arraycopy(origin, offset, ret, 0, size);
			return ret;
		}
	}

	@Override
	public void run() {
		try (RandomAccessFile raf = new RandomAccessFile(evclient.uploadFile, "r")) {
			Filestore.FileSegment fp = evclient.filePutResponse.getFileInfo().getParts(partIndex);
			raf.skipBytes(fp.getSkip());

			int readsize = 0, rsize = 0, sentsize = 0;
			byte[] bb = new byte[evclient.buffer_send_size];

			byte[] partinfo = fp.getSegmentUuid().getBytes();
			MessageDigest md = MessageDigest.getInstance("MD5");

			while (readsize < fp.getSize()) {
				// Reads no more than what is left of the segment, so the last chunk may be shorter
				// than the buffer.
				rsize = raf.read(bb, 0, Math.min(bb.length, fp.getSize() - readsize));
				Filestore.ReqPushContent.Builder req = Filestore.ReqPushContent.newBuilder();
				byte[] compresss_bb = compress(bb, 0, rsize);
				int compress_size = compresss_bb.length;

				md.update(compresss_bb);
				// The sign is MD5 of the compressed bytes then the uuid bytes, which PartDownload
				// checks block by block.
				byte[] sign = md.digest(partinfo);
				md.reset();

				req.setContents(ByteString.copyFrom(compresss_bb).concat(ByteString.copyFrom(sign)));
				req.setCurPart(fp);
				req.setSkip(sentsize);
				req.setLimit(compress_size + sign.length); // 告诉服务端，实际长度
				req.setFromClient(true);
				// The server-side offset also counts a 4-byte length field, matching the readInt
				// that PartDownload reads before each block; 1000 compressed bytes advance
				// sentsize by 1020.
				sentsize += compress_size + 4 + sign.length;
				RequestBody body = RequestBody.create(STREAM, req.build().toByteArray());

				String url = fp.getNodesUrl(nodeIdx).replaceAll("tcp://", "http://").replaceAll(":51", ":80")
						.replaceAll(",", "");
				Request request = new Request.Builder()
						.url(url + "/fbs/fss/pbput.do?fh=VPUTFSS000000P00").post(body).build();

				try (Response response = evclient.client.newCall(request).execute()) {
					// Both a non-2xx HTTP status and a return code other than 1 end the whole part
					// through the exception.
					if (!response.isSuccessful() || Filestore.RespFilePut.parseFrom(response.body().bytes()).getRetCode() != 1) {
						throw new IOException("error in upload part:" + fp.getIndex() + ",skip=" + req.getSkip() + ",code=" + response.code());
					}
					// Progress counts raw file bytes, not compressed bytes, and only after the
					// node accepted the chunk.
					evclient.totalProcessed.addAndGet(rsize);
				}
				readsize += rsize;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			cdl.countDown();
		}
	}

}
