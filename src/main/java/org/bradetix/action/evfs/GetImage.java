/*
 * Serves a stored upload as a JPEG HTTP response. doGet reads the fid parameter, maps it to a file
 * under a per-node uploads directory and streams it to the client in 8 KB chunks. Any failure
 * along the way becomes a 400 error. The class is registered as an actor for module FSS with
 * command URL.
 */
package org.bradetix.action.evfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import onight.oapi.scala.commons.SessionModules;
import onight.osgi.annotation.NActorProvider;
import onight.tfw.mservice.NodeHelper;
import onight.tfw.ntrans.api.annotation.ActorRequire;

import org.bradetix.action.evfs.model.Filestore;
import org.bradetix.mcore.api.ICryptoHandler;

@SuppressWarnings({"unchecked","rawtypes"})
@NActorProvider
@Slf4j
@Data
public class GetImage extends SessionModules<Filestore.ReqFileGetContent> {

	@Override
	public String[] getCmds() {
		return new String[] { "URL" };
	};

	@Override
	public String getModule() {
		return Filestore.FileStoreModule.FSS.name();
	}
	
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		try {
			String file_uuid = request.getParameter("fid");
			// reject ids that would point outside the uploads directory
			if (file_uuid != null && (file_uuid.contains("..") || file_uuid.contains("/") || file_uuid.contains("\\"))) {
				// Throwing here reuses the catch block, so a rejected id gets the same 400 answer
				// as a missing file.
				throw new IOException(file_uuid);
			}
			// The directory suffix is the absolute distance of the node's listen port from 5100:
			// port 5101 gives uploads.1, and so does port 5099. A null fid is concatenated as the
			// literal name "null".
			File file = new File("db" + File.separator + "uploads." + Math.abs( NodeHelper.getCurrNodeListenOutPort() - 5100 ) + File.separator + file_uuid);

			response.setContentType("image/jpeg");

			try (FileInputStream fin = new FileInputStream(file)) {
				int rsize = 0;

				byte[] bb = new byte[8 * 1024];

				OutputStream out = response.getOutputStream();
				// The loop stops once the bytes copied reach the file length measured on disk.
				while (rsize < file.length()) {
					int r = fin.read(bb);
					if (r > 0) {
						out.write(bb, 0, r);
						rsize += r;
					}
				}
			}
		} catch (Exception e) {
			try {
				// The 400 message ends with the exception text, so a rejected or unknown id is
				// echoed back to the caller.
				response.sendError(400,"文件没找到："+e.getMessage());	
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
		}

	}


	@ActorRequire(name = "bc_crypto", scope = "global")
	ICryptoHandler crypto;

	static Random rand = new Random();
	static byte[] EmptyByte = new byte[40 * 1024];

	@Data
	@AllArgsConstructor
	@NoArgsConstructor
	public static class Ret {
		int ret_code;
		String ret_msg;
	}

	
}
