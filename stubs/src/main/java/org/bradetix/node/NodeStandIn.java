package org.bradetix.node;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import onight.oapi.scala.commons.SessionModules;
import onight.tfw.mservice.NodeHelper;
import onight.tfw.ntrans.api.annotation.ActorRequire;
import onight.tfw.outils.bean.JsonPBUtil;
import onight.tfw.otransio.api.beans.FramePacket;

import org.bradetix.action.evfs.GetImage;
import org.bradetix.action.evfs.Stage2_ContentPush;
import org.bradetix.action.evfs.model.Filestore;
import org.bradetix.action.model.Action;
import org.bradetix.action.test.TransactionLoadTestCreateAccount;
import org.bradetix.action.test.TransactionLoadTestCreateTransaction;
import org.bradetix.action.test.TransactionLoadTestPerImpl;
import org.bradetix.action.test.TransactionLoadTestStore;
import org.bradetix.action.test.VerifySignatureTestImpl;
import org.bradetix.core.crypto.JavaEncImpl;
import org.bradetix.evfs.client.EVClient;
import org.bradetix.mcore.model.Transaction;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Stand-in for the blockchain node and its onight container, which host the project's actors.
 * It creates the actors, hands each {@code @ActorRequire} field its component, and serves
 * {@code /fbs/<module>/pb<cmd>.do} over HTTP on port 8000 + (node port - 5100): JSON in and out
 * for a JSON request, protobuf bytes otherwise. It also answers, with state in memory, what the
 * client asks of a node and no actor of the project holds: upload plans, signed transactions,
 * accounts' nonces and the parts the actors stored.
 */
@Slf4j
public class NodeStandIn extends AbstractHandler {
	static final ObjectMapper mapper = new ObjectMapper();

	final JavaEncImpl crypto = new JavaEncImpl();
	final Map<String, Object> components = new HashMap<>();
	final Map<String, SessionModules<?>> actors = new HashMap<>();
	final Map<String, Integer> nonces = new ConcurrentHashMap<>();
	final Map<String, Transaction.TransactionInfo> txs = new ConcurrentHashMap<>();
	final int port = NodeHelper.getCurrNodeListenOutPort();
	final String nodeUrl = "tcp://" + System.getProperty("node.host", "localhost") + ":" + port;

