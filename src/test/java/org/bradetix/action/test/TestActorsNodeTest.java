/*
 * Starts the node once for all tests and drives the TES actors over HTTP, posting JSON and parsing
 * each JSON reply into a protobuf builder. The tests cover account creation, signature checks by
 * the node, and the load-test flow in which LCT and LPT share the node's transaction store.
 * Because that store is shared, the load test relies on the order of its own calls.
 */
package org.bradetix.action.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.Message;

import java.util.HashSet;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import onight.tfw.outils.bean.JsonPBUtil;

import org.bradetix.action.test.model.TestModel;
import org.bradetix.core.crypto.JavaEncImpl;
import org.bradetix.evfs.client.EVClient;
import org.bradetix.mcore.crypto.KeyPairs;
import org.bradetix.mcore.model.Transaction;
import org.bradetix.node.NodeStandIn;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The TES actors as the node hosts them, posted to as JSON. */
class TestActorsNodeTest {
	static Server node;
	static final OkHttpClient client = new OkHttpClient();
	static final JavaEncImpl enc = new JavaEncImpl();

	@BeforeAll
	static void startNode() throws Exception {
		System.setProperty("node.port", "5112");
		node = NodeStandIn.startNode();
	}

	@AfterAll
	static void stopNode() throws Exception {
		node.stop();
	}

	/**
	 * The command is appended after pb, so lca gives /fbs/tes/pblca.do. The reply is merged into
	 * ret, which is returned for chaining.
	 */
	static <B extends Message.Builder> B post(String cmd, String json, B ret) throws Exception {
		Request request = new Request.Builder().url("http://localhost:8012/fbs/tes/pb" + cmd + ".do")
				.post(RequestBody.create(EVClient.JSON, json)).build();
		try (Response response = client.newCall(request).execute()) {
			JsonPBUtil.json2PB(response.body().string(), ret);
		}
		return ret;
	}

	@Test
	void createAccounts() throws Exception {
		TestModel.RespTSTCreateAccount ret = post("lca", "{\"count\": 3}", TestModel.RespTSTCreateAccount.newBuilder()).build();
		Set<String> addresses = new HashSet<>();
		for (TestModel.ReqTransactionAccount account : ret.getAccountsList()) {
			addresses.add(account.getAddress());
			assertEquals("0", account.getAmount());
			// Rebuilding the key from the returned private key must reproduce the returned
			// address.
			assertEquals(account.getAddress(), enc.priKeyToKey(account.getPrikey()).getAddress());
		}
		assertEquals(3, addresses.size());
	}

	@Test
	void verifySignature() throws Exception {
		KeyPairs kp = enc.getRandomKP();
		String sign = enc.hexEnc(enc.ecSign(kp.getPrikey(), "hello".getBytes()));
		// The JSON is left open so the same prefix can end with either the signed text or a
		// different one.
		String json = "{\"pub_key\":\"" + kp.getPubkey() + "\",\"hex_signature_str\":\"" + sign + "\",\"source\":";
		// The actor answers 1 for a matching signature and -1 when the source text differs.
		assertEquals(1, post("tcv", json + "\"hello\"}", TestModel.RetTestCaseVerify.newBuilder()).getRetCode());
		assertEquals(-1, post("tcv", json + "\"other\"}", TestModel.RetTestCaseVerify.newBuilder()).getRetCode());
	}

	@Test
	void loadTestQueuesThenSignsTransactions() throws Exception {
		// Before any LPT run the LCT answer must be empty; the LPT call must then leave 3
		// transactions in the store.
		assertEquals(0, post("lct", "{\"count\": 2}", TestModel.RespTransactionLoadTest.newBuilder()).getTxsCount());
		assertEquals(3, post("lpt", "{\"count\": 3}", TestModel.RespLoadTestPerf.newBuilder()).getTxCount());

		TestModel.RespTransactionLoadTest ret = post("lct", "{\"count\": 4}", TestModel.RespTransactionLoadTest.newBuilder()).build();
		assertEquals(4, ret.getTxsCount());
		for (TestModel.TransactionLoadTest tx : ret.getTxsList()) {
			Transaction.TransactionInfo info = Transaction.TransactionInfo.parseFrom(enc.hexDec(tx.getTxsentcodes()));
			assertEquals(tx.getFrom(), info.getBody().getAddress());
			assertEquals(tx.getTo(), info.getBody().getTo());
			assertEquals(tx.getFromnonce(), info.getBody().getNonce());
			assertTrue(tx.getFromnonce() > 0);
			byte[] hash = enc.hexDec(tx.getTxhash());
			// The first hash byte must be the timestamp in seconds divided by 16, mod 256. For
			// example, 40,000 ms gives 40 / 16 = 2, so the byte is 2.
			assertEquals((byte) (info.getBody().getTimestamp() / 1000 / 16 % 256), hash[0]);
			// After its first two hex characters, the hash must be the plain SHA-256 of the body.
			assertEquals(enc.hexEnc(enc.sha256(info.getBody().toByteArray())), tx.getTxhash().substring(2));
		}
	}
}
