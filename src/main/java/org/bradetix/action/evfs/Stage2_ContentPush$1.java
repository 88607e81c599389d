/*
 * Background task that writes one pushed content part into a per-node parts file. It holds a lock
 * on the file name so that concurrent tasks for the same file do not interleave their writes.
 */
package org.bradetix.action.evfs;

import java.io.File;
import java.io.RandomAccessFile;

import onight.tfw.mservice.NodeHelper;

import org.bradetix.action.evfs.model.Filestore;

class Stage2_ContentPush$1 implements Runnable {
    final String filename;
    final Filestore.ReqPushContent pb;
    final byte[] bb;
    final Stage2_ContentPush stage;
    
    Stage2_ContentPush$1(final Stage2_ContentPush stage, final String filename, final Filestore.ReqPushContent pb, final byte[] bb) {
        this.stage = stage;
        this.filename = filename;
        this.pb = pb;
        this.bb = bb;
    }
    
    @Override
    public void run() {
        try {
            // Interned strings with equal text are the same object, so every task for one file
            // name in this JVM shares this lock.
            synchronized (this.filename.intern()) {
                final File file = new File("db" + File.separator + "evfs" + File.separator + "parts." + Math.abs(NodeHelper.getCurrNodeListenOutPort() - 5100) + File.separator + this.filename);
                file.getParentFile().mkdirs();
                try (final RandomAccessFile fout = new RandomAccessFile(file, "rw")) {
                    // the part is written at its offset: the limit first, then its bytes
                    fout.seek(this.pb.getSkip());
                    // writeInt emits 4 big-endian bytes, so with skip 100 the limit occupies bytes
                    // 100 to 103 and the part's data starts at 104.
                    fout.writeInt(this.pb.getLimit());
                    fout.write(this.bb);
                }
            }
        }
        catch (Exception e) {
            // The error is only logged, so the caller receives no failure signal from this task.
            Stage2_ContentPush.log.error("error in writeing file:" + this.filename, e);
        }
    }
}
