package cn.quatatix.flowmix.service;

import java.util.ArrayList;
import java.util.Set;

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
  public static final int $stable = 8;

  @Override // WearableListenerService
  public void onCreate() {
    super.onCreate();
    // The handler is obtained from the application context, so it does not hold on to this service
    // instance.
    this.messageHandler = WearMessageHandler.Companion.getInstance(getApplicationContext());
  }

  /**
   * A newly connected peer is sent the current state right away, but only while the handler
   * accepts requests.
   */
  @Override // WearableListenerService
  public void onPeerConnected(Node peer) {
    String displayName = peer.getDisplayName();
    String nodeId = peer.getId();
    // Peer连接建立
    WearMessageHandler handler = this.messageHandler;
    if (handler.canHandleRequests) {
          BuildersKt.launch(handler.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> handler.handleRequestState(nodeId, continuation));
      }
  }

  @Override // WearableListenerService
  public void onPeerDisconnected(Node peer) {
    String displayName = peer.getDisplayName();
    // Peer断开连接
  }

  @Override // WearableListenerService
  public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
    String name = capabilityInfo.getName();
    Set<Node> nodes = capabilityInfo.getNodes();
    ArrayList nodeNames = new ArrayList<>(nodes.size());
    for (Node node : nodes) {
      nodeNames.add(node.getDisplayName());
    }
    nodeNames.toString();
    // Node names are gathered before this check, yet an empty node set returns before the handler
    // is told that nodes are available.
    if (capabilityInfo.getNodes().isEmpty()) {
      return;
    }
    WearMessageHandler handler = this.messageHandler;
      handler.onNodesAvailable();
  }

  @Override // WearableListenerService
  public void onMessageReceived(MessageEvent messageEvent) {
    String sourceNodeId = messageEvent.getSourceNodeId();
    // Messages are routed by path; unknown paths are dropped without a reply.
    switch (messageEvent.getPath()) {
      case "/flowmix/toggle_flowmix":
        WearMessageHandler toggleHandler = this.messageHandler;
        // Toggle, EQ selection and state requests are launched only while canHandleRequests is
        // true, so they are dropped rather than queued otherwise.
        if (toggleHandler.canHandleRequests) {
            BuildersKt.launch(toggleHandler.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> toggleHandler.handleToggleFlowmix(sourceNodeId, continuation));
        }
        return;
      case "/flowmix/select_eq":
        WearMessageHandler handler = this.messageHandler;
        // The raw payload is passed to the task unparsed; it may be interpreted there.
        byte[] data = messageEvent.getData();
          if (handler.canHandleRequests) {
              BuildersKt.launch(handler.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> handler.handleSelectEq(data, sourceNodeId, continuation));
          }
        return;
      // Unlike the other paths, opening the app is launched without checking canHandleRequests.
      case "/flowmix/open_app":
        WearMessageHandler handler2 = this.messageHandler;
          BuildersKt.launch(handler2.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> handler2.handleOpenApp(sourceNodeId, continuation));
        return;
      case "/flowmix/request_state":
        WearMessageHandler handler3 = this.messageHandler;
        if (handler3.canHandleRequests) {
              BuildersKt.launch(handler3.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> handler3.handleRequestState(sourceNodeId, continuation));
        }
        return;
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
