/*
 * Starts the node with a fixed keystore password and no keystore file, gives the client a
 * four-thread pool, then tests a full upload and download, a refused block, and the node's image
 * endpoint. The round trip also checks that the keystore file left on disk opens with that
 * password to the client's account, and that the client's nonce is then 1.
 */
package org.bradetix.evfs.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.bradetix.action.evfs.model.Filestore;
import org.bradetix.core.crypto.JavaEncImpl;
import org.bradetix.core.crypto.cwv.keystore.KeyStoreHelper;
import org.bradetix.node.NodeStandIn;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client's jobs against the node stand-in, and the node's image download. */
class EVClientNodeTest {
	static final String HOSTPORT = "http://localhost:8011";
	static Server node;

	@BeforeAll
	static void startNode() throws Exception {
		System.setProperty("node.port", "5111");
		System.setProperty("keystorepwd", "node-test");
		// Removing any old keystore.json means the file read later must come from this run.
		new File("keystore.json").delete();
		node = NodeStandIn.startNode();
		EVClient.exec = new ForkJoinPool(4);
	}

	@AfterAll
	static void stopNode() throws Exception {
		node.stop();
	}

	@Test
	void uploadThenDownloadInParts() throws Exception {
		File file = new File("roundtrip.bin");
		// The data is 3 MiB plus 7 bytes from seed 1, so the content is the same on every run; the
		// test expects it stored as 5 parts.
		byte[] data = new byte[3 * 1024 * 1024 + 7];
		new Random(1).nextBytes(data);
		Files.write(file.toPath(), data);
		new File("downloads", file.getName()).delete();

		String hash = EVClient.testUpload(file.getPath(), HOSTPORT);
		EVClient.testDownload(hash, HOSTPORT);
		EVClient evclient = new EVClient(hash, HOSTPORT);
		evclient.requestDownload(hash);
		assertEquals(5, evclient.fileInfo.getPartsCount());

		assertArrayEquals(data, Files.readAllBytes(new File("downloads", file.getName()).toPath()));
		String keystoreTxt = new String(Files.readAllBytes(new File("keystore.json").toPath()));
		assertEquals(EVClient.kps.getAddress(), new KeyStoreHelper(new JavaEncImpl()).getKeyStore(keystoreTxt, "node-test").getAddress());
		assertEquals(1, evclient.getNonce());
	}

	@Test
	void refusedBlockIsNotCountedAsUploaded() throws Exception {
		File file = new File("refused.bin");
		Files.write(file.toPath(), new byte[100]);
		EVClient evclient = new EVClient(file, HOSTPORT);
		// The part's only node URL is HOSTPORT/none, and after running the uploader for block 0,
		// totalProcessed must stay 0.
		evclient.filePutResponse.getFileInfoBuilder().addParts(Filestore.FileSegment.newBuilder().setSegmentUuid("p1").setSize(100).addNodesUrl(HOSTPORT + "/none"));
		new PartUploader(evclient, 0, new CountDownLatch(1), 0).run();
		assertEquals(0, evclient.totalProcessed.get());
	}

	@Test
	void getImageServesUploadsOnly() throws Exception {
		File image = new File("db/uploads.11/img1");
		image.getParentFile().mkdirs();
		// 0xFF 0xD8 is the JPEG start marker, and the endpoint must report the file as image/jpeg.
		Files.write(image.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2 });
		OkHttpClient client = new OkHttpClient();
		try (Response response = client.newCall(new Request.Builder().url(HOSTPORT + "/fbs/fss/pburl.do?fid=img1").build()).execute()) {
			assertEquals("image/jpeg", response.header("Content-Type"));
			assertArrayEquals(Files.readAllBytes(image.toPath()), response.body().bytes());
		}
		// A path-escaping id and an unknown id must both get status 400.
		for (String fid : new String[] { "../x", "missing" }) {
			try (Response response = client.newCall(new Request.Builder().url(HOSTPORT + "/fbs/fss/pburl.do?fid=" + fid).build()).execute()) {
				assertEquals(400, response.code());
			}
		}
	}
}
