package cn.quatatix.flowmix.service;

import java.util.ArrayList;

import unnamed.CapabilityInfo;
import unnamed.CapabilityInfoImpl;
import unnamed.CollectionsKt;
import unnamed.DefaultConstructorMarker;
import unnamed.KotlinSupport;
import unnamed.MessageEvent;
import unnamed.MessageEventImpl;
import unnamed.Node;
import unnamed.NodeImpl;
import unnamed.OpenAppTask;
import unnamed.RequestStateTask;
import unnamed.SelectEqTask;
import unnamed.ToggleFlowmixTask;
import unnamed.WearMessageHandler;
import unnamed.WearableListenerService;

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
    String displayName = ((NodeImpl) peer).displayName;
    String nodeId = ((NodeImpl) peer).id;
    // Peer连接建立
    WearMessageHandler handler = this.messageHandler;
    if (handler.canHandleRequests) {
          KotlinSupport.launch(handler.scope, null, new RequestStateTask(handler, nodeId, null, 9), 3);
      }
  }

  @Override // WearableListenerService
  public void onPeerDisconnected(Node peer) {
    String displayName = ((NodeImpl) peer).displayName;
    // Peer断开连接
  }

  @Override // WearableListenerService
  public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
    String name = ((CapabilityInfoImpl) capabilityInfo).name;
    Iterable nodes = ((CapabilityInfoImpl) capabilityInfo).getNodes();
    ArrayList nodeNames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(nodes, 10));
    for (Node node : (Iterable<Node>) nodes) {
      nodeNames.add(((NodeImpl) node).displayName);
    }
    nodeNames.toString();
    // Node names are gathered before this check, yet an empty node set returns before the handler
    // is told that nodes are available.
    if (((CapabilityInfoImpl) capabilityInfo).getNodes().isEmpty()) {
      return;
    }
    WearMessageHandler handler = this.messageHandler;
      handler.onNodesAvailable();
  }

  @Override // WearableListenerService
  public void onMessageReceived(MessageEvent messageEvent) {
    String sourceNodeId = ((MessageEventImpl) messageEvent).sourceNodeId;
    // Messages are routed by path; unknown paths are dropped without a reply.
    switch (((MessageEventImpl) messageEvent).path) {
      case "/flowmix/toggle_flowmix":
        WearMessageHandler toggleHandler = this.messageHandler;
        // Toggle, EQ selection and state requests are launched only while canHandleRequests is
        // true, so they are dropped rather than queued otherwise.
        if (toggleHandler.canHandleRequests) {
            KotlinSupport.launch(toggleHandler.scope, null, new ToggleFlowmixTask(sourceNodeId, toggleHandler, null), 3);
        }
        return;
      case "/flowmix/select_eq":
        WearMessageHandler handler = this.messageHandler;
        // The raw payload is passed to the task unparsed; it may be interpreted there.
        byte[] data = ((MessageEventImpl) messageEvent).data;
          if (handler.canHandleRequests) {
              KotlinSupport.launch(handler.scope, null, new SelectEqTask(data, handler, sourceNodeId, null, 15), 3);
          }
        return;
      // Unlike the other paths, opening the app is launched without checking canHandleRequests.
      case "/flowmix/open_app":
        WearMessageHandler handler2 = this.messageHandler;
          KotlinSupport.launch(handler2.scope, null, new OpenAppTask(handler2, sourceNodeId, null, 17), 3);
        return;
      case "/flowmix/request_state":
        WearMessageHandler handler3 = this.messageHandler;
        if (handler3.canHandleRequests) {
              KotlinSupport.launch(handler3.scope, null, new RequestStateTask(handler3, sourceNodeId, null, 9), 3);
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