	public NodeStandIn() throws Exception {
		components.put("bc_crypto", crypto);
		components.put("transactionLoadTestStore", new TransactionLoadTestStore());
		for (SessionModules<?> actor : new SessionModules<?>[] { new GetImage(), new Stage2_ContentPush(),
				new TransactionLoadTestCreateAccount(), new VerifySignatureTestImpl(), new TransactionLoadTestPerImpl(),
				new TransactionLoadTestCreateTransaction() }) {
			for (Class<?> c = actor.getClass(); c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					ActorRequire require = f.getAnnotation(ActorRequire.class);
					if (require != null) {
						f.setAccessible(true);
						f.set(actor, components.get(require.name()));
					}
				}
			}
			for (String cmd : actor.getCmds()) {
				actors.put((actor.getModule() + "/" + cmd).toLowerCase(), actor);
			}
		}
	}

	public static Server startNode() throws Exception {
		Server server = new Server(8000 + NodeHelper.getCurrNodeListenOutPort() - 5100);
		server.setHandler(new NodeStandIn());
		server.start();
		log.info("node listens on {}", server.getURI());
		return server;
	}

	public static void main(String[] args) throws Exception {
		startNode().join();
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		baseRequest.setHandled(true);
		String path = target.toLowerCase().replaceFirst("^/fbs/([^/]+)/pb([^/]+)\\.do$", "$1/$2");
		SessionModules<?> actor = actors.get(path);
		try {
			if ("GET".equals(request.getMethod()) && actor != null) {
				actor.doGet(request, response);
				return;
			}
			boolean json = String.valueOf(request.getContentType()).contains("json");
			byte[] body = request.getInputStream().readAllBytes();
			Message ret = actor != null ? callActor(actor, path, body, json) : answer(path, body);
			if (ret == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			} else if (json) {
				response.setContentType("application/json; charset=utf-8");
				response.getWriter().write(JsonFormat.printer().preservingProtoFieldNames().includingDefaultValueFields().print(ret));
			} else {
				response.setContentType("application/octet-stream");
				response.getOutputStream().write(ret.toByteArray());
			}
		} catch (Exception e) {
			log.error("error in " + target, e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
		}
	}

	/** Parses the body into the actor's message type and gives back the message it answers. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	Message callActor(SessionModules actor, String path, byte[] body, boolean json) throws Exception {
		for (Method m : actor.getClass().getMethods()) {
			if (m.getName().equals("onPBPacket") && !m.isBridge() && m.getParameterTypes()[1] != Message.class) {
				Message.Builder builder = (Message.Builder) m.getParameterTypes()[1].getMethod("newBuilder").invoke(null);
				Message pb = parse(builder, body, json);
				CompletableFuture<FramePacket> done = new CompletableFuture<>();
				String[] mc = path.split("/");
				actor.onPBPacket(new FramePacket(mc[0], mc[1], pb), pb, done::complete);
				return done.get(180, TimeUnit.SECONDS).getBody();
			}
		}
		return null;
	}

	static Message parse(Message.Builder builder, byte[] body, boolean json) throws IOException {
		if (json) {
			JsonPBUtil.json2PB(new String(body, "UTF-8"), builder);
		} else {
			builder.mergeFrom(body);
		}
		return builder.build();
	}

	/** What the node itself answers: upload plans, signed transactions, accounts and stored parts. */
	Message answer(String path, byte[] body) throws Exception {
		switch (path) {
		case "fss/req":
			return planUpload(mapper.readValue(body, EVClient.ReqPut.class));
		case "fss/stx":
			return sendTx(mapper.readValue(body, EVClient.SendTx.class));
		case "tct/gth": {
			Transaction.TransactionInfo tx = txs.get(mapper.readTree(body).path("hash").asText());
			return tx == null ? Action.RetTransactionMessage.newBuilder().setRetCode(-1).build()
					: Action.RetTransactionMessage.newBuilder().setRetCode(1).setTransaction(tx).build();
		}
		case "act/gac": {
			String address = mapper.readTree(body).path("address").asText();
			return Action.RetAccountMessage.newBuilder().setRetCode(1)
					.setAccount(Action.AccountMessage.newBuilder().setAddress(address)
							.setValue(Action.AccountValue.newBuilder().setNonce(nonces.getOrDefault(address, 0))))
					.build();
		}
		case "fss/get": {
			String uuid = Filestore.ReqFileGetContent.parseFrom(body).getPartUuid();
			File part = new File("db" + File.separator + "evfs" + File.separator + "parts." + Math.abs(port - 5100)
					+ File.separator + uuid);
			if (uuid.isEmpty() || uuid.contains("..") || uuid.contains("/") || !part.isFile()) {
				return Filestore.RespFileGetContent.newBuilder().setRetCode(-1).build();
			}
			return Filestore.RespFileGetContent.newBuilder().setRetCode(1)
					.setData(ByteString.copyFrom(Files.readAllBytes(part.toPath()))).build();
		}
		default:
			return null;
		}
	}

	/** Splits the file into slice_count parts in order, and the unsigned transaction that will carry them. */
	Filestore.RespFilePut planUpload(EVClient.ReqPut req) {
		Filestore.FileInfo.Builder info = Filestore.FileInfo.newBuilder().setFileSize(req.getFile_size())
				.setFilename(req.getFilename());
		int count = Math.max(1, Math.min(req.getSlice_count(), req.getFile_size()));
		for (int i = 0; i < count; i++) {
			int skip = (int) ((long) req.getFile_size() * i / count);
			int next = (int) ((long) req.getFile_size() * (i + 1) / count);
			info.addParts(Filestore.FileSegment.newBuilder().setSegmentUuid(UUID.randomUUID().toString()).setIndex(i)
					.setSkip(skip).setSize(next - skip).addNodesUrl(nodeUrl));
		}
		Transaction.TransactionInfo tx = Transaction.TransactionInfo.newBuilder()
				.setBody(Transaction.TransactionBody.newBuilder().setAddress(req.getFrom()).setNonce(req.getNonce())
						.setTimestamp(System.currentTimeMillis())
						.setExdata(crypto.hexEnc(info.build().toByteArray())))
				.build();
		return Filestore.RespFilePut.newBuilder().setRetCode(1).setFileInfo(info)
				.setUnsignedHexdata(crypto.hexEnc(tx.toByteArray())).build();
	}

	/** Records the signed transaction when it holds the sender's current nonce, which then goes up by one. */
	synchronized Filestore.RespFileTxSync sendTx(EVClient.SendTx req) throws Exception {
		Transaction.TransactionInfo tx = Transaction.TransactionInfo.parseFrom(crypto.hexDec(req.getSend_hexdata()));
		String from = tx.getBody().getAddress();
		int nonce = nonces.getOrDefault(from, 0);
		if (!from.equals(req.getFrom()) || tx.getBody().getNonce() != nonce) {
			throw new IllegalArgumentException("nonce " + tx.getBody().getNonce() + " is not " + nonce + " of " + from);
		}
		Filestore.FileInfo.parseFrom(crypto.hexDec(tx.getBody().getExdata()));
		tx = tx.toBuilder().setSignature(ByteString.copyFrom(crypto.hexDec(req.getSign_hexdata())))
				.setStatus(Transaction.TransactionStatus.newBuilder().setStatus("D")).build();
		String hash = crypto.hexEnc(crypto.sha256(tx.toByteArray()));
		txs.put(hash, tx);
		nonces.put(from, nonce + 1);
		return Filestore.RespFileTxSync.newBuilder().setTxEvfsHash(hash).build();
	}
}
