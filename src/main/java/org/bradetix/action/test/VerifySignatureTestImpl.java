/*
 * Answers a signature-verification test request: it checks a signature over the request's source
 * text with the injected crypto handler and replies with retCode 1 when it is valid or -1 when it
 * is not. Each public method except getComponentInstance is a thin wrapper: with its *Intercepted
 * flag false it calls the private do* body directly, otherwise it reports onEntry, onExit or
 * onError to the iPOJO InstanceManager around that body. _setInstanceManager sets those flags and
 * cryptoInjected once, at construction. The crypto field is read and written through readCrypto
 * and writeCrypto, which hand off to the manager when the field is registered.
 */
package org.bradetix.action.test;

import com.google.protobuf.Message;

import java.util.Set;

import onight.oapi.scala.commons.SessionModules;
import onight.osgi.annotation.NActorProvider;
import onight.tfw.async.CompleteHandler;
import onight.tfw.ntrans.api.annotation.ActorRequire;
import onight.tfw.otransio.api.PacketHelper;
import onight.tfw.otransio.api.beans.FramePacket;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.bradetix.action.test.model.TestModel;
import org.bradetix.mcore.api.ICryptoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NActorProvider
public class VerifySignatureTestImpl extends SessionModules
  implements Pojo
{
  /**
   * Stays null when the object is built through the public no-argument constructor.
   */
  InstanceManager instanceManager;
  private static final Logger log = LoggerFactory.getLogger(VerifySignatureTestImpl.class);
  /**
   * Code reads this field through readCrypto rather than directly, because once the field is
   * registered the manager supplies the value.
   */
  @ActorRequire(name="bc_crypto", scope="global")
  ICryptoHandler crypto;
  /**
   * When true, the field is bypassed and every read and write goes to the manager's onGet and
   * onSet.
   */
  private boolean cryptoInjected;

  ICryptoHandler readCrypto()
  {
    if (!this.cryptoInjected) {
      return this.crypto;
    }
    return (ICryptoHandler)this.instanceManager.onGet(this, "crypto");
  }

  void writeCrypto(ICryptoHandler crypto)
  {
    if (!this.cryptoInjected)
      this.crypto = crypto;
    else
      this.instanceManager.onSet(this, "crypto", crypto);
  }

  /**
   * The module answers a single command, TCV.
   */
  public String[] getCmds()
  {
    if (!this.getCmdsIntercepted) {
      return doGetCmds();
    }
    try {
      this.instanceManager.onEntry(this, "getCmds", new Object[0]);
      String[] result = doGetCmds();
      this.instanceManager.onExit(this, "getCmds", result);

      return result; } catch (Throwable e) {
      this.instanceManager.onError(this, "getCmds", e);
      throw e;
    } 
  }

  public String getModule() { if (!this.getModuleIntercepted) {
      return doGetModule();
    }
    try {
      this.instanceManager.onEntry(this, "getModule", new Object[0]);
      String result = doGetModule();
      this.instanceManager.onExit(this, "getModule", result);

      return result; } catch (Throwable e) {
      this.instanceManager.onError(this, "getModule", e);
      throw e;
    } 
  }
  /**
   * The typed entry point; the reply is sent from inside doOnPBPacket, so a failure there leaves
   * the handler uncalled and is rethrown after onError.
   */
  public void onPBPacket(FramePacket pack, TestModel.TestCaseVerify pb, CompleteHandler handler) {
    if (!this.onPBPacketTestCaseVerifyIntercepted) {
      doOnPBPacket(pack, pb, handler);
    }
    else try {
        // The key spells out parameter types so the two onPBPacket overloads report under
        // different names.
        this.instanceManager.onEntry(this, "onPBPacket$onight_tfw_otransio_api_beans_FramePacket$org_bradetix_action_test_model_TestModel$TestCaseVerify$onight_tfw_async_CompleteHandler", new Object[] { pack, pb, handler });
        doOnPBPacket(pack, pb, handler);

        this.instanceManager.onExit(this, "onPBPacket$onight_tfw_otransio_api_beans_FramePacket$org_bradetix_action_test_model_TestModel$TestCaseVerify$onight_tfw_async_CompleteHandler", null); return;
      } catch (Throwable e)
      {
        this.instanceManager.onError(this, "onPBPacket$onight_tfw_otransio_api_beans_FramePacket$org_bradetix_action_test_model_TestModel$TestCaseVerify$onight_tfw_async_CompleteHandler", e);

        throw e;
      }
  }

  /**
   * Passing null makes _setInstanceManager return early, so every flag stays false and calls run
   * unwrapped.
   */
  public VerifySignatureTestImpl()
  {
    this(null);
  }

  private VerifySignatureTestImpl(InstanceManager manager) {
    _setInstanceManager(manager);
  }

  public ICryptoHandler getCrypto()
  {
    if (!this.getCryptoIntercepted) {
      return doGetCrypto();
    }
    try {
      this.instanceManager.onEntry(this, "getCrypto", new Object[0]);
      ICryptoHandler result = doGetCrypto();
      this.instanceManager.onExit(this, "getCrypto", result);

      return result; } catch (Throwable e) {
      this.instanceManager.onError(this, "getCrypto", e);
      throw e;
    } 
  }

  public void setCrypto(ICryptoHandler crypto)
  {
    if (!this.setCryptoIntercepted) {
      doSetCrypto(crypto);
    }
    else try {
        this.instanceManager.onEntry(this, "setCrypto$org_bradetix_mcore_api_ICryptoHandler", new Object[] { crypto });
        doSetCrypto(crypto);

        this.instanceManager.onExit(this, "setCrypto$org_bradetix_mcore_api_ICryptoHandler", null); return;
      } catch (Throwable e)
      {
        this.instanceManager.onError(this, "setCrypto$org_bradetix_mcore_api_ICryptoHandler", e);

        throw e;
      }
  }

  /**
   * Equality depends only on the crypto handler, fetched through getCrypto so its interception
   * also applies.
   */
  @Override
  public boolean equals(Object o)
  {
    if (!this.equalsIntercepted) {
      return doEquals(o);
    }
    try {
      this.instanceManager.onEntry(this, "equals$java_lang_Object", new Object[] { o });
      boolean result = doEquals(o);
      this.instanceManager.onExit(this, "equals$java_lang_Object", new Boolean(result));

      return result; } catch (Throwable e) {
      this.instanceManager.onError(this, "equals$java_lang_Object", e);
      throw e;
    } 
  }

  /**
   * Lets doEquals check both directions, so a subclass can refuse equality with this class.
   */
  protected boolean canEqual(Object other)
  {
    if (!this.canEqualIntercepted) {
      return doCanEqual(other);
    }
    try {
      this.instanceManager.onEntry(this, "canEqual$java_lang_Object", new Object[] { other });
      boolean result = doCanEqual(other);
      this.instanceManager.onExit(this, "canEqual$java_lang_Object", new Boolean(result));

      return result; } catch (Throwable e) {
      this.instanceManager.onError(this, "canEqual$java_lang_Object", e);
      throw e;
    } 
  }

  @Override
  public int hashCode() {
    if (!this.hashCodeIntercepted) {
      return doHashCode();
    }
    try {
      this.instanceManager.onEntry(this, "hashCode", new Object[0]);
      int result = doHashCode();
      this.instanceManager.onExit(this, "hashCode", new Integer(result));

      return result; } catch (Throwable e) {
      this.instanceManager.onError(this, "hashCode", e);
      throw e;
    } 
  }

  @Override
  public String toString() {
    if (!this.toStringIntercepted) {
      return doToString();
    }
    try {
      this.instanceManager.onEntry(this, "toString", new Object[0]);
      String result = doToString();
      this.instanceManager.onExit(this, "toString", result);

      return result; } catch (Throwable e) {
      this.instanceManager.onError(this, "toString", e);
      throw e;
    } 
  }

  /**
   * Generic entry point for any protobuf message; it forwards to the typed overload.
   */
  public void onPBPacket(FramePacket packet, Message pb, CompleteHandler handler) {
    if (!this.onPBPacketMessageIntercepted) {
      doOnPBPacket(packet, pb, handler);
    }
    else try {
        this.instanceManager.onEntry(this, "onPBPacket$onight_tfw_otransio_api_beans_FramePacket$com_google_protobuf_Message$onight_tfw_async_CompleteHandler", new Object[] { packet, pb, handler });
        doOnPBPacket(packet, pb, handler);

        this.instanceManager.onExit(this, "onPBPacket$onight_tfw_otransio_api_beans_FramePacket$com_google_protobuf_Message$onight_tfw_async_CompleteHandler", null); return;
      } catch (Throwable e)
      {
        this.instanceManager.onError(this, "onPBPacket$onight_tfw_otransio_api_beans_FramePacket$com_google_protobuf_Message$onight_tfw_async_CompleteHandler", e);

        throw e;
      }
  }

  private String[] doGetCmds()
  {
    return new String[] { TestModel.TestCommand.TCV.name() };
  }

  private String doGetModule() {
    return TestModel.TestModule.TES.name();
  }

  /**
   * The public key and signature arrive as hex and are decoded; the source string is signed over
   * its String.getBytes() bytes, which use the platform default charset.
   */
  private void doOnPBPacket(FramePacket pack, TestModel.TestCaseVerify pb, CompleteHandler handler) {
    TestModel.RetTestCaseVerify.Builder oRetTestCaseVerify = TestModel.RetTestCaseVerify.newBuilder();
    // readCrypto runs three times here, and each run may go through the manager's onGet.
    boolean isVerify = readCrypto().verify(readCrypto().hexStrToBytes(pb.getPubKey()), pb.getSource().getBytes(), readCrypto().hexStrToBytes(pb.getHexSignatureStr()));
    if (isVerify) {
      oRetTestCaseVerify.setRetCode(1);
    } else {
      oRetTestCaseVerify.setRetCode(-1);
    }
    // The reply is built from the incoming packet by PacketHelper.toPBReturn and handed to the
    // handler.
    handler.onFinished(PacketHelper.toPBReturn(pack, oRetTestCaseVerify.build()));
  }

  private ICryptoHandler doGetCrypto()
  {
    return readCrypto();
  }

  private void doSetCrypto(ICryptoHandler crypto)
  {
    writeCrypto(crypto);
  }

  private boolean doEquals(Object o)
  {
    if (o == this) return true;
    if (!(o instanceof VerifySignatureTestImpl)) return false;
    VerifySignatureTestImpl other = (VerifySignatureTestImpl)o;
    // Asking the other object's canEqual keeps equals symmetric when one side is a subclass.
    if (!other.canEqual(this)) return false;
    Object this$crypto = getCrypto();Object other$crypto = other.getCrypto();
    // Two objects that both have a null handler count as equal.
    if (this$crypto == null ? other$crypto != null : !this$crypto.equals(other$crypto)) {
      return false;
    }return true;
  }

  private boolean doCanEqual(Object other) {
    return (other instanceof VerifySignatureTestImpl);
  }

  /**
   * Only crypto feeds the hash, matching doEquals; for example, a null handler gives 1 * 59 + 43 =
   * 102.
   */
  private int doHashCode() { int PRIME = 59;
    int result = 1;
    Object $crypto = getCrypto();
    result = result * PRIME + ($crypto == null ? 43 : $crypto.hashCode());
    return result;
  }

  private String doToString() { return "VerifySignatureTestImpl(crypto=" + getCrypto() + ")"; }

  /**
   * A message that is not a TestCaseVerify fails the cast with ClassCastException. The call goes
   * through the public typed overload, so with both flags set the manager sees two nested entry
   * and exit pairs.
   */
  private void doOnPBPacket(FramePacket packet, Message pb, CompleteHandler handler)
  {
    onPBPacket(packet, (TestModel.TestCaseVerify)pb, handler);
  }

  /**
   * The manager decides interception: a registered field name "crypto" switches field access to
   * it, and each registered method key turns on the matching flag. A null manager or a null set
   * leaves the defaults in place.
   */
  private void _setInstanceManager(InstanceManager manager)
  {
    if (manager == null) {
      return;
    }
    this.instanceManager = manager;
    Set registredFields = this.instanceManager.getRegistredFields();
    if ((registredFields != null) && (registredFields.contains("crypto")))
      this.cryptoInjected = true;
    Set registredMethods = this.instanceManager.getRegistredMethods();
    if (registredMethods != null) {
      if (registredMethods.contains("getCmds"))
        this.getCmdsIntercepted = true;
      if (registredMethods.contains("getModule"))
        this.getModuleIntercepted = true;
      if (registredMethods.contains("onPBPacket$onight_tfw_otransio_api_beans_FramePacket$org_bradetix_action_test_model_TestModel$TestCaseVerify$onight_tfw_async_CompleteHandler"))
        this.onPBPacketTestCaseVerifyIntercepted = true;
      if (registredMethods.contains("getCrypto"))
        this.getCryptoIntercepted = true;
      if (registredMethods.contains("setCrypto$org_bradetix_mcore_api_ICryptoHandler"))
        this.setCryptoIntercepted = true;
      if (registredMethods.contains("equals$java_lang_Object"))
        this.equalsIntercepted = true;
      if (registredMethods.contains("canEqual$java_lang_Object"))
        this.canEqualIntercepted = true;
      if (registredMethods.contains("hashCode"))
        this.hashCodeIntercepted = true;
      if (registredMethods.contains("toString"))
        this.toStringIntercepted = true;
      if (registredMethods.contains("onPBPacket$onight_tfw_otransio_api_beans_FramePacket$com_google_protobuf_Message$onight_tfw_async_CompleteHandler"))
        this.onPBPacketMessageIntercepted = true; 
    }
  }

  /**
   * Returns null when no manager was given.
   */
  public ComponentInstance getComponentInstance() { return this.instanceManager; }

  /**
   * Every flag defaults to false and is set only by _setInstanceManager.
   */
  boolean getCmdsIntercepted;
  boolean getModuleIntercepted;
  boolean onPBPacketTestCaseVerifyIntercepted;
  boolean getCryptoIntercepted;
  boolean setCryptoIntercepted;
  boolean equalsIntercepted;
  boolean canEqualIntercepted;
  boolean hashCodeIntercepted;
  boolean toStringIntercepted;
  boolean onPBPacketMessageIntercepted;
}
