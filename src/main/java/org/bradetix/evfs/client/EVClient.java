/*
 * Command-line client for an HTTP file-store service. For put, it asks the server to register the
 * file (pbreq.do), then submits one task per returned part to a shared ForkJoinPool. It waits on a
 * latch sized to the part count while printing progress. Finally it signs the server's unsigned
 * transaction hex and posts it (pbstx.do) to obtain the file hash. For get, it polls the
 * transaction for that hash, decodes FileInfo from its exdata, preallocates a zero-filled file
 * under downloads and fetches the parts in parallel. initKeyStore must run first, because
 * requestUpload, getNonce and signUplod all read the static key pair.
 */
package org.bradetix.evfs.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;
import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import onight.tfw.outils.bean.JsonPBUtil;
import onight.tfw.outils.serialize.JsonSerializer;

import org.apache.commons.lang3.StringUtils;
import org.bradetix.action.evfs.model.Filestore;
import org.bradetix.action.model.Action;
import org.bradetix.core.crypto.JavaEncImpl;
import org.bradetix.core.crypto.cwv.keystore.KeyStoreFile;
import org.bradetix.core.crypto.cwv.keystore.KeyStoreHelper;
import org.bradetix.mcore.crypto.KeyPairs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EVClient {
	private static final Logger log = LoggerFactory.getLogger(EVClient.class);
	public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
	/**
	 * Defaults for replica count, slice count, test iterations and compression; main replaces them
	 * from the rc, sc, tc and compress system properties before any client is built.
	 */
	static int GRepeat_Count = 2;
	static int GSlice_Count = 5;
	static int GTest_Count = 1;
	static boolean GCompress = true;

	@Data
	public static class ReqPut {
		String from;

		int file_size;

		String filename;

		String file_desc;

		int nonce;

		int repeat_count = 2;

		int slice_count = 5;

	}

	/**
	 * JSON body of the pbstx.do call, pairing the server's unsigned hex with its signature by this
	 * client's key.
	 */
	@Data
	public static class SendTx {
		String send_hexdata;// send_tx
		String sign_hexdata;
		String from;
		int nonce;
	}

	/**
	 * Up to 100 idle connections are kept for 10 minutes, matching the default of 100 worker
	 * threads; responses may be cached on disk under ./cache, up to 100 MB.
	 */
	ConnectionPool connectionPool = new ConnectionPool(100, 10, TimeUnit.MINUTES);
	OkHttpClient client = new OkHttpClient().newBuilder().writeTimeout(60, TimeUnit.SECONDS)
			.cache(new Cache(new File("./cache"), 100 * 1024 * 1024))
			.connectionPool(connectionPool).readTimeout(60, TimeUnit.SECONDS).build();
	
	/**
	 * Filled by requestUpload; a retCode of 1 lets testUpload send parts, and its unsignedHexdata
	 * is what signUplod signs.
	 */
	Filestore.RespFilePut.Builder filePutResponse = Filestore.RespFilePut.newBuilder();
	String url;
	File uploadFile;
	File downloadFile;
	Filestore.FileInfo fileInfo;
	String hostport;
	/**
	 * Upload constructor: a later download of the same file lands in downloads under the original
	 * name.
	 */
	EVClient(File file, String hostport) {
		uploadFile = file;
		this.hostport=hostport;
		url = hostport+"/fbs/fss/";
	
		downloadFile = new File("downloads" + File.separator + file.getName());
	}

	/**
	 * Download constructor: uploadFile stays null and downloadFile is only set once
	 * requestDownload learns the stored filename.
	 */
	EVClient(String evfs_hash, String hostport) {
		this.hostport=hostport;
		url = hostport+"/fbs/fss/";
		this.evfs_hash = evfs_hash;
	}

	/**
	 * Default 8 MiB; testUpload replaces it from the buffer system property.
	 */
	int buffer_send_size = 8 * 1024 * 1024;
	String keystorePWD = System.getProperty("keystorepwd", "bradetix.evfsclient.test");
	JavaEncImpl enc = new JavaEncImpl();
	/**
	 * Bytes handled so far by the part tasks; reset at the start of each test iteration and read
	 * for progress and the final size.
	 */
	AtomicLong totalProcessed = new AtomicLong(0);
	/**
	 * Static, so the key store is loaded at most once per JVM and shared by every client instance.
	 */
	static KeyPairs kps;

	/**
	 * Nonce for the next upload transaction; fetched from the server for an existing key and
	 * incremented after each successful signUplod.
	 */
	static int Global_nonce = 0;
	static ForkJoinPool exec;

	public void initKeyStore() throws Exception {
		if (kps == null) {

			File keystore = new File("keystore.json");
			KeyStoreHelper ksHelper = new KeyStoreHelper(enc);
			boolean newkey = false;
			// No key store on disk: generate a random key pair, encrypt it with keystorePWD and
			// save it as JSON.
			if (!keystore.exists()) {
				// create;
				KeyPairs kps = enc.priKeyToKey(enc.getRandomKP().getPrikey());
				KeyStoreFile keystoreFile = ksHelper.generate(kps, keystorePWD);

				String keystoreTxt = ksHelper.parseToJsonStr(keystoreFile);
				try (FileOutputStream out = new FileOutputStream(keystore)) {
					out.write(keystoreTxt.getBytes("UTF-8"));
				}
				newkey = true;
			}
			// Read the whole key store file in 8 KB chunks before decrypting it with the same
			// password.
			FileInputStream fin = new FileInputStream(keystore);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] bb = new byte[8192];
			int rsize = 0;
			while ((rsize = fin.read(bb)) > 0) {
				bout.write(bb, 0, rsize);
			}
			fin.close();
			String keystoreTxt = new String(bout.toByteArray(), "UTF-8");
			kps = ksHelper.getKeyStore(keystoreTxt, keystorePWD);
			// A freshly generated key leaves the nonce at its current value without asking the
			// server; an existing key takes its nonce from the account query.
			if (!newkey) {
				Global_nonce = getNonce();
			}
			System.out.println("[EVFS] KeyStore addr=" + kps.getAddress() + ",nonce=" + Global_nonce);
			bout.close();
		}
	}

	public static void main(String args[]) {
		try {
			if (args.length < 2) {
				System.out.println(
						"usage: java -Dbuffer=16777216 -Dhostport=http://localhost:8000 -jar evclient.jar <put|get|test> <filename|evfshash>");
				System.exit(-1);
			}
			// The command and its argument are read from the last two arguments, so any earlier
			// arguments are ignored.
			String cmd = args[args.length - 2];
			String defurl = System.getProperty("hostport");
			String hostport = "http://localhost:8000";
			if (StringUtils.isNotBlank(defurl)) {
				// Parsing through URL rejects a malformed hostport with MalformedURLException
				// instead of failing at the first request.
				hostport = new URL(defurl).toString();
			}
			int threadcount = 100;
			if (StringUtils.isNoneBlank(System.getProperty("thread"))) {
				threadcount = Integer.parseInt(System.getProperty("thread"));
			}
			if (StringUtils.isNoneBlank(System.getProperty("rc")))
			{
				GRepeat_Count = Integer.parseInt(System.getProperty("rc"));
			}
			if (StringUtils.isNoneBlank(System.getProperty("tc")))
			{
				GTest_Count = Integer.parseInt(System.getProperty("tc"));
			}
			if (StringUtils.isNoneBlank(System.getProperty("sc")))
			{
				GSlice_Count = Integer.parseInt(System.getProperty("sc"));
			}
			if ("0".equals(System.getProperty("compress"))||"false".equals(System.getProperty("compress"))||"off".equals(System.getProperty("compress")))
			{
				GCompress = false;
			}
			// One pool is shared by all part tasks; its size comes from the thread property,
			// default 100.
			exec = new ForkJoinPool(threadcount);
			if (cmd.equalsIgnoreCase("put")) {
				String filename = args[args.length - 1];
				testUpload(filename,hostport);
			} else if (cmd.equalsIgnoreCase("get")) {
				String evfshash = args[args.length - 1];
				testDownload(evfshash,hostport);
			} else {
				String filename = args[args.length - 1];
				String evfshash = testUpload(filename,hostport);
				testDownload(evfshash,hostport);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	


	/**
	 * Returns the hash from the last iteration whose upload request got retCode 1, or null if none
	 * did.
	 */
	static String testUpload(String filename, String hostport) throws Exception {
		File file = new File(filename);
		if (!file.exists()) {
			System.out.println("Upload File not found:" + filename);
			System.exit(-1);
		}
		EVClient evclient = new EVClient(file, hostport);
		// get KeyStore
		evclient.initKeyStore();
		String buffer = System.getProperty("buffer");
		if (StringUtils.isNotBlank(buffer)) {
			evclient.buffer_send_size = Integer.parseInt(buffer);
		}
		String retevfshash=null;
		for (int testi = 0; testi < GTest_Count; testi++)
		{
			// start request upload
			int nonce = evclient.requestUpload();
			evclient.totalProcessed.set(0);
			if (evclient.filePutResponse.getRetCode() == 1) {
				System.out.println("[EVFS] Start upload " + filename + " size=" + file.length());
				// One latch count per part, so the await loop ends only when every part task has
				// finished.
				CountDownLatch cdl = new CountDownLatch(evclient.filePutResponse.getFileInfo().getPartsCount());
				long start = System.currentTimeMillis();
				for (int i = 0; i < evclient.filePutResponse.getFileInfo().getPartsCount(); i++) {
					exec.submit(new PartUploader(evclient, i, cdl,0));
				}
				// Every 500 ms, prints percent = processed*100/fileSize and speed =
				// 1000*processed/elapsedMs; for example, 5242880 bytes after 2000 ms gives 2621440
				// B/s, shown as 2MB/s.
				while (!cdl.await(500, TimeUnit.MILLISECONDS)) {
					long procsize = evclient.totalProcessed.get();
					long cur = System.currentTimeMillis();
					System.out.print(String.format("\r[EVFS] upload [%.2f]%%  %s",
							procsize * 100f / evclient.fileInfo.getFileSize(),
							formatSize(1000 * procsize / (cur - start)) + "/s"));
					System.out.flush();
				}
				long procsize = evclient.totalProcessed.get();
				long end = System.currentTimeMillis();
				System.out.println(String.format("\r[EVFS] upload [%.2f]%%  %s", procsize * 100f / evclient.fileInfo.getFileSize(),formatSize(1000 * procsize / (end - start)) + "/s"));
				// Signing happens only after all parts are done, using the nonce that
				// requestUpload placed in the request.
				evclient.signUplod(nonce);

				long totalsize = evclient.totalProcessed.get();
				System.out.println("[EVFS] Upload " + evclient.evfs_hash + " cost: " + (end - start) + "ms,speed="
						+ formatSize(1000 * totalsize / (end - start)) + "/s size=" + formatSize(totalsize));
				retevfshash = evclient.evfs_hash;
			}
		}
		return retevfshash;
	}

	static void testDownload(String evfshash,String hostport) throws Exception {
		EVClient evclient = new EVClient(evfshash, hostport);
		// get KeyStore
		evclient.initKeyStore();
		for (int testi = 0; testi < GTest_Count; testi++)
		{
			evclient.totalProcessed.set(0);
			System.out.println("[EVFS] Start download file info : " + evfshash);
			// The returned latch opens once the local file is preallocated; each download task
			// receives it along with the part latch.
			CountDownLatch waitLock = evclient.requestDownload(evclient.evfs_hash);
			Filestore.FileInfo fileInfo = evclient.fileInfo;
			CountDownLatch cdl = new CountDownLatch(fileInfo.getPartsCount());
			System.out.println("[EVFS] Start download content : " + evfshash);
			long start = System.currentTimeMillis();
			for (int i = 0; i < fileInfo.getPartsCount(); i++) {
				// Picks node index = part index modulo the number of node URLs for that part; for
				// example, part 5 with 3 URLs uses node 2, spreading parts round-robin.
				exec.submit(new PartDownload(evclient, i, cdl, waitLock, i % (fileInfo.getParts(i).getNodesUrlCount())));

			}
			while (!cdl.await(500, TimeUnit.MILLISECONDS)) {
				long procsize = evclient.totalProcessed.get();
				long cur = System.currentTimeMillis();
				System.out.print(String.format("\r[EVFS] download [%.2f]%%  %s",
						procsize * 100f / evclient.fileInfo.getFileSize(),
						formatSize(1000 * procsize / (cur - start)) + "/s"));
				System.out.flush();
			}
			long procsize = evclient.totalProcessed.get();
			long end = System.currentTimeMillis();
			System.out.println(String.format("\r[EVFS] download [%.2f]%%  %s", procsize * 100f / evclient.fileInfo.getFileSize(),formatSize(1000 * procsize / (end - start)) + "/s"));
			long totalsize = evclient.totalProcessed.get();
			// Success is judged only by the byte count equalling the declared file size.
			if (totalsize == evclient.fileInfo.getFileSize()) {
				System.out.println("[EVFS] Download Success " + evfshash + " cost: " + (end - start) + "ms, speed: "
						+ formatSize(1000 * totalsize / (end - start)) + "/s, size=" + formatSize(totalsize));
			} else {
				System.out.println("[EVFS] Download Failed! " + evfshash + " cost: " + (end - start) + "ms, speed: "
						+ formatSize(1000 * totalsize / (end - start)) + "/s, size=" + formatSize(totalsize));
			}
		}
	}

	/**
	 * Integer division truncates, so 1536 becomes "1KB" and 1048575 becomes "1023KB"; each unit
	 * starts at the next power of 1024.
	 */
	static String formatSize(long speed) {
		if (speed < 1024) {
			return speed + "B";
		} else if (speed < 1024 * 1024) {
			return speed / 1024 + "KB";
		} else if (speed < 1024 * 1024 * 1024) {
			return speed / 1024 / 1024 + "MB";
		}
		return speed / 1024 / 1024 / 1024 + "GB";
	}

	/**
	 * A 400 KB block of zeros used to preallocate download files.
	 */
	static byte[] EmptyByte = new byte[400 * 1024];

	public CountDownLatch requestDownload(String evfshash) throws Exception {
		// Polls the transaction until it has a status or the retry limit is hit; a blank result
		// aborts with an exception.
		String txhex = ensureTxBlocked(evfshash, 0);
		if (StringUtils.isBlank(txhex)) {
			throw new RuntimeException("未找到交易");
		}
		fileInfo = Filestore.FileInfo.newBuilder().mergeFrom(enc.hexDec(txhex)).build();

		downloadFile = new File("downloads" + File.separator + fileInfo.getFilename());
		// Compares canonical paths so that a server-supplied name such as "../a.txt", which
		// resolves outside downloads, is rejected before anything is written.
		String downloadDirPath = new File("downloads").getCanonicalPath() + File.separator;
		if (!downloadFile.getCanonicalPath().startsWith(downloadDirPath)) {
			throw new RuntimeException("Invalid file name: " + fileInfo.getFilename());
		}
		CountDownLatch writeLockSignal = new CountDownLatch(1);
		// An existing file of exactly the expected size counts as already downloaded, and the
		// latch is opened at once; its content is not checked.
		if (downloadFile.length() == fileInfo.getFileSize()) {
			// got file;
			writeLockSignal.countDown();
			return writeLockSignal;
		}

		// Preallocates in the background: it deletes any old file, creates the directory and
		// writes zeros up to the full size, so parts can be written at their offsets. The latch is
		// released in finally even if this fails.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					downloadFile.delete();
					downloadFile.getParentFile().mkdirs();
					try (FileOutputStream fout = new FileOutputStream(downloadFile)) {
						// fill the file;
						int wsize = 0;
						int wlen = 0;
						while (wsize < fileInfo.getFileSize()) {
							// For example, a 1000000-byte file is written as 409600, 409600 and
							// then 180800 bytes.
							wlen = Math.min(fileInfo.getFileSize() - wsize, EmptyByte.length);
							fout.write(EmptyByte, 0, wlen);
							wsize += wlen;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					writeLockSignal.countDown();
				}
			}
		}).start();

		return writeLockSignal;
	}

	/**
	 * Posts this key's address to the account endpoint and parses the JSON reply into the protobuf
	 * builder; the nonce comes from the account value.
	 */
	public int getNonce() throws IOException {
		RequestBody body = RequestBody.create(JSON, "{\"address\": \"" + kps.getAddress() + "\"}");
		Request request = new Request.Builder().url(hostport+"/fbs/act/pbgac.do").post(body).build();
		Action.RetAccountMessage.Builder account = Action.RetAccountMessage.newBuilder();
		try (Response response = client.newCall(request).execute()) {
			String resp = response.body().string();
			JsonPBUtil.json2PB(resp, account);
		}
		return account.getAccount().getValue().getNonce();
	}

	String evfs_hash = "";

	/**
	 * Signs the decoded unsigned bytes with the private key, posts both hex strings and stores the
	 * returned evfs hash. Any failure ends the process.
	 */
	public void signUplod(int nonce) {
		try {
			SendTx req = new SendTx();
			req.from = kps.getAddress();
			req.send_hexdata = filePutResponse.getUnsignedHexdata();
			req.sign_hexdata = enc.hexEnc(enc.ecSign(kps.getPrikey(), enc.hexDec(req.send_hexdata)));
			req.nonce = nonce;
			String json = JsonSerializer.formatToString(req);
			RequestBody body = RequestBody.create(JSON, json);
			Request request = new Request.Builder().url(url + "pbstx.do").post(body).build();
			Filestore.RespFileTxSync.Builder txSyncResp = Filestore.RespFileTxSync.newBuilder();
			try (Response response = client.newCall(request).execute()) {
				String resp = response.body().string();
				JsonPBUtil.json2PB(resp, txSyncResp);
			}
			evfs_hash = txSyncResp.getTxEvfsHash();
			// Advances the shared nonce so the next test iteration sends a new one.
			Global_nonce++;
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * The request is sent before the counter is checked, so counters 0 to 10 give up to 11
	 * requests about one second apart before null is returned. On success it returns the
	 * transaction body's exdata hex.
	 */
	public String ensureTxBlocked(String txhash, int counter) throws Exception {
		RequestBody body = RequestBody.create(JSON, "{\"hash\":\"" + txhash + "\"}");
		Request request = new Request.Builder().url(hostport+"/fbs/tct/pbgth.do").post(body).build();

		Action.RetTransactionMessage.Builder ret = Action.RetTransactionMessage.newBuilder();
		try (Response response = client.newCall(request).execute()) {
			String resp = response.body().string();
			JsonPBUtil.json2PB(resp, ret);
		}
		if (counter >= 10) {
			return null;
		}
		// A transaction counts as recorded only when retCode is 1 and a status value is present.
		if (ret.getRetCode() == 1 && ret.getTransaction() != null && ret.getTransaction().getStatus() != null
				&& ret.getTransaction().getStatus().getStatus() != null) {
			return ret.getTransaction().getBody().getExdata();
		} else {
			Thread.sleep(1000);
			return ensureTxBlocked(txhash, counter + 1);
		}
	}

	public int requestUpload() {
		try {
			// Uses the current nonce without advancing it; signUplod advances it after the signed
			// transaction is accepted.
			int nonce =Global_nonce;
			ReqPut req = new ReqPut();
			req.from = kps.getAddress();
			// The file length is sent as an int.
			req.file_size = (int) uploadFile.length();
			req.filename = uploadFile.getName();
			req.file_desc = "test";
			req.nonce = nonce;
			req.repeat_count = GRepeat_Count;
			req.slice_count = GSlice_Count;
			String json = JsonSerializer.formatToString(req);
			RequestBody body = RequestBody.create(JSON, json);
			Request request = new Request.Builder().url(url + "pbreq.do").post(body).build();

			try (Response response = client.newCall(request).execute()) {
				String resp = response.body().string();
				JsonPBUtil.json2PB(resp, filePutResponse);
			}
			// Keeps the server's FileInfo for the part count and file size used by the progress
			// output.
			fileInfo = filePutResponse.getFileInfo();
			return nonce;
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		return 0;
	}

}
