package cn.quatatix.flowmix.data

/**
 * 获取云端配置消息
 */
data class GetCloudConfigMessage(
    override val type: String = "get_cloud_config"
) : WebSocketMessage()
