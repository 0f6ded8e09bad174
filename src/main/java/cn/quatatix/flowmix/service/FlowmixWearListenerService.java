/*
 * Receives Wear data-layer events and hands them to the shared WearMessageHandler, which onCreate
 * fetches once for every later callback to use. Work is launched as coroutines in the handler's
 * own scope, so these callbacks return without waiting for it. Peer connections and the toggle,
 * select-EQ and request-state paths are dropped while the handler's canHandleRequests is false,
 * but the open-app path is launched regardless. Capability changes notify the handler only when at
 * least one node is reported, and disconnects and unknown paths do nothing.
 */
package cn.quatatix.flowmix.service;

import cn.quatatix.flowmix.wear.WearMessageHandler;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Flowmix Wear 数据层监听服务
 *
 * 接收来自已连接设备的消息等
 */
public final class FlowmixWearListenerService extends WearableListenerService {

  private static final String TAG = "FlowmixWearListener";
  private WearMessageHandler messageHandler;
  
  public static final Companion Companion = new Companion(null);

  @Override // WearableListenerService
  public void onCreate() {
    super.onCreate();
    // Obtained through the application context; every other callback dereferences this field, so
    // they rely on onCreate having run first.
    this.messageHandler = WearMessageHandler.Companion.getInstance(getApplicationContext());
  }

  @Override // WearableListenerService
  public void onPeerConnected(Node peer) {
    String nodeId = peer.getId();
    // Peer连接建立
    WearMessageHandler handler = this.messageHandler;
    if (handler.canHandleRequests) {
          // A newly connected peer goes through the same request-state handling as an explicit
          // /flowmix/request_state message, keyed by the peer's node id.
          BuildersKt.launch(handler.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> handler.handleRequestState(nodeId, continuation));
      }
  }

  @Override // WearableListenerService
  public void onPeerDisconnected(Node peer) {
    // Peer断开连接
  }

  @Override // WearableListenerService
  public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
    // An empty node set returns before the handler is told that nodes are available.
    if (capabilityInfo.getNodes().isEmpty()) {
      return;
    }
    WearMessageHandler handler = this.messageHandler;
      handler.onNodesAvailable();
  }

  @Override // WearableListenerService
  public void onMessageReceived(MessageEvent messageEvent) {
    String sourceNodeId = messageEvent.getSourceNodeId();
    switch (messageEvent.getPath()) {
      case "/flowmix/toggle_flowmix":
        WearMessageHandler toggleHandler = this.messageHandler;
        if (toggleHandler.canHandleRequests) {
            BuildersKt.launch(toggleHandler.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> toggleHandler.handleToggleFlowmix(sourceNodeId, continuation));
        }
        return;
      case "/flowmix/select_eq":
        WearMessageHandler selectEqHandler = this.messageHandler;
        // The raw payload goes to handleSelectEq unparsed, so the handler alone decides how to
        // read it.
        byte[] data = messageEvent.getData();
          if (selectEqHandler.canHandleRequests) {
              BuildersKt.launch(selectEqHandler.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> selectEqHandler.handleSelectEq(data, sourceNodeId, continuation));
          }
        return;
      case "/flowmix/open_app":
        WearMessageHandler openAppHandler = this.messageHandler;
          // There is no canHandleRequests check here, so an open-app request is launched even when
          // the other paths would be dropped.
          BuildersKt.launch(openAppHandler.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> openAppHandler.handleOpenApp(sourceNodeId, continuation));
        return;
      case "/flowmix/request_state":
        WearMessageHandler requestStateHandler = this.messageHandler;
        if (requestStateHandler.canHandleRequests) {
              BuildersKt.launch(requestStateHandler.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> requestStateHandler.handleRequestState(sourceNodeId, continuation));
        }
        return;
      // Unknown paths are ignored without any reply.
      default:
        return;
    }
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }
}
